/*
 * Tests the notification listener while AppService runs. While blocking, a notification from
 * another app makes the listener post a full-screen warning under a fixed id, and the warning is
 * cancelled once driving stops. A notification from the maps app is broadcast to AppService
 * instead. Each test starts AppService and a connected listener, then looks up the warning in the
 * shadow NotificationManager.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.calvilor.pledgepersonal.AssociatePledgeActivity;

import com.calvilor.pledgepersonal.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * While AppService blocks, other apps' notifications raise NLService's full-screen warning.
 */
@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

	/**
	 * The id under which the warning is posted. getNotification returns null while nothing is
	 * posted under it.
	 */
	static final int WARNING_ID = 7665445;

	AppService appService;
	NLService listener;
	NotificationManager notifications;

	@Before
	public void connect() {
		appService = AppHost.startAppService().get();
		listener = Robolectric.buildService(NLService.class).create().get();
		listener.onListenerConnected();
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void post(String packageName) {
		// Wraps an empty Notification in a StatusBarNotification whose package and op package are
		// both the given name. The package is the only value the tests vary.
		listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 10123, 0,
				new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
	}

	@Test
	public void anotherAppsNotificationRaisesTheWarningWhileBlockingUntilHide() {
		post("com.whatsapp");
		// Nothing is blocking yet, so no warning is posted.
		assertNull(shadowOf(notifications).getNotification(WARNING_ID));

		Driving.speeding(appService);
		post("com.whatsapp");
		Notification warning = shadowOf(notifications).getNotification(WARNING_ID);
		// The full-screen intent opens the block screen.
		assertEquals(AssociatePledgeActivity.class.getName(),
				shadowOf(warning.fullScreenIntent).getSavedIntent().getComponent().getClassName());

		// Driving.stopped sets the stop-light time to 0, so the release, and with it the warning's
		// removal, come at once.
		Driving.stopped(appService);
		assertNull(shadowOf(notifications).getNotification(WARNING_ID));
	}

	@Test
	public void aMapsNotificationGoesToAppServiceInstead() {
		Driving.speeding(appService);
		post("com.google.android.apps.maps");

		assertTrue(AppHost.sent(AppService.BROADCAST_ACTION_GOOGLE_MAPS_NOTIFICATION));
		// The maps notification raises no warning, even while blocking.
		assertNull(shadowOf(notifications).getNotification(WARNING_ID));
	}
}
