/*
 * Notification listener that works while AppService broadcasts have switched blocking on. It
 * answers each notification from another app by posting its own high-priority full-screen
 * reminder, which opens AssociatePledgeActivity. The blocking flag is set by blockUIReceiver,
 * registered when the listener connects and unregistered in onDestroy. System UI and "android"
 * notifications are ignored, and Google Maps notifications are forwarded to AppService as a
 * broadcast. The reminder is cancelled six seconds later unless it was raised for a dialer. It is
 * also cancelled when a dialer notification is removed or when blocking is turned off.
 */
package com.calvilor.pledgepersonal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.AssociatePledgeActivity;
import com.calvilor.pledgepersonal.R;

public class NLService extends NotificationListenerService {

	private String TAG = this.getClass().getSimpleName();
	private boolean isConnected = false;

	private NLServiceReceiver nlservicereciver;

	/**
	 * Starts off, so every notification passes until a START_BLOCKUI broadcast arrives; HIDE turns
	 * it off again.
	 */
	private boolean isNotifBlockingActivated = false;
	
	private String SYSTEM_UI_STATUS_BAR_NOTIFICATION_PACKAGE = "com.android.systemui";
	private String GOOGLE_MAPS_NOTIFICATION_PACKAGE = "com.google.android.apps.maps";
	private String ANDROID_NOTIFICATION_PACKAGE = "android";
	private String ANDROID_SYSTEMUI_NOTIFICATION_PACKAGE = "com.android.systemui";
			

	/**
	 * One fixed id for the reminder, so each new post replaces the previous one and every cancel
	 * call removes it.
	 */
	private static final int NOTIFICATION_ID = 7665445;

	@Override
	public void onCreate() {
		super.onCreate();
		log(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		log(TAG, "onDestroy");
		
		// Each unregister is wrapped on its own because unregistering a receiver that was never
		// registered throws, for example when the listener never connected.
		try
		{
			unregisterReceiver(nlservicereciver);
		} catch (Exception e) {}
		
		try
		{
			unregisterReceiver(blockUIReceiver);
		} catch (Exception e) {}
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		log(TAG, "onBind");
		return super.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		boolean ret = super.onUnbind(intent);
		log(TAG, "onUnbind");
		return ret;
	}

	/**
	 * Turns notification blocking on and off on broadcasts from AppService.
	 */
	private BroadcastReceiver blockUIReceiver = new BroadcastReceiver()
	{
		Context context = null;
		
		
		@Override
		public void onReceive(Context newcontext, Intent intent)
		{
			context = newcontext;
			
			String action = intent.getAction();
			if (action == null)
			{
				return;
			}
			
			if (action.equalsIgnoreCase(AppService.BROADCAST_ACTION_START_BLOCKUI))
			{
				isNotifBlockingActivated = true;
			} else
			if (action.equalsIgnoreCase(AppService.BROADCAST_ACTION_HIDE))
			{
				isNotifBlockingActivated = false;

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Turning blocking off also removes any reminder still showing.
				notificationManager.cancel(NOTIFICATION_ID);
			}
		  	  
		}
	}; 	
	
	private void initializeBroadcastReceiver()
	{
		IntentFilter filter = new IntentFilter();

		filter.addAction(AppService.BROADCAST_ACTION_START_BLOCKUI);
		filter.addAction(AppService.BROADCAST_ACTION_HIDE);
		
		
		registerReceiver(blockUIReceiver, filter);	
	}
	

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		isConnected = true;
		
		// Blocking broadcasts are received only after the listener connects; until then the flag
		// stays false.
		initializeBroadcastReceiver();
		log(TAG, "Listener Connected");
	}
	
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		log(TAG, "onNotificationPosted:  " + sbn.getPackageName() + " ID :" + sbn.getId());
		
		// With blocking off, every notification is only logged.
		if (isNotifBlockingActivated == false)
		{
			return;
		}
		
