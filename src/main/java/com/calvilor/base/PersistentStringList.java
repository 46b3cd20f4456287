/*
 * Keeps a list of distinct non-null strings mirrored to strings.txt at the root of external
 * storage, one string per line. The constructor loads the file. add (only when the string is new),
 * addAll and remove rewrite the whole file after changing the list, while clear empties the list
 * and deletes the file. Duplicates are detected case-sensitively on add, but remove matches
 * case-insensitively.
 */
package com.calvilor.base;

import android.os.Environment;

import com.calvilor.domain.DumpLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class PersistentStringList
{
	private static final String FILENAME = "strings.txt";
	ArrayList<String> strings;
	
	public PersistentStringList()
	{
		strings = new ArrayList<String>();
		readStringsFromFile();
	}
	
	public void add(String instring)
	{
		if (addUnique(instring))
			persistStrings();
	}
	
	/**
	 * Rejects null and exact duplicates; returns true only when the list grew, which lets add skip
	 * writing the file.
	 */
	private boolean addUnique(String instring) {
		boolean result = false; 
		if(instring == null)
		{
			return false;
		}
		if (!strings.contains(instring))
		{
			strings.add(instring);
			result = true;
		}
		return result;
	}

	public void addAll(ArrayList<String> inStrings)
	{
		for (String instring : inStrings)
		{
			add(instring);
		}
	}
	
	public void clear()
	{
		strings.clear();
		// remove the file
		try {
			File file = new File(getFilename());
			file.delete();
		} catch (Exception e) {
		}
	}
	
	/**
	 * FileWriter truncates the file, so each call replaces its contents with the current list; IO
	 * errors are logged, not thrown.
	 */
	public void persistStrings()
	{
		BufferedWriter stringPersistor = null;
		FileWriter fwriter = null;
		try {
			File file = new File(getFilename());
			// if file doesnt exists, then create it
			if (!file.exists()) {
					file.createNewFile();
			}
			fwriter = new FileWriter(file);
			stringPersistor = new BufferedWriter(fwriter);
			for (String str : strings)
			{
				stringPersistor.write(str);	
				stringPersistor.newLine();
			}
		} catch(IOException ioe) {
			log ("PersistentStrings.persistStrings Exception: " + ioe.getMessage());
		} finally {
			try {
				if (stringPersistor != null)
					stringPersistor.close();
				if (fwriter != null)
					fwriter.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Adds lines through addUnique to the existing list, so rereading the same file adds nothing
	 * new; a missing file leaves the list unchanged and logs nothing.
	 */
	public ArrayList<String> readStringsFromFile()
	{
	    BufferedReader reader = null;
	    try
	    {
	        reader = new BufferedReader(new FileReader(getFilename()));
	        String str;
	        while ((str = reader.readLine()) != null)
	        {   
	        	addUnique(str);
	        }
	    }
	    catch(FileNotFoundException ex) {
	        // no file yet, nothing to read
	    }
	    catch(Exception ex) {
	        log("Open/Write Exception. " + ex.getMessage());
	    }
	    finally
	    {
	    	try
		    {
		        if(reader != null)
		             reader.close();
		    }
		    catch(Exception ex) {}
	    }
	    return strings;
	}

	public void remove(String str) {
        Iterator<String> iter = strings.iterator();
        while(iter.hasNext()) {
        	String myStr = iter.next();
            if(myStr.equalsIgnoreCase(str))
                iter.remove();
        }
        persistStrings();
	}

	public int size() {
		return strings == null ? 0 : strings.size();
	}

	/**
	 * Returns the live list, so changes made through it reach the file only at a later persisting
	 * call.
	 */
	public ArrayList<String> getStrings() {
		return strings;
	}
	private String getFilename() {
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return filepath + File.separator + FILENAME;
	}

	private void log(String msg)
	{
		DumpLogger.log("PersistentStringsList: " + msg);
	}

}
