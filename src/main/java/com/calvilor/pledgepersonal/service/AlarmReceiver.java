/*
 * Handles an alarm broadcast by starting AppService when the running-services list has no
 * AppService entry. Any exception is logged instead of escaping onReceive.
 */
package com.calvilor.pledgepersonal.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvilor.domain.DumpLogger;

public class AlarmReceiver extends BroadcastReceiver {

	
	/*
	 * When the alarm fires:
	 *    if My App Service not running() then startService(start App Service)
	 */
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			
			log("ALARM has received Intent to Wakeup AppService");
			if (isMyServiceRunning(context))
			{
				//  It's already running so this should be a NOOP.
			} else
			{
				log("Restart the service");
				context.startService(new Intent(context, AppService.class));				
			}
		
			
		} catch (Exception e)
		{
			log("Received Alarm but there is an exception: "+e.getMessage());
		}
	}


	private boolean isMyServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for the whole list; the match uses a fully qualified class name
	    // string, so moving or renaming AppService requires changing this literal.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.calvilor.pledgepersonal.service.AppService".equals(service.service.getClassName())) {
	        	log("Service already running.");
	            return true;
	        }
	    }
	    log("Service NOT running.");
	    return false;
	}

	
	
	private void log(String thetext)
	{
		// Prefixes every entry so these lines stand out in the shared DumpLogger output.
		DumpLogger.log("AlarmReceiver: "+thetext);
	}
	
}
