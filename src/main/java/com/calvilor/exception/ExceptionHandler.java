/*
 * Handles uncaught exceptions: uncaughtException turns the throwable into text, prints it to
 * stderr, writes it with a timestamp to a log file in the public Downloads folder through
 * writeString, and then ends the process. uploadString posts the device's line-1 number, from
 * getMyPhoneNumber, followed by the trace as one multipart form part to SERVER_URL.
 * UploadStackTraceThread.uploadAndKill runs that upload and then ends the process the same way.
 * myContext is kept only for the telephony lookup.
 */
package com.calvilor.exception;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/** It handles an uncaught exception by writing the stack trace to a log file in Downloads and killing the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler 
{
	String SERVER_URL = "http://cloud1.example/Upload/UploadStack.aspx";
	private final Context myContext;
	/**
	 * The formatter is shared but only used inside the synchronized static writeString, so one
	 * thread at a time formats with it; the trailing space in the pattern separates the timestamp
	 * from the trace.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss ");
	
    public ExceptionHandler(Context context) 
    {
        myContext = context;
    }
	
    public void uncaughtException (Thread thread, Throwable exception)
    {
        StringWriter stackTrace = new StringWriter();
        // printStackTrace into a StringWriter captures the full trace, including any causes, as
        // one string.
        exception.printStackTrace(new PrintWriter(stackTrace));
        System.err.println(stackTrace);
        writeString(stackTrace.toString());
        
        // writeString runs synchronously, so the log is complete before the process is killed;
        // System.exit with status 10 follows the kill call.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }    
	
    public synchronized static void writeString(String stackTrace) 
    {
       String FILENAME = "associatepledge-stacktrace.log";
       BufferedWriter writer = null;
       
       try
       {
    	      //get the now data  
	          Date now = new Date();
	          
	          //the log file goes into the public Downloads folder
	          File DownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	          File file = new File(DownloadFolder, FILENAME);  
	          
	          if (!file.exists())  
	              file.createNewFile();  
	            
	          // Append is false, so the file holds only the most recent crash, overwriting any
	          // earlier one.
	          writer = new BufferedWriter( new FileWriter(file, false));  
	          String line = formatter.format(now);  
	          writer.write(line);  
	          line = stackTrace + "\r\n";  
	          writer.write(line);
	          
       } 
       catch(Exception e )
       {
       } 
       finally
       {
           try
           {
               // Closing the BufferedWriter flushes it; without this the buffered text may never
               // reach the file.
               if (writer != null)
                   writer.close();
           } catch (IOException e){}
       }

    }
    
	private void uploadString(String stackTrace)
	{ 
		int serverResponseCode;
		DataOutputStream dos;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "=====7b1f";
		
		try 
		{
			String uploadGroupTag = "uploadedfile";
			URL url = new URL (SERVER_URL);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput (true);
			conn.setUseCaches (false);
			conn.setRequestMethod ("POST");
			conn.setRequestProperty ("Connection", "Keep-Alive");
			conn.setRequestProperty ("Content-Type", "multipart/form-data;" +    "boundary=" + boundary);
			
			dos = new DataOutputStream (conn.getOutputStream());
			// The body follows multipart form layout: an opening boundary line, the part header, a
			// blank line, the content, then a closing boundary ending in "--".
			dos.writeBytes (twoHyphens + boundary + lineEnd);
			dos.writeBytes ("Content-Disposition: form-data; name=\"" + uploadGroupTag + "\";filename=\"" + "stack.txt" +  "\"" + lineEnd);
			dos.writeBytes (lineEnd);
			
			//first write out the phone # and then the trace
			String myMobileNumber = getMyPhoneNumber();
			// writeUTF puts a two-byte length before each string and uses modified UTF-8, so the
			// part content holds those length bytes too.
			dos.writeUTF(myMobileNumber+"\n");
			
			dos.writeUTF(stackTrace);
			
			dos.writeBytes (lineEnd);
			dos.writeBytes (twoHyphens + boundary + twoHyphens + lineEnd);
			
			//close streams and process the response
			serverResponseCode = conn.getResponseCode();
			String serverResponseMessage = conn.getResponseMessage();
			dos.flush();
			dos.close();
		} 
		catch(Exception exception)
		{
		}
	}

	private class UploadStackTraceThread extends Thread
	{
		String stackTrace;
		public UploadStackTraceThread(String stackTrace)
		{
			this.stackTrace = stackTrace;
		}
		
		public void uploadAndKill()
		{
			uploadString(stackTrace);
			
	        android.os.Process.killProcess(android.os.Process.myPid());
	        System.exit(10);			
		}
	}
	
	private String getMyPhoneNumber()
	{
		try
		{
			TelephonyManager tMgr =(TelephonyManager)myContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception, such as a SecurityException without phone-state permission, yields
			// "", while getLine1Number itself may also return null.
			return tMgr.getLine1Number();
		}
		catch(Exception ex){return "";}
	}		    
}
