/*
 * Holds one daily time window (start and end hour and minute, an optional time zone and the
 * allowed weekdays), filled either by the constructor or from XML by parse. A caller checks the
 * weekday with isValidDay, then calls setYearMonthDay to anchor the shared Calendar today on a
 * date, and only then uses the before/after/isInside comparisons. Each comparison overwrites
 * today's hour, minute and second, so the anchoring call must come first, and one instance must
 * not be compared from two threads at once.
 */
package com.calvilor.domain;

import com.calvilor.transaction.ErrorMessageException;
import com.calvilor.transaction.MyXMLParser;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeFence extends DomainObject {
	
	/**
	 * Each of the four time fields stays -1 until the constructor or a matching parse tag sets it.
	 */
	int startHour=-1;
	int startMinute=-1;
	int endHour=-1;
	int endMinute=-1;
	int[] daysArray;
	/**
	 * Created by setYearMonthDay and null until then, so every comparison method depends on that
	 * call having run.
	 */
	Calendar today;
	String timeZoneName = null;
	String daysOfWeek;
	long timeInMillis;

	public TimeFence() {
		
	}
	
	public TimeFence(int startHour, int startMinute, int endHour, int endMinute, String timeZoneName, String daysOfWeek) {
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.timeZoneName = timeZoneName;
		setDaysOfWeek(daysOfWeek);
	}
	
	/**
	 * Reads child tags from the shared parser until the closing /timefence node; tags it does not
	 * know are ignored, and the same object is returned filled in.
	 */
	public TimeFence parse(MyXMLParser xmlParser) throws IOException, ErrorMessageException {
		String tag = xmlParser.getNextNode();
		while(!tag.equalsIgnoreCase("/timefence")) {
        	if(tag.equalsIgnoreCase("sh")) {
        		startHour=stringToInt(xmlParser.getNextValue());
        	}
        	else if(tag.equalsIgnoreCase("sm")) {
        		startMinute=stringToInt(xmlParser.getNextValue());
        	}
        	else if(tag.equalsIgnoreCase("eh")) {
        		endHour=stringToInt(xmlParser.getNextValue());
        	}
        	else if(tag.equalsIgnoreCase("em")) {
        		endMinute=stringToInt(xmlParser.getNextValue());
        	}
        	else if(tag.equalsIgnoreCase("tz")) {
        		timeZoneName=xmlParser.getNextValue().trim();
        	}
        	else if(tag.equalsIgnoreCase("days")) {
        		setDaysOfWeek(xmlParser.getNextValue().trim());
        	}
        	tag = xmlParser.getNextNode();
		}
		return this;
	}

	
	/**
	 * Turns a digit string into Calendar day constants, one per character, so "246" gives MONDAY,
	 * WEDNESDAY and FRIDAY. A digit outside 1-7 leaves its slot at 0, which matches no day, and a
	 * non-digit makes Integer.valueOf throw NumberFormatException. An empty string gives an empty
	 * array; null leaves daysArray unchanged.
	 */
	public void setDaysOfWeek(String days) {
		this.daysOfWeek = days;
		if(days!=null) {
			daysArray = new int[days.length()];
			// each digit is a Calendar day-of-week value (1 = Sunday ... 7 = Saturday)
			for(int x=0 ; x<days.length() ; x++) {
				int i = Integer.valueOf(days.substring(x, x+1));
				switch(i) {
					case 1:
						daysArray[x] = Calendar.SUNDAY;
						break;
					case 2:
						daysArray[x] = Calendar.MONDAY;
						break;
					case 3:
						daysArray[x] = Calendar.TUESDAY;
						break;
					case 4:
						daysArray[x] = Calendar.WEDNESDAY;
						break;
					case 5:
						daysArray[x] = Calendar.THURSDAY;
						break;
					case 6:
						daysArray[x] = Calendar.FRIDAY;
						break;
					case 7:
						daysArray[x] = Calendar.SATURDAY;
						break;
				}
			}
		}
	}
	
	public void setYearMonthDay(int year, int month, int day) {
		// An empty or absent zone name falls back to the device default zone. month must be the
		// zero-based Calendar.MONTH value. Hour, minute and second keep the current clock until a
		// comparison overwrites them, and milliseconds are never reset here.
		today = (timeZoneName == null || timeZoneName.length() == 0) ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
		today.set(Calendar.YEAR, year);
		today.set(Calendar.MONTH, month);
		today.set(Calendar.DAY_OF_MONTH, day);
	}
	
	/**
	 * Reads the weekday in date's own zone and scans daysArray, stopping at the first match; an
	 * empty array gives false.
	 */
	public boolean isValidDay(Calendar date) {
		int dow = date.get(Calendar.DAY_OF_WEEK);
		boolean isMatch = false;
		for(int x=0 ; x<daysArray.length && isMatch==false ; x++) {
			if(daysArray[x]==dow) {
				isMatch = true;
			}
			else {
				isMatch = false;
			}
		}
		return isMatch;
	}
	
	/**
	 * True when the start time on the anchored date is earlier than date; isStartTimeAfter is the
	 * reverse test, and neither looks at the weekday list.
	 */
	public boolean isStartTimeBefore(Calendar date) {
		today.set(Calendar.HOUR_OF_DAY, startHour);
		today.set(Calendar.MINUTE, startMinute);
		today.set(Calendar.SECOND, 0);

		return today.before(date);
	}
	
	public boolean isStartTimeAfter(Calendar date) {
		today.set(Calendar.HOUR_OF_DAY, startHour);
		today.set(Calendar.MINUTE, startMinute);
		today.set(Calendar.SECOND, 0);

		return today.after(date);
	}

	public boolean isEndTimeBefore(Calendar date) {
		today.set(Calendar.HOUR_OF_DAY, endHour);
		today.set(Calendar.MINUTE, endMinute);
		today.set(Calendar.SECOND, 0);

		return today.before(date);
	}
	
	public boolean isEndTimeAfter(Calendar date) {
		today.set(Calendar.HOUR_OF_DAY, endHour);
		today.set(Calendar.MINUTE, endMinute);
		today.set(Calendar.SECOND, 0);

		return today.after(date);
	}

	/**
	 * Both tests are strict, so a moment exactly at start or end does not count. With start 09:00
	 * and end 17:00, 12:30 is inside and 18:00 is not; when end is earlier than start, no date
	 * passes both tests.
	 */
	public boolean isInside(Calendar date) {
		today.set(Calendar.HOUR_OF_DAY, startHour);
		today.set(Calendar.MINUTE, startMinute);
		today.set(Calendar.SECOND, 0);

		boolean afterStart = date.after(today);
		
		today.set(Calendar.HOUR_OF_DAY, endHour);
		today.set(Calendar.MINUTE, endMinute);
		today.set(Calendar.SECOND, 0);

		boolean beforeEnd = date.before(today);

		return afterStart && beforeEnd;
	}
	

}
