/*
 * Keeps a clock seeded from a server time value and advances it in the background. parse must run
 * first to set currentDateTime; the caller then sets the fence list and listener and calls start.
 * Every five minutes the thread adds the elapsed System.nanoTime to the clock. It then reports the
 * new time and whether a time fence started or ended between the previous and current times. stop
 * sets the thread's flag and interrupts it.
 */
package com.calvilor.domain;

import com.calvilor.transaction.MyXMLParser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LocalTime extends DomainObject {
	public String dateTimeStr;
	public Calendar currentDateTime;
	public Calendar previousDateTime;
	public TimeFenceList aTimeFenceList = null;
	TrackTimeThread trackTimeThread;
	ITimeFenceListener timeFenceListener;
	
	/**
	 * The nanoTime baseline is taken when the object is created, so the first advance counts from
	 * construction, not from parse.
	 */
	long currentNanoTime = System.nanoTime();
	
 	public DomainObject parseXML(String xmlData) {
		setOriginalXML(xmlData);
		MyXMLParser xmlParser = new MyXMLParser(xmlData);
 		return parse(xmlParser);
	}

 	/**
 	 * Reads nodes from the given parser up to the closing localtime node, so it can continue a
 	 * parse begun by a caller.
 	 */
 	public DomainObject parse(MyXMLParser xmlParser) {
		try {
			String nodeName = xmlParser.getNextNode();
			while (!nodeName.equalsIgnoreCase("/localtime")) {
				if (nodeName.equalsIgnoreCase("time")) {
					dateTimeStr = xmlParser.getNextValue();
					// The value must be 14 digits, year through seconds. If it fails to parse,
					// both calendars keep their old values, which are null if never set.
					SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
					Date tempDate;
					try {
						tempDate = simpleDateFormatter.parse(dateTimeStr);
						currentDateTime = Calendar.getInstance();
						currentDateTime.setTime(tempDate);
						previousDateTime = Calendar.getInstance();
						previousDateTime.setTime(tempDate);
					} catch(ParseException e) {
						
					}
				}
				nodeName = xmlParser.getNextNode();
			}
		} catch (IOException e) {}

		return this;
	}

	public TimeFenceList getTimeFenceList() {
		return aTimeFenceList;
	}
	public void setTimeFenceList(TimeFenceList timeFenceList) {
		this.aTimeFenceList = timeFenceList;
	}
	public ITimeFenceListener getTimeFenceListener() {
		return timeFenceListener;
	}
	public void setTimeFenceListener(ITimeFenceListener listener) {
		timeFenceListener = listener;
	}
	public Calendar getTime() {
		return currentDateTime;
	}
	
	public class TrackTimeThread extends Thread {
		public final long SLEEP_TIME = 5 * 60 * 1000;
		public boolean stopThread = false;
		
		/**
		 * The argument is not kept; run reads the outer timeFenceListener on each pass, so a
		 * listener set later still takes effect.
		 */
		public TrackTimeThread(ITimeFenceListener messageListener) {
			
		}
		public void run() {
			while (!stopThread) {
				try {
					// After an interrupt from stop, the loop still runs one more update pass
					// before it sees stopThread and exits.
					sleep(SLEEP_TIME);
				} catch (InterruptedException e) {

				}
				
				long newNanoTime = System.nanoTime();
				long deltaTime = Math.abs(newNanoTime - currentNanoTime);
				// Nanoseconds to milliseconds: five minutes is 300,000,000,000 ns, giving 300,000
				// ms.
				long deltaTimeMillis = deltaTime / 1000000;
				// previous takes current's value before the advance, so the fence checks see the
				// window that just passed. Both calendars must exist, which requires a successful
				// parse before start.
				previousDateTime.setTimeInMillis(currentDateTime.getTimeInMillis());
				currentDateTime.setTimeInMillis(currentDateTime.getTimeInMillis() + deltaTimeMillis);
				currentNanoTime = newNanoTime;
				
				
				if (timeFenceListener != null) {
					if (getTimeFenceList() != null) {
						try {
							timeFenceListener.onTimeUpdate(currentDateTime);
						} catch(Exception e) {
							
						}
						// A start takes priority; when a start is detected, an end in the same
						// window is not checked. Each callback is wrapped so its exception does
						// not stop the thread.
						boolean isTimeFenceStarted = getTimeFenceList().hasTimeFenceStarted(previousDateTime, currentDateTime);
						if (isTimeFenceStarted) {
							try {
								timeFenceListener.onTimeFenceStart();
							} catch(Exception e) {
								
							}
						} else {
							boolean isTimeFenceEnded = getTimeFenceList().hasTimeFenceEnded(previousDateTime, currentDateTime);
							if (isTimeFenceEnded) {
								try {
									timeFenceListener.onTimeFenceEnd();
								} catch(Exception e) {
									
								}
							}
						}
					}
				}
			}
		}
	}
    /**
     * Only one thread runs at a time; after stop clears the reference, start creates a fresh one.
     */
    public void start() {
        if (trackTimeThread == null) {
            trackTimeThread = new TrackTimeThread(timeFenceListener);
            trackTimeThread.start();
        }
    }
    public void stop() {
        try {
            if (trackTimeThread != null) {
            	trackTimeThread.stopThread = true;
            	trackTimeThread.interrupt();
            	trackTimeThread = null;
            }
        } catch(Exception e) {

        }
    }
    /**
     * Formats the tracked time as yyyy-MM-dd HH:mm:ss in the English locale; it needs a successful
     * parse first.
     */
    public String getFormattedDateTime() {
    	String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
    	
    	return simpleDateFormat.format(currentDateTime.getTime());
    }
	
	public boolean isLocalTime() {
		return true;
	}
}
