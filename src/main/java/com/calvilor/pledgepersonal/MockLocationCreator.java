package com.calvilor.pledgepersonal;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calvilor.domain.DumpLogger;

/**
 * Test feeder for the GPS provider: once a second it reports a fix moving north at a steady
 * driving speed, until its thread is interrupted. The constructor throws SecurityException unless
 * this app is the selected mock location app.
 */
public class MockLocationCreator implements Runnable {

	private static final String PROVIDER = LocationManager.GPS_PROVIDER;
	private static final float SPEED_METERS_PER_SEC = 26.8f; // about 60 mph
	private static final double METERS_PER_DEGREE_LATITUDE = 111320.0;
	private static final long INTERVAL_MILLIS = 1000;

	LocationManager locationManager;
	double latitude = 0.0;
	double longitude = 0.0;

	public MockLocationCreator(Context context)
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.addTestProvider(PROVIDER, false, false, false, false, true, true, true,
				Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		locationManager.setTestProviderEnabled(PROVIDER, true);
	}

	@Override
	public void run()
	{
		try
		{
			while (!Thread.currentThread().isInterrupted())
			{
				Location location = new Location(PROVIDER);
				location.setLatitude(latitude);
				location.setLongitude(longitude);
				location.setSpeed(SPEED_METERS_PER_SEC);
				location.setAccuracy(5.0f);
				location.setTime(System.currentTimeMillis());
				location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				locationManager.setTestProviderLocation(PROVIDER, location);

				latitude += SPEED_METERS_PER_SEC * INTERVAL_MILLIS / 1000.0 / METERS_PER_DEGREE_LATITUDE;
				Thread.sleep(INTERVAL_MILLIS);
			}
		} catch (InterruptedException e)
		{
		} catch (Exception e)
		{
			DumpLogger.log("MockLocationCreator. Exception setting mock location: " + e.getMessage());
		}
	}
}
