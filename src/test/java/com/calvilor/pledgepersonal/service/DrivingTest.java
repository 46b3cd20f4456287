/*
 * Tests how AppService turns speed into blocking and release, and how the block screen's unlock
 * and time fences change that. Before each test it starts a local company server, grants fine
 * location and starts AppService. It then sets the organisation's limit to 20, the stop-light time
 * to 60 and unlockTime1 to "3". Speeds reach AppService either directly through speedChanged or as
 * simulated GPS locations. startedBlockScreen scans recorded activity starts for the block screen
 * and consumes the ones it passes.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calvilor.domain.TimeFenceList;
import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.pledgepersonal.AssociatePledgeActivity;
import com.calvilor.pledgepersonal.R;
import com.calvilor.server.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Speed and block, and unlocking the block screen, with the rules they rest on: the
 * limit, the stop-light time, the unlock's expiry and time fences.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {

	Application app = RuntimeEnvironment.getApplication();
	CompanyServer server;
	AppService service;

	@Before
	public void startDriving() throws Exception {
		server = AppHost.startCompanyServer();
		// Granted before AppService starts, so its GPS speed detector has the permission from its
		// first request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		service = AppHost.startAppService().get();
		service.anOrganizationCustomization.speedLimit = 20;
		service.anOrganizationCustomization.stopLightTime = 60;
		// unlockTime1 is a string, and it reappears as the block screen's minute1 extra.
		service.anOrganizationCustomization.unlockTime1 = "3";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Intent startedBlockScreen() {
		Intent started = shadowOf(app).getNextStartedActivity();
		// Skips starts that have no component or belong to another class. Each
		// getNextStartedActivity call removes the intent it returns, so a null result means no
		// block screen started.
		while (started != null && (started.getComponent() == null || !AssociatePledgeActivity.class.getName().equals(started.getComponent().getClassName())))
			started = shadowOf(app).getNextStartedActivity();
		return started;
	}

	/**
	 * Each call with a larger n moves the location 0.01 degrees further north and n minutes later
	 * in both wall time and elapsed time, so successive locations read as new positions.
	 */
	private void gpsFix(float metersPerSecond, int n) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40 + n * 0.01);
		fix.setLongitude(-75);
		fix.setSpeed(metersPerSecond);
		fix.setTime(System.currentTimeMillis() + n * 60000L);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + n * 60000000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@Test
	public void gpsSpeedsShowOnTheMainScreenAndBlockAboveTheLimitUntilTheyStayBelowIt() throws Exception {
		service.anOrganizationCustomization.stopLightTime = 0;
		// Waits for the detector's looper, so the simulated locations have a listener.
		AppHost.waitFor(() -> service.gpsSpeedDetector.isGPSLooperRunning);

		gpsFix(13.4f, 1); // 30 mph
		AppHost.waitFor(() -> AppHost.sent(AppService.BROADCAST_ACTION_START_BLOCKUI));
		// The speed extra is a string. 13.4 m/s × 2.237 ≈ 29.98 mph is shown as 30. A copy of the
		// broadcast list is streamed, not the live one.
		assertTrue(new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().anyMatch(i ->
				AppService.BROADCAST_ACTION_SHOWSPEED.equals(i.getAction()) && "30".equals(i.getStringExtra("speed"))));
		// minute1 carries the "3" set as unlockTime1.
		assertEquals("3", startedBlockScreen().getStringExtra("minute1"));

		gpsFix(2.2f, 2); // 5 mph
		// 2.2 m/s is below 20, and with a stop-light time of 0 the release comes on the next
		// reading.
		AppHost.waitFor(() -> AppHost.sent(AppService.BROADCAST_ACTION_HIDE));
	}

	@Test
	public void theBlockScreenIsReleasedOnlyAfterTheStopLightTimeBelowTheLimit() {
		service.speedChanged(30);
		service.speedChanged(5);
		service.speedChanged(30);
		service.speedChanged(5);
		// Backdating belowLimitSince by 59 s leaves it short of the 60 s stop-light time, so there
		// is no release yet.
		service.belowLimitSince -= 59000;
		service.speedChanged(5);
		assertFalse(AppHost.sent(AppService.BROADCAST_ACTION_HIDE));

		// One more second brings it to 60 s, and the next reading below the limit releases.
		service.belowLimitSince -= 1000;
		service.speedChanged(5);
		assertTrue(AppHost.sent(AppService.BROADCAST_ACTION_HIDE));
	}

	@Test
	public void yesUnlocksForTwoMinutesReportsItAndBlockingResumesAfterwards() throws Exception {
		service.speedChanged(30);
		// The block screen is built from the intent AppService started, so it has the extras the
		// service sent.
		AssociatePledgeActivity blockScreen = Robolectric.buildActivity(AssociatePledgeActivity.class, startedBlockScreen()).setup().get();
		blockScreen.findViewById(R.id.buttonUnlock).performClick();
		// Read between Unlock and Yes, so it is no later than the start of the override.
		long unlocked = System.currentTimeMillis();
		blockScreen.findViewById(R.id.buttonYes).performClick();
		AppHost.waitFor(() -> AppHost.sent(AppService.BROADCAST_ACTION_HIDE));
		AppHost.waitFor(() -> server.requests().stream().anyMatch(r -> "unlock".equals(r.get("evt"))));
		Map<String, String> report = server.requests().stream().filter(r -> "unlock".equals(r.get("evt"))).findFirst().get();
		// The reported unlock is 2 minutes, although unlockTime1 is "3".
		assertEquals("2", report.get("minutes"));
		// 2 minutes is 120000 ms, so the override ends at least that long after the unlock was
		// confirmed.
		assertTrue(service.overrideUntil >= unlocked + 120000);

		service.speedChanged(30);
		// During the override, speeding starts no block screen.
		assertNull(startedBlockScreen());

		// Moving the override's end 1 ms into the past expires it, so the next speeding blocks
		// again.
		service.overrideUntil = System.currentTimeMillis() - 1;
		service.speedChanged(30);
		assertTrue(startedBlockScreen() != null);
	}

	private static String fence(int startHour, int endHour) {
		// Builds one fence from startHour:00 to endHour:59, with days set to the digits 1 through
		// 7.
		return "<timefence><sh>" + startHour + "</sh><sm>0</sm><eh>" + endHour + "</eh><em>59</em><days>1234567</days></timefence>";
	}

	@Test
	public void withTimeFencesOnlySpeedsInsideAFenceBlock() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// (hour + 2) % 24 keeps the hour in the range 0 to 23, for example 23 gives 1. The fence
		// covers only that one hour.
		service.timeFenceList = (TimeFenceList) new TimeFenceList().parseXML("<timefencelist><timezone>UTC</timezone>" + fence((hour + 2) % 24, (hour + 2) % 24) + "</timefencelist>");
		service.applySettings();
		service.speedChanged(30);
		assertFalse(AppHost.sent(AppService.BROADCAST_ACTION_START_BLOCKUI));

		// A fence from 0:00 to 23:59 spans the whole day, so it holds whatever the hour.
		service.timeFenceList = (TimeFenceList) new TimeFenceList().parseXML("<timefencelist><timezone>UTC</timezone>" + fence(0, 23) + "</timefencelist>");
		service.applySettings();
		service.speedChanged(30);
		assertTrue(AppHost.sent(AppService.BROADCAST_ACTION_START_BLOCKUI));
	}

	@Test
	public void theServerTimeAndAFenceInItsOwnZoneAreRead() {
		// a zone six hours off the device's, on the same date, and its hour now
		Calendar here = Calendar.getInstance();
		// The device zone's offset in minutes, plus 6 h before noon and minus 6 h from noon on, so
		// the other zone's clock stays on the same date. For example, at 09:00 in UTC+1 this is 60
		// + 360 = 420, which gives GMT+07:00, where it is 15:00.
		int minutes = (here.get(Calendar.ZONE_OFFSET) + here.get(Calendar.DST_OFFSET)) / 60000 + (here.get(Calendar.HOUR_OF_DAY) < 12 ? 360 : -360);
		// Formats the offset as GMT±hh:mm. For example, -330 gives GMT-05:30.
		String zone = String.format("GMT%c%02d:%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
		// The hour now in that zone. The fence below covers only this hour.
		int hour = Calendar.getInstance(TimeZone.getTimeZone(zone)).get(Calendar.HOUR_OF_DAY);
		// The fence carries its own tz, inserted ahead of days, while the list's zone is UTC.
		// Blocking below shows the fence is read in its own zone.
		service.timeFenceList = (TimeFenceList) new TimeFenceList().parseXML("<timefencelist><timezone>UTC</timezone><time>1767225600000</time>"
				+ fence(hour, hour).replace("<days>", "<tz>" + zone + "</tz><days>") + "</timefencelist>");
		// The time element is read back as the server time in milliseconds, with the same value.
		assertEquals(1767225600000L, service.timeFenceList.getCurrentServerTime().getTime());
		service.applySettings();
		service.speedChanged(30);
		assertTrue(AppHost.sent(AppService.BROADCAST_ACTION_START_BLOCKUI));
	}
}
