/*
 * Keeps a list of TimeFence windows together with the server's current time and time zone, and
 * answers whether a fence has started, has ended or currently applies. parseXML fills the list by
 * handing the same parser to each TimeFence.parse. Each query walks the list, skips fences whose
 * weekday does not match, anchors the fence on a date and then compares times, stopping at the
 * first fence that gives true.
 */
package com.calvilor.domain;

import android.os.Environment;

import com.calvilor.transaction.ErrorMessageException;
import com.calvilor.transaction.MyXMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class TimeFenceList extends DomainObject {

	ArrayList<TimeFence> timeFences = new ArrayList<TimeFence>();
	String timeZone;
	Date currentServerTime = null;
	/**
	 * Device clock in epoch milliseconds, captured at the moment the time tag is parsed, which
	 * pairs it with currentServerTime.
	 */
	long deviceTimestampMillis;
	
	public TimeFenceList() {
		
	}

	
	@Override
	public boolean isTimeFenceList() {
		return true;
	}

	
	public void add(TimeFence timeFence) {
		timeFences.add(timeFence);
	}
	
	@Override
	public DomainObject parseXML(String xmlString) {
		String tag;
		
		try {
			this.setOriginalXML(xmlString);
			
			MyXMLParser xmlParser = new MyXMLParser(xmlString);

			tag = xmlParser.getNextNode();          // advance to first tag in xml document
			// The value read here is discarded; the loop then starts from the first tag.
			xmlParser.getNextValue();

			while(!tag.equalsIgnoreCase("/timefencelist")) {
	        	if(tag.equalsIgnoreCase("timeFence")) {
	        		TimeFence timeFence = new TimeFence();
	        		// TimeFence.parse reads from this same parser, so when it returns, this loop
	        		// carries on just past that fence's closing tag.
	        		timeFence = timeFence.parse(xmlParser);
	        		if(timeFence!=null) {
	        			this.add(timeFence);
	        		}
	        	}
	        	else if(tag.equalsIgnoreCase("time")) {
	        		// The time tag carries server time as epoch milliseconds.
	        		long serverMillis = stringToLong(xmlParser.getNextValue());
	        		currentServerTime = new Date(serverMillis);
	        		this.deviceTimestampMillis = new Date().getTime();
	        	}
	        	else if(tag.equalsIgnoreCase("timezone")) {
	        		timeZone = xmlParser.getNextValue();
	        	}
				
				tag = xmlParser.getNextNode();
			}				
		}
		catch(IOException ioe) {
		}
		catch(ErrorMessageException eme) {
		}
		
		// A parse error ends the loop without a message, so the list returned may hold only the
		// fences read before the error.
		return this;
	}

	public Date getCurrentServerTime() {
		return currentServerTime;
	}


	public void setCurrentServerTime(Date currentServerTime) {
		this.currentServerTime = currentServerTime;
	}


	public int size() {
		return this.timeFences.size();
	}
	
	/**
	 * True when some fence valid on currentTime's weekday has its start strictly between
	 * lastEventTime and currentTime, on currentTime's date. Example: start 08:00, last event
	 * 07:55, now 08:05 gives true; a last event at 08:01 gives false.
	 */
	public boolean hasTimeFenceStarted(Calendar lastEventTime, Calendar currentTime) {
		boolean result = false;

		Iterator<TimeFence> iter = timeFences.iterator();
		
		while(iter.hasNext() && result==false) {
			TimeFence timeFence = iter.next();
			if(timeFence.isValidDay(currentTime)) {
				result = true;
				timeFence.setYearMonthDay(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH));
				result = result && timeFence.isStartTimeAfter(lastEventTime) &&  timeFence.isStartTimeBefore(currentTime);
			}
		}

		return result;		
	}

	public boolean hasTimeFenceEnded(Calendar lastEventTime, Calendar currentTime) {
		boolean result = false;

		Iterator<TimeFence> iter = timeFences.iterator();
		
		while(iter.hasNext() && result==false) {
			TimeFence timeFence = iter.next();
			// Weekday and date come from lastEventTime here, so a fence is judged on the day of
			// the last event; it has ended when its end time lies strictly between the two times.
			if(timeFence.isValidDay(lastEventTime)) {
				result = true;
				timeFence.setYearMonthDay(lastEventTime.get(Calendar.YEAR), lastEventTime.get(Calendar.MONTH), lastEventTime.get(Calendar.DAY_OF_MONTH));
				result = result && timeFence.isEndTimeAfter(lastEventTime) &&  timeFence.isEndTimeBefore(currentTime);
			}
		}

		return result;
	}

	public boolean isInsideAFence(LocalTime currentTime) {
		boolean result = false;
		Calendar current = currentTime.getTime();
		
		Iterator<TimeFence> iter = timeFences.iterator();
		
		while(iter.hasNext() && result==false) {
			TimeFence timeFence = iter.next();
			if(timeFence.isValidDay(current)) {
				timeFence.setYearMonthDay(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
				// Overwritten for each fence on a matching weekday; the loop exits as soon as one
				// fence gives true.
				result = timeFence.isInside(current);
			}
		}
		
		return result;
	}

	@Override
	public String getPersistFilename() {
		// Stored directly under the external storage root with the fixed name timefences.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "timefences";
	}
}
