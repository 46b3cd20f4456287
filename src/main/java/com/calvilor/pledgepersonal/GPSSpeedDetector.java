package com.calvilor.pledgepersonal;

import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.service.AppService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The GPSSpeedDetector listens for new speed updates from the GPS and does 
 * some simple conversions to turn the speed in meters per second, to miles per
 * hour, then listens for changes in status of the GPS, and updates those statuses 
 * to the ISpeedListener.
 * 
 */
public class GPSSpeedDetector extends Thread 
    implements GpsStatus.Listener, LocationListener
{

	/**
	 * In milliseconds; run() polls once a second, so it gives up after about ten polls.
	 */
	private final int MAX_FREQUENCY_WAIT = 1000 * 10;  // wait up to 10 seconds for the GPS frequency to be set
	private final boolean V_LOG = true;
	private final String TAG    = "Associate Pledge";
	
	ISpeedListener  aSpeedListener = null;
	LocationManager aLocationManager;
    int gpsFrequency = 0;
    public int numberOfSatellites = 0;
    public long firstLocationTime = 0;
    public long lastKnownLocationTime = 0;
    
    
    //================================================================
    // gpsCheckeThread
    //================================================================
    boolean stopThread = false;

	/**
	 * Runs every two minutes. Before the first fix it asks for a GPS restart after ten quiet
	 * minutes. After that it asks when the silence exceeds both five update periods and two
	 * minutes, at most once per ten minutes.
	 */
	public Thread gpsCheckerThread = new Thread() {
		GPSSpeedDetector aGPSpeedDetector = null;
		boolean stopThread = false;
		long timeSinceLastIntent = 0;

		public void setGpsSpeedDetector(GPSSpeedDetector g) {
			aGPSpeedDetector = g;
		}

		public void stopChecker() {
			stopThread = true;
			this.interrupt();
		}

		public void run() {
			long sleepTime = 0;
			do {
				try {
					
					if ( stopThread ) break;
					
					sleep(2*60*1000); // Check Every Two Minutes
					
					sleepTime += 2*60*1000;

					if ( firstLocationTime  == 0 ) {
						// sleepTime grows by two minutes per pass, so this fires on the fifth
						// pass, then restarts the count.
						if ( sleepTime >= 10*60*1000 ) { // no update for 10 minutes, so RESTART GPS
							try {
								Intent intent = new Intent();
								intent.setAction(AppService.BROADCAST_ACTION_RESTART_GPS);
								aContext.sendBroadcast(intent);	
							} catch ( Exception ex ) { }
							sleepTime = 0;
						}
					}
					else 
					{
						// every 2 minutes, check to see how long it has been between updates...
						long timeSince = timeSinceLastKnownLocation();
						// gpsFrequency is in milliseconds: at 10 s, five periods is 50 s, so the
						// two-minute floor decides; at 60 s the limit is five minutes.
						if ( (timeSince > (gpsFrequency*5)) && (timeSince > 2*60*1000) ) {
							// wait at least 10 minutes before sending another one...
							if ( (System.currentTimeMillis() - timeSinceLastIntent) > 10*60*1000 ) {
									log("Gps Checker. Out of Range. Send Intent to AppServce");
									// SEND GPS RESTART INTENT TO RESTART THE GPS
									timeSinceLastIntent = System.currentTimeMillis();
									Intent intent = new Intent();
									intent.setAction(AppService.BROADCAST_ACTION_RESTART_GPS);
									aContext.sendBroadcast(intent);	
									aSpeedListener.outOfGPSRange();
							}
						}
					}
				}
				catch (Exception ex) {

				}

			} while (true);
		};
	};
	
	
	/**
	 * Construct a GPSSpeedDetector. The ISpeedListener is the parent that receives
	 * events along with the context in which to send a broadcast intent to restart the GPS.
	 * @param aContext - Application Context
	 * @param listener - Parent Speed Listener
	 * @param frequencySeconds - How often to update the GPS. (Defaults to 10 seconds if still 0 when the thread starts.)
	 */
    public GPSSpeedDetector(Context aContext, ISpeedListener listener, int frequencySeconds)
    {
        this.aContext       = aContext;
        this.aSpeedListener = listener;
        // Seconds become milliseconds; 0 means not set yet, and run() waits for setGpsFrequency to
        // change it.
        this.gpsFrequency   = frequencySeconds * 1000;
    }
    
    
    /**
     * Continously monitor and return the GPS Speed. Sends return value to GPSSpeedListener 
     */
    public void run()
    {	
    	try {
        // Wait For FREQUENCY ;  if frequency not yet set, wait up to MAX_FREQUENCY_WAIT...
    	long waitForFrequencyCounter = System.currentTimeMillis();
    	// Waits only while the frequency is still 0, and for at most MAX_FREQUENCY_WAIT.
    	while ( (gpsFrequency == 0) && ( (System.currentTimeMillis() - waitForFrequencyCounter) < MAX_FREQUENCY_WAIT ) ) {
       		sleep(1000);
    	}
    	
    	if ( gpsFrequency == 0 ) {
    		// default to 10 seconds
    		gpsFrequency = 10000;
    	}
    	
    	
    	// This form of requestLocationUpdates delivers callbacks on the calling thread's Looper,
    	// so the Looper must exist before the requests.
    	Looper.prepare();
    	
    	try {
    		   aLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
               // Minimum interval is gpsFrequency milliseconds and minimum distance is 1 metre.
               aLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsFrequency, 1.0F, this);
               if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {  // Also request NETWORK provider updates
            	   // Network fixes go to this same listener, but onLocationChanged drops every
            	   // non-gps provider. They never update the timestamps or the speed.
            	   aLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsFrequency, 1.0F, this);
               }
               isGPSLooperRunning=true;
               boolean isLocationEnabled = aLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
               Location lastKnownLocation = aLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
               log("Success requesting Location Updates. freq=" + gpsFrequency);
    	}
    	catch ( Exception ex ) {
    		log("Exception starting Location Mgr Updates. " + ex.getMessage());
    	}
    	
        // Set up Handler so cleanup() can post a request to quit the looper. 
        handler = new Handler();
        // Blocks until the Looper quits; only then is isGPSLooperRunning reset.
        Looper.loop();
    	} catch ( Exception ex ) {
			log("GPSSpeedDetectorThread exception. " + ex.getMessage());
		}

    	isGPSLooperRunning=false;
    	log("GPS Looper Exit");
    }
    
    
    public int getLocationMode(Context context) {
      try {
    	 
        // Returns -1 when the setting cannot be read.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Exception e) {
        return -1;
      }
    }
    
    long sleepTime = 0;
    long timeSinceLastIntent = 0;
    /**
     * Calculate if the GPS is out of service, based on the reported frequency. If we are "NOT" receiving
     * signals from the GPS, return false.
     * @param timeoutSeconds
     * @return
     */
    public boolean isReceivingGPSSignals(long timeoutSeconds) {
    	
    	// Summed into sleepTime and compared with 10*60*1000, so the argument acts as
    	// milliseconds. For example, 60000 per call returns false on the tenth call before any
    	// fix.
    	sleepTime += timeoutSeconds;
    	
    	// Same thresholds as gpsCheckerThread, but rate-limited by this object's own sleepTime and
    	// timeSinceLastIntent, apart from the thread's.
    	if ( firstLocationTime != 0 ) {
	    	long timeSinceLastKnownLocation = timeSinceLastKnownLocation();
			if ( (timeSinceLastKnownLocation > (gpsFrequency*5)) && (timeSinceLastKnownLocation > 2*60*1000) ) {
				// wait at least 10 minutes before reporting again...
				if ( (System.currentTimeMillis() - timeSinceLastIntent) > 10*60*1000 ) {
					timeSinceLastIntent = System.currentTimeMillis();
					return false;
				}
			}
    	}
    	else
    	{
    		// if it has been 10 minutes, and no updates, while gpsThread is RUNNING, we can asume it is no longer receiving signals...
    		if ( sleepTime >= 10*60*1000 ) {
    			sleepTime = 0;
    			return false;
    		}
    	}
    
    	return true;
    }
   
    ExecutorService mThreadPool = null;
    Location currentLocation = null;
    /**
     * Work runs on one executor thread. currentLocation is overwritten on every call, so a queued
     * task reads whichever location is newest when it runs.
     */
    public void onLocationChangedThread(Location location) {

    	try {
			
			if ( location.getProvider().equalsIgnoreCase("gps") == false ) {
				return;
			}
			
			
			if (mThreadPool == null) {
				mThreadPool = Executors.newSingleThreadExecutor();
			}

			currentLocation = location;
			mThreadPool.execute(new Runnable() {
				 public void run() {
				 	try {

        				float currentSpeed = currentLocation.getSpeed();

        				// 1 m/s is 2.2369363 mph; for example 10 m/s gives about 22.4 mph.
        				float speed = (currentSpeed * milesPerHourConversion);

        				lastKnownLocationTime = System.currentTimeMillis();
        				// Set once, at the first gps fix; a non-zero value is what switches the
        				// restart checks to the silence test.
        				if ( firstLocationTime == 0 ) {
        					firstLocationTime =lastKnownLocationTime;
        				}


        				// If ONLY Mode Set, only send location updates to listener and return
        				if ( locationOnlyMode == true ) {
	            			aSpeedListener.locationChanged(currentLocation.getLatitude(), currentLocation.getLongitude());
	            			return;
	            		}

            			log("onLocationChanged. lat,lon= "  + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() +  " currentSpeed=" + currentSpeed + " speed=" + speed + " mph time=" + currentLocation.getTime() + " " + currentLocation.getProvider());

            			aSpeedListener.currentSpeedChanged(speed, currentLocation.getTime(), currentLocation.getLatitude(), currentLocation.getLongitude());

				 	} catch ( Exception ex ) {

				 	}
       			}
    		});

 	    } catch (Exception ex) {

 	    }    	
    
    }

    @Override
    public void onLocationChanged(Location location) 
    {
    	try {
    		
    		// Only gps-provider fixes count, so they alone refresh lastKnownLocationTime and
    		// speed.
    		if ( location.getProvider().equalsIgnoreCase("gps") == false ) {
				return;
			}
    		
	        float currentSpeed = location.getSpeed();
	
	        float speed = (currentSpeed * milesPerHourConversion);

			lastKnownLocationTime = System.currentTimeMillis();
    		if ( firstLocationTime == 0 ) {
    			firstLocationTime = lastKnownLocationTime;
    		}
    		
    		// If ONLY Mode Set, only send location updates to listener and return
    		if ( locationOnlyMode == true ) {
    			aSpeedListener.locationChanged(location.getLatitude(), location.getLongitude());
    			return;
    		}
	        
	        
			log("onLocationChanged. lat,lon= "  + location.getLatitude() + ", " + location.getLongitude() +  " currentSpeed=" + currentSpeed + " speed=" + speed + " mph time=" + location.getTime() + " " + location.getProvider());
	        
				aSpeedListener.currentSpeedChanged(speed, location.getTime(), location.getLatitude(), location.getLongitude());
			
    	} catch ( Exception ex ) {
    		
    	}
    }

    private boolean wasGPSDisabledMethodSent = false;
    @Override
    public void onProviderDisabled(String provider) 
    {
    
        log("Location Provider Disabled");
        aSpeedListener.gpsDisabled(provider);
    }

    
    @Override
    public void onProviderEnabled(String provider) 
    {
        log("Location Provider Enabled");
        aSpeedListener.gpsEnabled(provider);   
    }
    
    
    int gpsStatus = -1;
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) 
    {
        log("GPS Status Changed: " + statusToMessage(status));
        gpsStatus = status;
    }

    
    private String statusToMessage(int status)
    {
        switch ( status )
        {
            case LocationProvider.OUT_OF_SERVICE: return "Out of Service";
            case LocationProvider.AVAILABLE:      return "Available";
            case LocationProvider.TEMPORARILY_UNAVAILABLE: return "Temporarily Unavailable";
        }

        // An unknown status is logged as its number.
        return String.valueOf(status);
    }

    
    @Override
    public void onGpsStatusChanged(int status)
    {
        log("GPS Status Changed:  " + status);
    
        switch ( status )
        {
            case GpsStatus.GPS_EVENT_STOPPED: {
            	// GPS stopped; ask the service to restart it
            	Intent intent = new Intent();
        		intent.setAction(AppService.BROADCAST_ACTION_RESTART_GPS);
        		aContext.sendBroadcast(intent);	
            	
          		break;
            }

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
            	GpsStatus latestStatus = aLocationManager.getGpsStatus(null);
    			// the satellites in the latest status, not the most the receiver can track
    			int satellites = 0;
    			for (GpsSatellite satellite : latestStatus.getSatellites())
    				satellites++;
    			this.numberOfSatellites = satellites;
                
                break;
            }
        } 	
    }

    public int getGPSStatus() {
    	return gpsStatus;
    }
    /**
     * Log the parameter and also send it to the DumpLogger.
     * @param s
     */
    private void log(String s)
    {
        if( V_LOG ) 
        {
            Log.i(TAG, "*** " + s);
            DumpLogger.log( s );
        }       
    }
    
 
    public void setGpsFrequency( int frequencySeconds ){
    	// The Looper thread passes the frequency to requestLocationUpdates once. A later change
    	// affects only the restart and running checks, which read it live.
    	this.gpsFrequency = frequencySeconds * 1000;
    }
    
    
    static final float milesPerHourConversion = 2.2369363f;
    private boolean locationOnlyMode  = false;

    private Handler handler;
    Context aContext = null;
    

    /**
     * Removes the location updates but leaves the Looper running; cleanup() does both.
     */
    public void stopGPS()
    {
    	try {
 	   		aLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
 	   		aLocationManager.removeUpdates(this);
 	   		log("GPSSpeedDetector.stopGPS");
    	}
    	catch ( Exception ex ) {
    		try {
    			log("Exception starting Location Mgr Updates. " + ex.getMessage());
    		}
    		catch ( Exception ex2 ) {
    		log("Exception starting Location Mgr Updates. " + ex2.getMessage());
    		}
	   }    	
    }
    
    public long timeSinceLastKnownLocation() {
    	// Returns -1 before any fix, so isGPSRunning then returns true, because -1 never exceeds
    	// the limit.
    	if ( firstLocationTime == 0 ) return -1;
    	
    	return System.currentTimeMillis() - lastKnownLocationTime;
    }
    
    
    public boolean isGPSRunning() {
    
    	long timeSinceLastKnownLocation = timeSinceLastKnownLocation();

    	// Six update periods: with a 10 s frequency, this reports not running after 60 s without a
    	// gps fix.
    	if ( timeSinceLastKnownLocation > (gpsFrequency*6) ) {
    		
    		return false;
    	}
    	return true;
    }
    
    public boolean isGPSLooperRunning=false;
    private boolean isCleanupDone = false;
    /**
     * Synchronized and guarded by isCleanupDone, so only the first call unregisters and posts the
     * quit; later calls only log.
     */
    public synchronized void cleanup()
    {
    	if ( isCleanupDone == true ) {
    		DumpLogger.log("cleanup. Already Done");
    		return;
    	}
    	isCleanupDone = true;
    
    	try {
    		   aLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
    		   aLocationManager.removeUpdates(this);
      	       log("Success Resetting remove GPSPSpeedDetector from LocationManager");
    	}
    	catch ( Exception ex ) {
    		log("Exception starting Location Mgr Updates. " + ex.getMessage());
    	}
    	
        log("GPSSPeedDetector. Call handler to quit Looper");
    	try {
	        // If run() has not yet created the Handler, no quit is posted and the Looper is not
	        // stopped by this call.
	        if ( handler != null ) {
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                    log("GPSSPeedDetector looper quitting by request");
	                    
	                    if ( Looper.myLooper () != null ) Looper.myLooper().quit();
	                }
	            });
	        }
    	}
    	catch ( Exception e ) {
    		log("GPSSPeedDetector.cleanup. Exception:" + e.getClass().getName()+": " + e.getMessage() );
    	}
  		log("GPSSPeedDetector.cleanup. End");
    }
    
    /**
     * Let's other classes use the GPSDetector to receive GPS updates ONLY.
     */
    public void setLocationOnlyMode(boolean locationOnlyMode) {
    	this.locationOnlyMode = locationOnlyMode;
    }

    /**
     * Broadcast a request to display a toast message.
     */
    public void displayToast(final String msg) {
    	Intent intent = new Intent();
    	// The toast text travels in the "message" extra.
    	intent.putExtra("message", msg);
		intent.setAction(AppService.BROADCAST_ACTION_DISPLAY_TOAST);
		aContext.sendBroadcast(intent);
    }
}
