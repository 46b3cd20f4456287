/*
 * Starts AppService after the device boots and shows a toast. On Android 8.0 and later it uses a
 * foreground service start, and a plain start before that.
 */
package com.calvilor.pledgepersonal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.calvilor.pledgepersonal.MockLocationCreator;

public class OnBootReceiver extends BroadcastReceiver {
    public OnBootReceiver() {
    }

    MockLocationCreator mockLocationCreator;
    Thread mockLocationThread;
    private static final int PERIOD = 300000;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Toast.makeText(context, "Android Reboot. Start Pledge Service", Toast.LENGTH_LONG).show();

        Intent serviceIntent = new Intent(context, AppService.class);
        // From Android 8.0, a service started from the background needs startForegroundService,
        // and the service must then call startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }   
    
    
    /**
     * Runs a MockLocationCreator on a new thread. A SecurityException from its constructor is
     * ignored, and a failure to start the thread drops the creator.
     */
    private void setupMockLocation(Context context)
    {
        try
        {
            mockLocationCreator = new MockLocationCreator(context);
    
            try
            {
                mockLocationThread = new Thread(mockLocationCreator);
                mockLocationThread.start();
            } catch (Exception e) { // Do nothing.
                mockLocationCreator = null;
            }
        } catch (SecurityException e)
        {
            // Do nothing.
        }    	
    }
    
}
