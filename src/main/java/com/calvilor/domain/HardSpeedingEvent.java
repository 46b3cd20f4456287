/*
 * Records the start of a speeding event. The constructor sets only the start position, speed and
 * start time, so stop position and endTime keep their defaults.
 */
package com.calvilor.domain;

import java.util.Date;

public class HardSpeedingEvent {
	double startLatitude;
	double startLongitude;
	double stopLatitude;
	double stopLongitude;
	float speed;
	Date startTime;
	Date endTime;
	public HardSpeedingEvent(double latitude, double longitude, float theSpeed, Date startDate) {

		startLatitude = latitude;
		startLongitude = longitude;
		speed = theSpeed;
		startTime = startDate;
	}
}
