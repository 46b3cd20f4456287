/*
 * Callbacks from LocalTime's tracking thread: a time update on each pass, then a fence start or
 * end.
 */
package com.calvilor.domain;

import java.util.Calendar;

public interface ITimeFenceListener {
	public void onTimeUpdate(Calendar time);
	public void onTimeFenceStart();
	public void onTimeFenceEnd();
}
