/*
 * Serializable record of one hard-driving event: its time, its type code from Trip and its
 * g-force. A new instance holds the current time, a hard brake and zero.
 */
package com.calvilor.pledgepersonal.accelbeacon;

import com.calvilor.domain.Trip;

import java.io.Serializable;
import java.util.Date;

public class HardDrivingEvent implements Serializable {
	
	public Date eventDate;
	public int hardDrivingEventType;

	public double GForce;
	
	
	public HardDrivingEvent()
	{
		eventDate = new Date();
		hardDrivingEventType = Trip.EVENT_TYPE_HARD_BRAKE;
		GForce = 0;
	}
	
	public String toString()
	{
		return "HardDrivingEvent. hardDrivingEventType="+hardDrivingEventType;
	}
	
	
}
