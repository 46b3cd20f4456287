package com.calvilor.garmin.minidashcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calvilor.garmin.DashCamBinder;
import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.pledgepersonal.service.AppService;
import com.calvilor.server.CompanyServer;
import com.garmin.android.fleet.driveapp.FleetDriveDashCamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

/**
 * Through AppService: on a Garmin device AppService binds the Fleet Drive app (its stand-in service,
 * registered as the host would have it) and the Garmin dash cam; a mini cam's incident runs to an exported
 * file and GARMIN_BROADCAST_ACTION_MINICAM_VIDEO_DONE, and AppService uploads it to the company-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamMiniApiBinderTest {

	/** A Garmin device with the Fleet Drive app installed; call before AppService starts. */
	public static FleetDriveDashCamService installFleetDrive() {
		ShadowBuild.setManufacturer("Garmin");
		FleetDriveDashCamService fleetDrive = Robolectric.buildService(FleetDriveDashCamService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(FleetDriveDashCamService.ACTION_BIND).setPackage("com.garmin.android.fleet.driveapp"),
				new ComponentName("com.garmin.android.fleet.driveapp", FleetDriveDashCamService.class.getName()),
				fleetDrive.onBind(null));
		return fleetDrive;
	}

	/** A mini cam connects and saves an incident with these bytes; returns the file the app is told was exported. */
	public static String incident(FleetDriveDashCamService fleetDrive, byte[] bytes) throws Exception {
		File recorded = File.createTempFile("minicam", ".mp4");
		Files.write(recorded.toPath(), bytes);
		fleetDrive.connectCamera("minicam-1");
		shadowOf(Looper.getMainLooper()).idle();
		fleetDrive.incident("minicam-1", recorded);
		// the handler asks for the cameras 2 minutes after the incident, and tells of the export 30 s after it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		for (Intent sent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
			if (AppService.GARMIN_BROADCAST_ACTION_MINICAM_VIDEO_DONE.equals(sent.getAction()))
				return sent.getStringExtra(AppService.GARMIN_EXTRA_VIDEO_FILENAME);
		throw new AssertionError("no video exported");
	}

	@Test
	public void anIncidentsVideoReachesTheServer() throws Exception {
		CompanyServer server = AppHost.startCompanyServer();
		AppHost.setPhoneNumber("15551234567");
		FleetDriveDashCamService fleetDrive = installFleetDrive();
		try {
			AppHost.startAppService();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(DashCamMiniApiBinder.isAccessible() && DashCamBinder.isConnected());
			byte[] bytes = new byte[300000];
			new Random(9).nextBytes(bytes);
			File uploaded = server.uploadedFile(new File(incident(fleetDrive, bytes)).getName());
			AppHost.waitFor(() -> uploaded.length() == bytes.length);
			assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
		} finally {
			AppHost.stopServices(); // AppService.onDestroy unbinds both dash cams
			server.stop();
		}
	}
}
