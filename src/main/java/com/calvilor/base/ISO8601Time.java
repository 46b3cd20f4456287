package com.calvilor.base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ISO 8601 time stamps in UTC, such as 2024-05-01T13:45:10Z, whatever the device zone is.
 */
public class ISO8601Time
{
	public static String convertLocalDateToUTCDateString(Date date)
	{
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date);
	}
}
