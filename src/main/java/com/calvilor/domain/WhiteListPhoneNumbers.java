/*
 * Holds a whitelist of phone numbers and answers whether an incoming number is on it. parseXML
 * fills the list from XML, keeping the trimmed text of each "str" node until the closing
 * wlphonenumbers tag. contains strips one leading "+" and then one leading "1" before an exact
 * match, so stored entries must already be in that stripped form. getPersistFilename gives the
 * DomainObject base a fixed path on external storage.
 */
package com.calvilor.domain;

import android.os.Environment;

import com.calvilor.transaction.MyXMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WhiteListPhoneNumbers extends DomainObject
{
	public static String WHITELIST_FILENAME = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"whitelistphones";
	ArrayList<String> phoneNumbers;
	
	public WhiteListPhoneNumbers(ArrayList<String> phoneNumbers)
	{
		this.phoneNumbers = phoneNumbers;
	}
	
	public WhiteListPhoneNumbers()
	{}
	
	@Override
	public boolean isWhitelistPhoneNumbers()
	{
		return true;
	}
	
	public boolean hasPhoneNumbers()
	{
		// A null list and an empty list both count as having no numbers, so contains never reads a
		// null list.
		if (phoneNumbers==null || phoneNumbers.size()==0)
			return false;
		
		return true;
	}
	
	public boolean contains(String phoneNumber)
	{
		if (!hasPhoneNumbers())
			return false;
		
		String phoneNumberWithoutPlus = phoneNumber;
		if (phoneNumber.startsWith("+"))
			phoneNumberWithoutPlus = phoneNumber.substring(1);
		
		//remove the 1
		String trimMobileNumber = phoneNumberWithoutPlus;
		// Example: "+15551234567" becomes "15551234567" and then "5551234567"; only one "1" is
		// removed.
		if (phoneNumberWithoutPlus.startsWith("1"))
			trimMobileNumber = trimMobileNumber.substring(1);
		
		
		return phoneNumbers.contains(trimMobileNumber);
	}
	
	@Override
	public DomainObject parseXML(String originalXML)
	{
		try 
		{
			setOriginalXML(originalXML);
			MyXMLParser parser = new MyXMLParser(originalXML);
			
			String nodeName = parser.getNextNode(); //wlphonenumbers
			parser.getNextValue();
			// A fresh list is made on each parse, so parsing again replaces the entries instead of
			// adding to them.
			phoneNumbers = new ArrayList<String>();
			
			while (!nodeName.equalsIgnoreCase("/wlphonenumbers"))
			{
				if (nodeName.equalsIgnoreCase("str"))
				{
					String phoneEntry = parser.getNextValue();
					phoneNumbers.add(phoneEntry.trim());
				}
				
				nodeName = parser.getNextNode();
			}			
		} 
		catch (IOException e) 
		{}
		
		// On IOException the object is still returned, keeping whatever entries were read before
		// the failure.
		return this;
	}

	@Override
	public String getPersistFilename()
	{
		return WHITELIST_FILENAME;
	}

}
