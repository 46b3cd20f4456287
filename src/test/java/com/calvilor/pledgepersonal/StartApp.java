package com.calvilor.pledgepersonal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.calvilor.camera.HardDrivingVideoTest;
import com.calvilor.db.Message;
import com.calvilor.domain.BeaconCalibration;
import com.calvilor.pledgepersonal.beacon.BeaconCalibrationActivity;
import com.calvilor.garmin.minidashcam.DashCamMiniApiBinderTest;
import com.calvilor.httpd.HttpFileUploadServerTest;
import com.calvilor.pledgepersonal.service.AppService;
import com.garmin.android.fleet.driveapp.FleetDriveDashCamService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * The start runner, not a test: opens StartServiceActivity under Robolectric as a user would,
 * agrees to the EULA, starts what the app asked for and saves the main screen to
 * target/main-screen.png. With -Dserver=host:port (the company server) and -Dphone=number (the
 * SIM's number) it then presses Verify and saves target/verified.png. With -Dfixes=file it plays
 * the file's location fixes ("seconds latitude longitude mph" a line) as the device's GPS
 * provider, shows each block screen the app asks for (target/block-screen.png) and, with
 * -Dpress=yes, presses Unlock and Yes on the first one. With -Dmessages=yes it last opens the
 * messages list (target/messages.png). With -Dvideo=hardbrake|dashcam|garmin it last plays the host's
 * part of that video path and prints where the video's bytes arrived. See README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HardDrivingVideoTest.CameraRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		new File(StartServiceActivity.EULA_ACCEPTED).delete();
		String server = System.getProperty("server");
		if (server != null)
			RuntimeEnvironment.getApplication().getSharedPreferences(AppService.PREFS, 0).edit()
					.putString(AppService.PREFS_SERVER_HOST, server.split(":")[0])
					.putString(AppService.PREFS_SERVER_PORT, server.split(":")[1]).commit();
		if (System.getProperty("phone") != null)
			AppHost.setPhoneNumber(System.getProperty("phone"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartServiceActivity.APP_PERMISSIONS);
		String video = System.getProperty("video");
		FleetDriveDashCamService fleetDrive = "garmin".equals(video) ? DashCamMiniApiBinderTest.installFleetDrive() : null;
		if (System.getProperty("beacon") != null)
			bluetoothLeOn();
		StartServiceActivity main = Robolectric.buildActivity(StartServiceActivity.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (Service service : AppHost.startRequestedServices())
			System.out.println("StartApp: running " + service.getClass().getName());
		screenshot(main, "target/main-screen.png");
		if (server != null)
			verify(main);
		if (System.getProperty("fixes") != null)
			drive(System.getProperty("fixes"), "yes".equals(System.getProperty("press")));
		if (System.getProperty("beacon") != null)
			calibrateBeacon(main, System.getProperty("beacon"));
		if ("yes".equals(System.getProperty("messages")))
			showMessages(main);
		if (video != null)
			playVideo(video, fleetDrive);
	}

	/**
	 * The host's part of a video path after Verify: a hard brake while docked (the camera's bytes, the
	 * sensor), the Wi-Fi dash cam's POST to /uploadFile3, or a Garmin mini cam's incident; then waits
	 * for the video's bytes in the server stand-in's uploads (-Duploads, default target/server-uploads).
	 */
	static void playVideo(String video, FleetDriveDashCamService fleetDrive) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		byte[] bytes = new byte[300000];
		new Random().nextBytes(bytes);
		String name;
		if ("hardbrake".equals(video)) {
			HardDrivingVideoTest.installCamera();
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppService.BROADCAST_ACTION_PHONE_DOCKED));
			shadowOf(Looper.getMainLooper()).idle();
			HardDrivingVideoTest.hardBrake();
			bytes = HardDrivingVideoTest.cameraBytes(HardDrivingVideoTest.CameraRecorder.clips.get(0));
			name = new File(HardDrivingVideoTest.CameraRecorder.clips.get(0)).getName();
			System.out.println("StartApp: docked, hard brake while recording " + name);
		} else if ("dashcam".equals(video)) {
			name = "EVT" + System.currentTimeMillis() / 1000 + ".mp4";
			System.out.println("StartApp: the dash cam posted " + name + " to /uploadFile3: " + HttpFileUploadServerTest.postVideo(name, bytes));
			name = System.getProperty("phone") + "_" + name;
		} else {
			name = new File(DashCamMiniApiBinderTest.incident(fleetDrive, bytes)).getName();
			System.out.println("StartApp: mini cam incident, the app was told of the exported video " + name);
		}
		File arrived = new File(System.getProperty("uploads", "target/server-uploads"), name);
		for (long end = System.currentTimeMillis() + 60000; arrived.length() < bytes.length && System.currentTimeMillis() < end; Thread.sleep(200))
			shadowOf(Looper.getMainLooper()).idle();
		boolean same = arrived.isFile() && Arrays.equals(bytes, Files.readAllBytes(arrived.toPath()));
		System.out.println("StartApp: the video's " + bytes.length + " bytes " + (same ? "arrived at " : "did not arrive at ") + arrived.getAbsolutePath());
	}

	static void showMessages(StartServiceActivity main) throws Exception {
		Thread.sleep(3000); // a command poll
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.buttonDisplayMessages).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			System.out.println("StartApp: message at " + ((Message) list.getListAdapter().getItem(i)).getAddress());
		screenshot(list, "target/messages.png");
	}

	static void verify(StartServiceActivity main) throws Exception {
		main.findViewById(R.id.buttonVerify).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			if (System.currentTimeMillis() > end)
				break;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("StartApp: Verify answered: " + (answer == null ? "nothing" : shadowOf(answer).getMessage()));
		screenshot(main, "target/verified.png");
	}

	/**
	 * The host's part of driving: the fixes come from the GPS provider at their times, and the
	 * activities the app starts are opened.
	 */
	static void drive(String fixesFile, boolean pressYes) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long start = System.currentTimeMillis(), startNanos = SystemClock.elapsedRealtimeNanos();
		int seen = 0;
		Thread.sleep(2000);
		for (String line : Files.readAllLines(Paths.get(fixesFile))) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] fix = line.trim().split("\\s+");
			long at = start + (long) (Double.parseDouble(fix[0]) * 1000);
			while (System.currentTimeMillis() < at) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(fix[1]));
			location.setLongitude(Double.parseDouble(fix[2]));
			location.setSpeed((float) (Double.parseDouble(fix[3]) / 2.2369363));
			location.setTime(at);
			location.setElapsedRealtimeNanos(startNanos + (at - start) * 1000000);
			shadowOf(locationManager).simulateLocation(location);
			System.out.println("StartApp: GPS fix " + line.trim());
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent sent : shadowOf(app).getBroadcastIntents().subList(seen, shadowOf(app).getBroadcastIntents().size()))
				if (!AppService.BROADCAST_ACTION_SHOWSPEED.equals(sent.getAction()))
					System.out.println("StartApp: the app sent " + sent.getAction());
			seen = shadowOf(app).getBroadcastIntents().size();
			Intent started;
			while ((started = shadowOf(app).getNextStartedActivity()) != null) {
				if (started.getComponent() == null || !AssociatePledgeActivity.class.getName().equals(started.getComponent().getClassName()))
					continue;
				AssociatePledgeActivity blockScreen = Robolectric.buildActivity(AssociatePledgeActivity.class, started).setup().get();
				System.out.println("StartApp: block screen shown");
				screenshot(blockScreen, "target/block-screen.png");
				if (pressYes) {
					pressYes = false;
					blockScreen.findViewById(R.id.buttonUnlock).performClick();
					blockScreen.findViewById(R.id.buttonYes).performClick();
					System.out.println("StartApp: pressed Unlock and Yes");
				}
			}
		}
	}

	/** The phone's Bluetooth LE on (before AppService starts its parts: AltBeacon ignores a bind without it). */
	static void bluetoothLeOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/**
	 * The host's part of beacon calibration, for a user whose features have useBeacon: presses
	 * Calibrate beacon, then at each step has AltBeacon range the app's beacon at the next of the
	 * given distances (metres, comma-separated) and presses OK, printing each step's text.
	 */
	static void calibrateBeacon(StartServiceActivity main, String metres) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		main.findViewById(R.id.buttonCalibrateBeacon).performClick();
		Intent open;
		do
			open = shadowOf(app).getNextStartedActivity();
		while (!BeaconCalibrationActivity.class.getName().equals(open.getComponent().getClassName()));
		BeaconCalibrationActivity calibration = Robolectric.buildActivity(BeaconCalibrationActivity.class, open).setup().get();
		TextView step = calibration.findViewById(R.id.textViewMessage1), distance = calibration.findViewById(R.id.textViewBeaconDistance);
		for (String m : metres.split(",")) {
			double ranged = Double.parseDouble(m);
			Beacon.setDistanceCalculator((txPower, rssi) -> ranged);
			Beacon beacon = new Beacon.Builder().setId1(app.getString(R.string.calvilor_beacon_uuid)).setId2("1").setId3("1").build();
			BeaconManager manager = BeaconManager.getInstanceForApplication(app);
			for (Region region : manager.getRangedRegions())
				for (RangeNotifier notifier : manager.getRangingNotifiers())
					notifier.didRangeBeaconsInRegion(Collections.singleton(beacon), region);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("StartApp: step " + calibration.currentStep + ": " + step.getText() + " " + distance.getText() + "; OK");
			int current = calibration.currentStep;
			calibration.findViewById(R.id.buttonOK).performClick();
			while (calibration.currentStep == current) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
		}
		System.out.println("StartApp: step " + calibration.currentStep + ": " + step.getText() + "; OK");
		calibration.findViewById(R.id.buttonOK).performClick();
		System.out.println("StartApp: driver's seat within " + BeaconCalibration.createFromFile().getDriversSeatDistance() + " m of the beacon");
	}

	static void screenshot(Activity activity, String path) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("StartApp: saved " + new File(path).getAbsolutePath());
	}
}
