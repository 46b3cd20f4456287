package com.calvilor.garmin.minidashcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.VehicleEvent;
import com.calvilor.domain.VideoFileAndTrip;
import com.calvilor.garmin.DashCamBinder;
import com.calvilor.pledgepersonal.service.AppService;
import com.calvilor.server.CompanyServer;
import com.calvilor.transaction.UploadVideoTransaction;
import com.garmin.android.fleet.driveapp.FleetDriveDashCamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * J19: bound to the Fleet Drive app (its stand-in service, registered here as the host would have it), an
 * incident on a mini cam runs through DashCamMiniApiEventHandler to an exported file and
 * GARMIN_BROADCAST_ACTION_MINICAM_VIDEO_DONE; the receiver (AppService's part, played here) uploads it on
 * as in J17.
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamMiniApiBinderTest {

	@Test
	public void incidentExportsTheVideoAndItGoesOnToTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FleetDriveDashCamService fleetDrive = Robolectric.buildService(FleetDriveDashCamService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(FleetDriveDashCamService.ACTION_BIND).setPackage("com.garmin.android.fleet.driveapp"),
				new ComponentName("com.garmin.android.fleet.driveapp", FleetDriveDashCamService.class.getName()),
				fleetDrive.onBind(null));
		final List<Intent> videosDone = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				videosDone.add(intent);
			}
		}, new IntentFilter(AppService.GARMIN_BROADCAST_ACTION_MINICAM_VIDEO_DONE));
		CompanyServer company = new CompanyServer(0, new File("stubs/server/users.xml"), Files.createTempDirectory("company").toFile());
		company.start();
		try {
			DashCamMiniApiBinder.getInstance(app).doBindService();
			DashCamBinder.getInstance(app).doBindService();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(DashCamMiniApiBinder.isAccessible());
			assertTrue(DashCamBinder.isConnected());

			byte[] bytes = new byte[300000];
			new Random(9).nextBytes(bytes);
			File recorded = File.createTempFile("minicam", ".mp4");
			Files.write(recorded.toPath(), bytes);
			fleetDrive.connectCamera("minicam-1");
			shadowOf(Looper.getMainLooper()).idle();
			fleetDrive.incident("minicam-1", recorded);
			// the handler asks for the cameras 2 minutes after the incident, and tells of the export 30 s after it
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals(1, videosDone.size());
			String exported = videosDone.get(0).getStringExtra(AppService.GARMIN_EXTRA_VIDEO_FILENAME);
			assertArrayEquals(bytes, Files.readAllBytes(new File(exported).toPath()));

			// AppService's part: uploaded on as in J17
			VehicleEvent event = new VehicleEvent();
			event.serialNumber = "15551234567";
			ServerProperties server = new ServerProperties("127.0.0.1", String.valueOf(company.getPort()));
			assertTrue(new UploadVideoTransaction(server, new VideoFileAndTrip(exported, null, event)).uploadAppendFile());
			assertArrayEquals(bytes, Files.readAllBytes(company.uploadedFile(new File(exported).getName()).toPath()));
		} finally {
			DashCamMiniApiBinder.getInstance(app).doUnbindService();
			DashCamBinder.getInstance(app).doUnbindService();
			company.stop();
		}
	}
}
