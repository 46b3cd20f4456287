/*
 * These tests drive AppService through Robolectric shadows instead of a device. The alarm test
 * reads the repeating alarm left scheduled by AppHost.startAppService. It then sets the
 * ActivityManager's list of running services by hand, fires the alarm, and checks whether a
 * service start reached the application. The boot test broadcasts BOOT_COMPLETED and has AppHost
 * start whatever services were requested. Both tests use the Robolectric application held in the
 * app field.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calvilor.pledgepersonal.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

/**
 * AppService comes back by its repeating alarm when it is not running, and starts at boot.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

	/**
	 * The Robolectric application: its shadow records started services, and its system services
	 * are shadowed.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theAlarmRestartsAppServiceOnlyWhenItIsNotRunning() {
		ServiceController<AppService> appService = AppHost.startAppService();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm repeats at AppService.RESTART_ALARM_PERIOD, which is what keeps checking on
		// the service.
		assertEquals(AppService.RESTART_ALARM_PERIOD, alarm.getIntervalMs());
		// The alarm's PendingIntent targets AlarmReceiver, so firing it delivers a broadcast
		// rather than starting the service directly.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, AppService.class);
		// Lists AppService as running, so the receiver should see it alive and leave it alone.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		alarms.fireAlarm(alarm);
		// Runs pending main-looper work so the broadcast is handled before the assertion.
		ShadowLooper.idleMainLooper();
		// Null means no service start was requested while AppService was listed as running.
		assertNull(shadowOf(app).getNextStartedService());

		appService.destroy();
		// Destroying the controller does not change the shadow's service list, so it is emptied
		// here.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		// With no running service listed, the same alarm now asks for AppService to start.
		assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootStartsAppServiceInTheForeground() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast only queues start requests; AppHost turns them into service instances
		// here.
		List<Service> started = AppHost.startRequestedServices();

		// Exactly one service is expected from boot.
		assertEquals(1, started.size());
		assertTrue(started.get(0) instanceof AppService);
		// A non-null foreground notification shows that the service entered the foreground.
		assertNotNull(shadowOf(started.get(0)).getLastForegroundNotification());
	}
}
