/*
 * Base class for the domain objects exchanged as XML. fromXML picks a subclass by searching the
 * text for marker substrings and lets that subclass parse the whole string. Subclasses override
 * parseXML, the is... type tests and getPersistFilename; persist writes the kept original XML to
 * that file and restore reads it back through parseXML. It also holds the XML entity encoding and
 * decoding and the number parsing helpers that the parsers share.
 */
package com.calvilor.domain;

import com.calvilor.safecomm.SafeCommGetDrivingStatus;
import com.calvilor.safecomm.SafeCommGetDumpFile;
import com.calvilor.safecomm.SafeCommGetHealthMessage;
import com.calvilor.safecomm.SafeCommMessage;
import com.calvilor.safecomm.SafeCommTracking;
import com.calvilor.safecomm.SafeCommUploadVideo;
import com.calvilor.transaction.ErrorMessageException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DomainObject {
	/**
	 * The raw XML as received; subclass parsers set it and persist writes it.
	 */
	String originalXML = null;
	
	public static final String EMPTY_STRING = "";
	
	public DomainObject() {
		
	}
	
	/**
	 * Tests run in order and the first match wins, so text holding both error and user tags
	 * becomes an ErrorMessage. Text that matches nothing yields null.
	 */
	public static DomainObject fromXML(String xml){
		if (xml.indexOf("<error>") >=0 || xml.indexOf("<message>") >=0) {
			return new ErrorMessage().parseXML(xml);
		} else if (xml.indexOf("<dictationList>") >=0 ) {
			// A dictationList yields null. This test must come before the "<dictation" test below,
			// which as a prefix would also match it.
			return null;
		} else if (xml.indexOf("<user>") >=0 ) {
			return new User().parseXML(xml);
		} else if (xml.indexOf("<serverProperties>") >=0 ) {
			return new ServerProperties().parseXML(xml);
		} else if (xml.indexOf("<orgCustomize>") >=0 ) {
			return new OrganizationCustomization().parseXML(xml);
		} else if (xml.indexOf("<pledgefeatures>") >=0 ) {
			return new PledgeFeatures().parseXML(xml);
		} else if (xml.indexOf("<msg>") >=0 ) {
			return new SafeCommMessage().parseXML(xml);
		} else if (xml.indexOf("<track>") >=0 ) {
			return new SafeCommTracking().parseXML(xml);
		} else if (xml.indexOf("<gethealth>") >=0 ) {
			return new SafeCommGetHealthMessage().parseXML(xml);
		} else if (xml.indexOf("<getDrivingStatus>") >=0 ) {
			return new SafeCommGetDrivingStatus().parseXML(xml);
		} else if (xml.indexOf("op='GL'") >=0 ) {
			// Matched on an attribute rather than an element, so the single quotes must appear
			// exactly as written.
			return new SafeCommGetDumpFile().parseXML(xml);
		} else if (xml.indexOf("<timefencelist>") >=0 ) {
			return new TimeFenceList().parseXML(xml);
		} else if (xml.indexOf("<localtime>") >=0 ) {
			return new LocalTime().parseXML(xml);
		} else if (xml.indexOf("<barnyardfeatures>") >=0 ) {
			return new BarnyardFeatures().parseXML(xml);
		} else if (xml.indexOf("<wlphonenumbers>") >=0 ) {
			return new WhiteListPhoneNumbers().parseXML(xml);
		} else if (xml.indexOf("<trip>") >=0 ) {
			return new Trip().parseXML(xml);
		} else if (xml.indexOf("<tripEvent>") >=0 ) {
			return new TripEvent().parseXML(xml);
		} else if (xml.indexOf("<fileinfo>") >=0 ) {
			return new FileInfo().parseXML(xml);
		} else if (xml.indexOf("<securityZone>") >=0 ) {
			return new SecurityZone().parseXML(xml);
		} else if (xml.indexOf("<geofenceEvent>") >=0 ) {
			return new GeofenceEvent().parseXML(xml); 
		} else if (xml.indexOf("<dictation") >=0 ) {
			// This match and the last two return a new object without parsing it, so no original
			// XML is kept.
			return new Dictation();
		} else if (xml.indexOf("op='DNLD'") >=0 ) {
			return new SafeCommUploadVideo().parseXML(xml);
		} else if (xml.indexOf("op='batt'") >=0 ) {
			return new GetBatteryLevel();
		} else if (xml.indexOf("<vehicleEvent>") >=0 ) {
			return new VehicleEvent();
		} else { 	
			return null;
		}
	}
	/**
	 * Each type test returns false here, and a subclass returns true for its own kind, as
	 * BarnyardFeatures does.
	 */
	public boolean isError(){
		return false;
	}
	public boolean isUser(){
		return false;
	}
	public boolean isDictation(){
		return false;
	}
	public boolean isDictationList(){
		return false;
	}
	public boolean isOrganizationType(){
		return false;
	}
	public boolean isOrganizationTypeList(){
		return false;
	}
	public boolean isUserList(){
		return false;
	}
	public boolean isStringList(){
		return false;
	}
	public boolean isServerProperties(){
		return false;
	}
	public boolean isOrganizationCustomization(){
		return false;
	}
	public boolean isPledgeFeatures(){
		return false;
	}
	public boolean isSafeCommMessage(){
		return false;
	}
	public boolean isSystemSettings(){
		return false;
	}
	public boolean isVersion(){
		return false;
	}
	public boolean isSafeCommTracking(){
		return false;
	}
	public boolean isSafeCommGetDrivingStatus(){
		return false;
	}
	public boolean isSafeCommGetHealthMessage(){
		return false;
	}
	public boolean isSafeCommGetDumpFile(){
		return false;
	}
	public boolean isTimeFenceList(){
		return false;
	}
	public boolean isLocalTime(){
		return false;
	}
	public boolean isBarnyardFeatures(){
		return false;
	}
	public boolean isWhitelistPhoneNumbers(){
		return false;
	}
	public boolean isTrip(){
		return false; 
	}
	public boolean isTripEvent(){
		return false;
	}
	public boolean isFileInfo(){
		return false;
	}
	public boolean isSecurityZone(){
		return false;
	}
	public boolean isSafeCommUploadVideo() {
		return false;
	}
	public boolean isGetBatteryLevel() {
		return false;
	}
	
	/**
	 * Never returns null, so callers can append or measure the result directly.
	 */
	public String getOriginalXML() {
		if (originalXML == null) {
			return EMPTY_STRING;
		}
		return originalXML;
	}

	public void setOriginalXML(String originalXML) {
		this.originalXML = originalXML;
	}

	public boolean hasOriginalXML() {
		return originalXML != null && originalXML.length() > 0;
	}

	/**
	 * The base version returns null; fromXML relies on subclasses overriding it.
	 */
	public DomainObject parseXML(String xml) {
		return null;
	}
	
	public void persist() {
		// Does nothing without XML or a file path, which is always the case in the base class.
		if (!hasOriginalXML() || getPersistFilename() == null) {
			return;
		}
		FileWriter fileWriter = null;		
		try {
		    fileWriter = new FileWriter(getPersistFilename());
			fileWriter.write(getOriginalXML());
		} catch (IOException ex) {
			// Write failures are ignored and not reported to the caller.
			ex.getMessage();			
		} finally {
			try {
				if (fileWriter != null) {
					fileWriter.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Returns null when there is no path or no file. Otherwise it returns this, even if reading or
	 * parsing failed, so a non-null result does not mean the fields were filled.
	 */
	public DomainObject restore() {
		if (getPersistFilename() == null) {
			return null;
		}
		File file = new File(getPersistFilename());
		if (!file.exists()) {
			return null;
		}
		
		BufferedReader reader = null;
	    try {
	    	reader = new BufferedReader(new FileReader(file));
	        String         line = EMPTY_STRING;
	        StringBuffer buffer = new StringBuffer();

	        // Starts from the empty line, so the first append adds nothing; lines are joined
	        // without newlines.
	        while (line != null) {
	        	buffer.append(line);
	        	line=reader.readLine( );
	        }

	        String xml = buffer.toString().trim();
	        if (xml.length() > 0) {
	        	// Parses into this object and ignores the return value; this works because
	        	// subclasses such as BarnyardFeatures fill this and return it.
	        	parseXML(xml);
	        }
        	return this;
	            
	    } catch (IOException ex) {
	        
	    } finally {
	        if(reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {

	            }
	        }
	    }
		return this;	
	}
	
	public String getPersistFilename() {
		return null;
	}
	
	/**
	 * Appends the string to the buffer with the xml literal characters replaced by their entities.
	 *
	 * @param s the buffer to append to
	 * @param oldString the string to encode
	 */
	public void xmlEncode(StringBuffer s, String oldString) {
		// A null input appends nothing.
		if (oldString == null) {
				return;
		}
		
		int sLen = oldString.length();
		char oldChar;
		
		// The text a<b&"c" becomes a&lt;b&amp;&quot;c&quot;, and every other character is copied
		// unchanged.
		for (int j = 0; j < sLen; j++) {
			oldChar = oldString.charAt(j);
			switch(oldChar) {
			case '<':
				s.append("&lt;");
				break;
			case '>':
				s.append("&gt;");
				break;
			case '&':
				s.append("&amp;");
				break;
			case '"':
				s.append("&quot;");
				break;
			case '\'':
				s.append("&apos;");
				break;
			default:
				s.append(oldChar);			
			}
		}
	}
	/**
	 * Decode xml.
	 *
	 * @param xmlStr the xml str
	 * @return the string
	 */
	public String decodeXML(String xmlStr) {
		// &amp; is decoded last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
		xmlStr = xmlStr.replace("&lt;", "<");
		xmlStr = xmlStr.replace("&gt;", ">");
		xmlStr = xmlStr.replace("&quot;", "\"");
		xmlStr = xmlStr.replace("&apos;", "'");
		xmlStr = xmlStr.replace("&amp;", "&");
		return xmlStr;
	}
	
	public int stringToInt(String str) throws ErrorMessageException {
		long value = stringToLong(str);
		// Rejects values outside the int range: "3000000000" parses as a long but casts to
		// -1294967296, so it throws.
		if (value != (int) value) {
			throw new ErrorMessageException("Not a valid number");
		}
		return (int) value;
	}

	/**
	 * As stringToInt, for values beyond the int range such as epoch milliseconds.
	 */
	public long stringToLong(String str) throws ErrorMessageException {
		// Null, empty or blank input reads as 0 instead of failing. Other text is trimmed, so " 42
		// " gives 42, while "4.2" throws.
		if (str == null) {
			return 0;
		}
		str = str.trim();
		if (str.length() == 0) {
			return 0;
		}
		try {
			return Long.parseLong(str);
		} catch(NumberFormatException e) {
			throw new ErrorMessageException("Not a valid number");
		}
	}

	public float convertStringToFloat(String token, float defaultValue) {
		try {
			// Any text that does not parse returns defaultValue, so "abc" with a default of 0
			// gives 0.
			return Float.parseFloat(token);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public int convertStringToInt(String token, int defaultValue) {
		try {
			// Unlike stringToInt, this does not trim and never throws: " 7", an empty string or
			// null all give defaultValue.
			return Integer.parseInt(token, 10);
		} catch (NumberFormatException ex) {			
			return defaultValue;
		}
	}

	public String replaceTokens(String originalValue) {
		// The base version returns the value unchanged.
		return originalValue;
	}

	
	
}
