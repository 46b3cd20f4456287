/*
 * Turns geofencing events from Play services into app broadcasts. Each intent is handled on the
 * IntentService worker thread. An error event is logged, and the GEOFENCE_NOT_AVAILABLE error also
 * opens GPSSettingsActivity. An enter or exit transition shows a toast through the main-thread
 * handler and broadcasts the first triggering geofence's request id as the security circle key.
 */
package com.calvilor.pledgepersonal.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.calvilor.app.MyApp;
import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.GPSSettingsActivity;
import com.calvilor.pledgepersonal.R;

import java.util.List;

public class GeofenceIntentService extends IntentService {

	/**
	 * Built when the service is constructed on the main thread, so toasts posted here run there
	 * and not on the worker thread.
	 */
	Handler mHandler = new Handler();	
	
	public GeofenceIntentService()
	{
		// The name labels the worker thread.
		super(GeofenceIntentService.class.getName());
	}
	
	
	public static String BROADCAST_ACTION_GEOFENCE_ENTER = "com.calvilor.pledge.service.GEOFENCE_ENTER";
	public static String BROADCAST_ACTION_GEOFENCE_EXIT  = "com.calvilor.pledge.service.GEOFENCE_EXIT";
	
	public static String EXTRA_SECURITY_CIRCLE_KEY  = "com.calvilor.pledge.service.EXTRA_CIRCLE_KEY";
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		log("onHandleIntent");
		
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		
		if (geofencingEvent.hasError())
		{
			int errorCode = geofencingEvent.getErrorCode();
			log("GeoFence Error Code: "+errorCode);
			if (errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)
			{
				// We need to inform the user that Location must be turned on.
				Intent launchIntent = new Intent(MyApp.getContext(), GPSSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MyApp.getContext().startActivity(launchIntent);
			} 
			// An error event carries no usable transition, so handling stops here.
			return;
		}
		
		int transition = geofencingEvent.getGeofenceTransition();
		List<Geofence> triggering = geofencingEvent.getTriggeringGeofences();
		
		// Only enter and exit are handled; any other transition, such as dwell, gets no toast and
		// no broadcast.
		if (transition == Geofence.GEOFENCE_TRANSITION_ENTER)
		{
			log("Enter Event");
			String enterText = getResources().getString(R.string.enteredZone);
			displayToast(enterText);
			
			// Only the first geofence is reported. If several trigger at once, the rest get no
			// broadcast, though the toast still shows.
			if (triggering.size() > 0)
			{
				// Receivers get the geofence request id as EXTRA_SECURITY_CIRCLE_KEY.
				String circleKey = triggering.get(0).getRequestId();
				
				Intent bcintent = new Intent(BROADCAST_ACTION_GEOFENCE_ENTER);
				bcintent.putExtra(EXTRA_SECURITY_CIRCLE_KEY, circleKey);
				sendBroadcast(bcintent);
			}
			
		} else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT)
		{
			log("Exit Event");
			String exitText = getResources().getString(R.string.exitedZone);
			displayToast(exitText);
			
			if (triggering.size() > 0)
			{
				String circleKey = triggering.get(0).getRequestId();
				
				Intent bcintent = new Intent(BROADCAST_ACTION_GEOFENCE_EXIT);
				bcintent.putExtra(EXTRA_SECURITY_CIRCLE_KEY, circleKey);
				sendBroadcast(bcintent);
			}
		}		
	}

	
	
	private void downloadAndSaveCurrentSecurityCircle(String currentSecurityCircleKey)
	{
	}	
	
		

	
	private void displayToast(final String message)
	{
		try {
		
	        // Posting moves the toast onto the main thread; a failure to post is only logged.
	        mHandler.post(new DisplayToastFromService(this, message));

		} catch (Exception e) {
			log("Toast not displayed");
		}

	}
	
	private void log(String here)
	{
		DumpLogger.log("GeofenceIntentService: " + here);
	}

	
}