		if (sbn.getPackageName().equalsIgnoreCase(SYSTEM_UI_STATUS_BAR_NOTIFICATION_PACKAGE))
		{
			log(TAG, "Status Bar updated. Do nothing.");
			return;
		} else
		if (sbn.getPackageName().equalsIgnoreCase(GOOGLE_MAPS_NOTIFICATION_PACKAGE))
		{
			log(TAG, "Google Maps. Tell AppService");
			// Instead of a reminder, Google Maps notifications only produce a broadcast to
			// AppService.
			Intent broadcastIntent = new Intent(AppService.BROADCAST_ACTION_GOOGLE_MAPS_NOTIFICATION);
			sendBroadcast(broadcastIntent);

			return;
		} else
		if (sbn.getPackageName().equalsIgnoreCase(ANDROID_NOTIFICATION_PACKAGE))
		{
			log(TAG, "Blank Android notif posted. Do nothing.");
			return;
		} else
		if (sbn.getPackageName().equalsIgnoreCase(ANDROID_SYSTEMUI_NOTIFICATION_PACKAGE))
		{
			log(TAG, "Blank Android notif posted. Do nothing.");
			return;
		} else
		{
			// The listener also sees its own reminder; matching its id keeps the reminder from
			// answering itself in an endless loop.
			if (sbn.getId() == NOTIFICATION_ID)
			{
				log(TAG, "Our notif posted");
			} else
			{
				// Example: a messaging app posts while blocking is on, so the reminder is posted
				// over it and a removal thread starts for that package.
				displayNotif(sbn.getPackageName());
				log(TAG, "Block notif. PackageName: "+sbn.getPackageName());
			}
		}
		
	}	
	

	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		log(TAG, "onNotificationRemoved:  " + sbn.getPackageName() + " ID :" + sbn.getId());
		
		// When a dialer notification goes away, remove ours too.
		
		if (isDialer(sbn.getPackageName()))
		{
			log(TAG, "Remove our notif");
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}
	
	
	private void displayNotif(String myPackageName) {

        Intent intent = new Intent(getApplicationContext(), AssociatePledgeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		
        NotificationCompat.Builder mBuilder = null;
        String NOTIFICATION_CHANNEL_ID = "com.calvilor.MyFlare.CHANNEL_ID_NLSERVICE_NOTIF";
        // Android 8.0 and later require a channel; prepareChannel creates it on first use and
        // reuses it after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {	
            prepareChannel(getApplicationContext(), NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
        	
        	mBuilder = new NotificationCompat.Builder(getApplicationContext(),NOTIFICATION_CHANNEL_ID);
        } else
        {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }

		// Auto-cancel removes the reminder when tapped, and the full-screen intent opens
		// AssociatePledgeActivity.
		Notification n  = mBuilder
		         .setContentTitle("Associate Pledge")
		         .setContentText("Do NOT Text and Drive")
		         .setSmallIcon(R.drawable.icon_lollipop)
		         .setFullScreenIntent(pendingIntent, true)
		         .setAutoCancel(true)
		         .setPriority(Notification.PRIORITY_MAX)
		         .build();

		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, n);
		
		// Removal runs on its own thread, so the six-second wait does not block the listener
		// callback.
		RemoveNotificationThread t = new RemoveNotificationThread(myPackageName);
		t.start();
		
	}
	
	
    private static void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);
        String description = context.getString(R.string.notifications_channel_description);
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            // An existing channel is looked up first and kept with its settings; only a missing
            // one is created.
            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance);
                nChannel.setDescription(description);

                nm.createNotificationChannel(nChannel);
            }
        }
    }	
	
	
	private class RemoveNotificationThread extends Thread
	{
		/**
		 * 6000 ms is six seconds.
		 */
		int SLEEP_TIME = 6000; // Delay before our notification is removed.
		String packageName = null;
		public RemoveNotificationThread(String myPackageName)
		{
			packageName = myPackageName;
		}
		
		public void run()
		{
		
			try {
				// An interrupt only cuts the wait short; the dialer check and the cancel still
				// run.
				sleep(SLEEP_TIME);
			} catch (Exception e) {}
			
			// A reminder raised for a dialer stays up until onNotificationRemoved sees that
			// dialer's notification go.
			if (isDialer(packageName)== false)
			{
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancel(NOTIFICATION_ID);
			}
		}
	}
	
	private boolean isDialer(String packageName)
	{
		// Null counts as not a dialer; the match against the two package names ignores case.
		if ((packageName != null) && ((packageName.equalsIgnoreCase("com.google.android.dialer")) || (packageName.equalsIgnoreCase("com.android.phone"))))
		{
			return (true);
		}
		return (false);
	}
	
	private void log(String str, String logStr)
	{
		try
		{
			// Logging failures are swallowed, so a logger error never breaks a notification
			// callback.
			DumpLogger.log(str+": "+logStr);
		} catch (Exception e) {}
	}
	
	/**
	 * Acts on a "command" extra: "clearall" cancels every active notification, and "list"
	 * broadcasts a header, one line per active notification numbered from 1, then a footer.
	 */
	class NLServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("command").equals("clearall")) {
				NLService.this.cancelAllNotifications();
			} else if (intent.getStringExtra("command").equals("list")) {
				Intent i1 = new Intent(
						"com.example.nlsexample.NOTIFICATION_LISTENER_EXAMPLE");
				i1.putExtra("notification_event", "=====================");
				sendBroadcast(i1);
				int i = 1;
				StatusBarNotification[] activeNotifications = NLService.this
						.getActiveNotifications();
				for (StatusBarNotification sbn : activeNotifications) {
					Intent i2 = new Intent(
							"com.example.nlsexample.NOTIFICATION_LISTENER_EXAMPLE");
					i2.putExtra("notification_event", i + " "
							+ sbn.getPackageName() + "\n");
					sendBroadcast(i2);
					i++;
				}
				Intent i3 = new Intent(
						"com.example.nlsexample.NOTIFICATION_LISTENER_EXAMPLE");
				i3.putExtra("notification_event",
						"===== Notification List ====");
				sendBroadcast(i3);

			}
		}

	}
}
