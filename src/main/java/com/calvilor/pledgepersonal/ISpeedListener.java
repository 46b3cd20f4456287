package com.calvilor.pledgepersonal;

/**
 * GPSSpeedDetector calls these from its Looper thread, its executor thread or its checker thread,
 * never from the main thread.
 */
public interface ISpeedListener 
{


	public abstract void speedLimitExceeded(float speed);

	public abstract void acquiringSpeed();
	
    /**
     * Method for retrieving current speed updates.
     * @param gpsSpeed
     * @param timeOfFix
     * @param latitude
     * @param longitude
     */
    public void currentSpeedChanged(float gpsSpeed, long timeOfFix, double latitude, double longitude);
    public void locationChanged(double latitude, double longitude);
    public void gpsEnabled(String provider);
    public void gpsDisabled(String provider);
    public void outOfGPSRange();
}
