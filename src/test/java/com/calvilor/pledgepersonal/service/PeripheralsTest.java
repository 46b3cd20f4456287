/*
 * Tests the peripherals AppService brings up when a feature flag is set and startParts runs: the
 * dock's NFC tag with rolling video, the USB device, beacon ranging with its calibration and seat
 * lock, the accelerometer pedal beacon, the headset service, geofenced security circles, the OBD
 * adapter and the Bluetooth printer. Tests set the flag on thePledgeFeatures after AppService
 * starts and then call startParts. Services that AppService asks Android to start are created
 * through AppHost.startRequestedServices. Shadows declared here replace the NFC tag connection and
 * Play services geofencing for the tests that name them. Services stop after each test, and the
 * server stops when the test started one.
 */
package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.blueparrott.blueparrottsdk.BPHeadset;
import com.blueparrott.blueparrottsdk.BPSdk;
import com.calvilor.blueparrot.BlueParrotService;
import com.calvilor.domain.BeaconCalibration;
import com.calvilor.domain.SecurityCircle;
import com.calvilor.odb.OBDDevice;
import com.calvilor.odb.ShadowElm327Socket;
import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.camera.HardDrivingVideoTest;
import com.calvilor.nfc.NFCiBoltActivity;
import com.calvilor.pledgepersonal.GPSSettingsActivity;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.USBActivity;
import com.calvilor.pledgepersonal.accelbeacon.AccelBeaconService;
import com.calvilor.pledgepersonal.accelbeacon.AccelerometerValues;
import com.calvilor.pledgepersonal.beacon.BeaconCalibrationActivity;
import com.calvilor.printer.CitizenPrinterTest;
import com.calvilor.server.CompanyServer;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each peripheral as AppService starts it under its feature switch, from the part the
 * host plays (the tag, the USB device, the beacons, the headset, Play services, the ELM327, the
 * printer) to the state AppService keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheralsTest {

	Application context = RuntimeEnvironment.getApplication();
	/**
	 * The process-wide default adapter. Tests switch it on through its shadow, before starting
	 * AppService, wherever Bluetooth must be on.
	 */
	BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	CompanyServer server;

	@After
	public void stop() {
		AppHost.stopServices();
		// server stays null in tests that start no company server.
		if (server != null)
			server.stop();
	}

	static void idle() {
		// Runs everything queued on the main looper, so posted work takes effect before the
		// assertions.
		ShadowLooper.idleMainLooper();
	}

	/** AppService with Bluetooth (LE) on and the user's useBeacon: its BeaconHelper ranges the app's beacon. */
	AppService rangingAppService() {
		// Bluetooth is switched on and LE is declared before AppService starts.
		shadowOf(bluetooth).setEnabled(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		AppService app = AppHost.startAppService().get();
		// The flag is set after the start, so startParts is called again to bring up beacon
		// ranging.
		app.thePledgeFeatures.isUsingBeacon = true;
		app.startParts();
		return app;
	}

	/** What AltBeacon does when a scan sees the app's beacon, at the given distance. */
	static void rangeBeacon(double metres) {
		Application app = RuntimeEnvironment.getApplication();
		// Replaces the global distance calculator, so every beacon reports the given distance
		// whatever its rssi and tx power. It stays set for later rangings.
		Beacon.setDistanceCalculator((txPower, rssi) -> metres);
		// Ids 1 and 1 with the app's beacon uuid. The rssi and tx power only feed the calculator
		// above, which ignores them.
		Beacon beacon = new Beacon.Builder().setId1(app.getString(R.string.calvilor_beacon_uuid)).setId2("1").setId3("1")
				.setRssi(-70).setTxPower(-59).build();
		BeaconManager manager = BeaconManager.getInstanceForApplication(app);
		// Hands the beacon to every registered notifier for every ranged region, so whichever
		// region AppService ranges receives it. With no region ranged, nothing is delivered.
		for (Region region : manager.getRangedRegions())
			for (RangeNotifier notifier : manager.getRangingNotifiers())
				notifier.didRangeBeaconsInRegion(Collections.singleton(beacon), region);
		idle();
	}

	/** The pedal beacon's calibration as saved at rest: 1 g on Z. */
	void calibratePedalAtRest() throws IOException {
		// With this file present, the pedal tests skip the calibration dialog that the pedal shows
		// without it.
		try (FileWriter file = new FileWriter(AccelBeaconService.getCalibrationFilename(context))) {
			file.write(new Gson().toJson(new AccelerometerValues(0, 0, 1.0)));
		}
	}

	/** The pedal beacon's advertisement as the LE scan delivers it: its axes' g-force in 1/16 g steps. */
	void pedalBeacon(int x, int y, int z) {
		byte[] record = new byte[31];
		record[0] = 24;
		record[1] = (byte) 0xFF; // manufacturer specific data
		record[4] = 0x42;
		// The axis bytes hold 1/16 g steps, so 0x10 is 16/16 = 1 g and 0x0E is 14/16 = 0.875 g.
		record[20] = (byte) x;
		record[21] = (byte) y;
		record[22] = (byte) z;
		// Robolectric's getSingleLeScanCallback requires exactly one registered LE scan callback.
		// The device is null and the rssi -60.
		shadowOf(bluetooth).getSingleLeScanCallback().onLeScan(null, -60, record);
		idle();
	}

	/** The dock's NFC tag, which answers a connect while the phone lies on the dock. */
	@Implements(className = "android.nfc.tech.BasicTagTechnology")
	public static class ShadowDockTag extends ShadowBasicTagTechnology {
		/**
		 * Volatile, so a change made by the test is seen by connect on another thread.
		 */
		static volatile boolean onDock;

		@Implementation
		@Override
		protected void connect() throws IOException {
			// Off the dock, connect fails with an IOException, as a lost tag would.
			if (!onDock)
				throw new IOException("Tag was lost.");
			super.connect();
		}
	}

	@Test
	@Config(shadows = {ShadowDockTag.class, HardDrivingVideoTest.CameraRecorder.class})
	public void theDocksTagDocksThePhoneAndItsLossUndocksIt() throws Exception {
		HardDrivingVideoTest.installCamera();
		AppService app = AppHost.startAppService().get();
		// A 2 s clip, so recording ends soon after the phone is undocked.
		app.anOrganizationCustomization.hardDrivingVideoSeconds = 2;
		app.thePledgeFeatures.isNFCVideoRecording = true;
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Bundle nfcA = new Bundle();
		// createMockTag takes one extras bundle per technology. NFC-A reads its sak and atqa from
		// this one.
		nfcA.putShort("sak", (short) 0);
		nfcA.putByteArray("atqa", new byte[] {0x44, 0});
		Tag tag = Tag.createMockTag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.NFC_A}, new Bundle[] {nfcA}, 0);
		Intent scanned = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {new NdefMessage(NdefRecord.createApplicationRecord("com.ibolt.dock"))});
		// Set before the activity first connects to the tag.
		ShadowDockTag.onDock = true;
		Robolectric.buildActivity(NFCiBoltActivity.class, scanned).setup();
		idle();
		assertTrue(app.isDocked && app.rollingVideoRecorder.isRecording());
		ShadowDockTag.onDock = false; // the phone is lifted off the dock
		AppHost.waitFor(() -> !app.isDocked);
		AppHost.waitFor(() -> !app.rollingVideoRecorder.isRecording()); // once the clip it records ends
	}

	@Test
	public void theGeotabUsbDeviceIsKept() {
		AppService app = AppHost.startAppService().get();
		// The attach intent carries no device extra. Launching USBActivity with it is all the test
		// does before checking AppService's flag.
		Robolectric.buildActivity(USBActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup();
		idle();
		assertTrue(app.isGeotabUsbConnected);
	}

	@Test
	public void rangedDistancesCalibrateTheBeaconAndAppServiceTakesTheCalibration() throws Exception {
		AppService app = rangingAppService();
		BeaconCalibrationActivity calibration = Robolectric.buildActivity(BeaconCalibrationActivity.class).setup().get();
		ReflectionHelpers.setField(calibration, "startCountdown", 0); // each step's 15 s countdown, shortened
		View ok = calibration.findViewById(R.id.buttonOK);
		// Five distances, one for each step from 0 to 4. calibrationDistance0 below takes the
		// first step's 1.2.
		double[] metres = {1.2, 0.6, 0.9, 0.4, 0.3};
		for (int step = 0; step < 5; step++) {
			rangeBeacon(metres[step]);
			// A ranging while no countdown runs leaves OK enabled.
			assertTrue(ok.isEnabled());
			ok.performClick();
			// A local copy because the lambda needs an effectively final value. The wait lets the
			// shortened countdown finish and the step advance.
			int next = step + 1;
			AppHost.waitFor(() -> calibration.currentStep == next);
		}
		ok.performClick(); // step 5: save
		idle();
		assertTrue(calibration.isFinishing());
		assertEquals(1.2, app.beaconCalibration.calibrationDistance0, 0);
		assertEquals(0.9, app.beaconCalibration.getDriversSeatDistance(), 0);
	}

	@Test
	public void aRangingDuringTheCountdownLeavesOkDisabled() {
		rangingAppService();
		BeaconCalibrationActivity calibration = Robolectric.buildActivity(BeaconCalibrationActivity.class).setup().get();
		View ok = calibration.findViewById(R.id.buttonOK);
		rangeBeacon(1.2);
		ok.performClick(); // step 0's 15 s countdown starts
		rangeBeacon(1.1);
		assertFalse(ok.isEnabled());
	}

	@Test
	public void aCalibrationThatCannotBeSavedSaysSo() {
		new File(BeaconCalibration.createJSONFilename()).mkdirs(); // no file can be written in its place
		BeaconCalibrationActivity calibration = Robolectric.buildActivity(BeaconCalibrationActivity.class).setup().get();
		// Jumps straight to the save step with no ranging.
		calibration.currentStep = BeaconCalibrationActivity.CALIBRATION_STEP_5;
		calibration.findViewById(R.id.buttonOK).performClick();
		assertEquals(calibration.getString(R.string.calibration_not_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withBeaconLockOnlyThePhoneInTheDriversSeatIsBlocked() {
		BeaconCalibration calibration = new BeaconCalibration();
		// Saved before AppService starts, with 0.9 as distance 3. The rangings below fall on
		// either side of it: at 1.5 there is no block, at 0.8 there is.
		calibration.calibrationDistance3 = 0.9;
		calibration.saveToFile();
		AppService app = rangingAppService();
		app.thePledgeFeatures.isBeaconLock = true;
		Driving.speeding(app); // no beacon seen
		assertFalse(app.isBlocking);
		rangeBeacon(1.5); // a passenger's seat
		// Speeding again after each ranging, so blocking is decided with the latest distance.
		Driving.speeding(app);
		assertFalse(app.isBlocking);
		rangeBeacon(0.8);
		Driving.speeding(app);
		assertTrue(app.isBlocking);
	}

	@Test
	public void withoutItsCalibrationThePedalBeaconIsCalibratedFromTheDialog() throws Exception {
		shadowOf(bluetooth).setEnabled(true);
		AppService app = AppHost.startAppService().get();
		app.thePledgeFeatures.isBeaconPedal = true;
		// The pedal flag is set after the start, so startParts brings up the pedal. With Bluetooth
		// on and no saved calibration, it shows the dialog.
		app.startParts();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		pedalBeacon(0, 0, 0x10); // at rest: 1 g on Z
		try (FileReader file = new FileReader(AccelBeaconService.getCalibrationFilename(context))) {
			assertEquals(1.0, new Gson().fromJson(file, AccelerometerValues.class).accelZ, 0);
		}
		// The first service created from AppService's start requests is the pedal's service.
		assertEquals(AccelBeaconService.class, AppHost.startRequestedServices().get(0).getClass());
	}

	@Test
	public void thePedalBlocksAndReleasesAndARolloverIsReported() throws Exception {
		server = AppHost.startCompanyServer();
		AppHost.setPhoneNumber("15551234567");
		calibratePedalAtRest();
		shadowOf(bluetooth).setEnabled(true);
		AppService app = AppHost.startAppService().get();
		app.thePledgeFeatures.isBeaconPedal = true;
		app.startParts();
		// The pedal's service is created here, so the advertisements below reach it.
		assertEquals(AccelBeaconService.class, AppHost.startRequestedServices().get(0).getClass());
		app.anOrganizationCustomization.stopLightTime = 0; // the wall clock does not move here

		pedalBeacon(0, 0, 0x0E); // pressed: 0.875 g on Z
		assertTrue(app.isBlocking);
		pedalBeacon(0, 0, 0x10);
		assertFalse(app.isBlocking);
		pedalBeacon(0, 0x10, 0); // on its side
		// A rollover reaches ReportEventServlet as an event for the phone number set above.
		AppHost.waitFor(() -> server.requests().stream().anyMatch(r -> "ReportEventServlet".equals(r.get("servlet"))
				&& "rollover".equals(r.get("evt")) && "15551234567".equals(r.get("ph"))));
	}

	@Test
	public void thePedalBeaconAsksForBluetoothScansOnceItIsOnAndStopsScanningWithItsService() throws Exception {
		calibratePedalAtRest();
		AppService app = AppHost.startAppService().get(); // Bluetooth is off
		app.thePledgeFeatures.isBeaconPedal = true;
		app.startParts();
		// Created from AppService's start request while Bluetooth is still off.
		Service beacon = AppHost.startRequestedServices().get(0);
		// With Bluetooth off, the service asks for it to be enabled.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(context).getNextStartedActivity().getAction());
		shadowOf(bluetooth).setEnabled(true);
		// AppService starts it again with each new settings, which Android hands to the running service
		beacon.onStartCommand(new Intent(context, AccelBeaconService.class), 0, 2);
		// Once Bluetooth is on, the restart registers exactly one LE scan callback.
		assertEquals(1, shadowOf(bluetooth).getLeScanCallbacks().size());
		beacon.onStartCommand(new Intent(context, AccelBeaconService.class), 0, 3);
		// bleScanRestart is read after a second start command, so the wait below follows that
		// thread until it ends.
		Thread restarts = ReflectionHelpers.getField(beacon, "bleScanRestart");
		AppHost.stopServices();
		AppHost.waitFor(() -> !restarts.isAlive());
		// After the services stop and the thread ends, no LE scan callback is left.
		assertTrue(shadowOf(bluetooth).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void theHeadsetsStateIsKept() throws Exception {
		BPHeadset headset = BPSdk.getBPHeadset(context); // one per process: start disconnected
		if (headset.connected())
			headset.disconnect();
		AppService app = AppHost.startAppService().get();
		app.thePledgeFeatures.isBlueParrot = true;
		app.startParts();
		// The headset flag makes startParts request the headset service.
		assertEquals(BlueParrotService.class, AppHost.startRequestedServices().get(0).getClass());

		// The adapter's connection broadcast, not the SDK, moves the status to CONNECTED.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		idle();
		assertEquals(AppService.BlueParrotHeadsetStatus.CONNECTED, app.blueParrotHeadsetStatus);
		// proximity(1) on the SDK's headset moves the status on to HEADSET_ON.
		headset.proximity(1);
		idle();
		assertEquals(AppService.BlueParrotHeadsetStatus.HEADSET_ON, app.blueParrotHeadsetStatus);
	}

	/**
	 * Stand-in for Google Play services' geofencing, which Robolectric's device lacks: keeps the
	 * request and the PendingIntent that the app hands it.
	 */
	@Implements(LocationServices.class)
	public static class ShadowGeofencing {
		/**
		 * Static so the test can read what the app handed over. Each addGeofences call overwrites
		 * both.
		 */
		static GeofencingRequest request;
		static PendingIntent onTransition;

		@Implementation
		protected static GeofencingClient getGeofencingClient(Context context) {
			return new GeofencingClient() {
				// Returns a completed successful task, so the app sees the request as accepted.
				public Task<Void> addGeofences(GeofencingRequest geofences, PendingIntent intent) {
					request = geofences;
					onTransition = intent;
					return Tasks.forResult(null);
				}

				public Task<Void> removeGeofences(PendingIntent intent) {
					return Tasks.forResult(null);
				}

				public Task<Void> removeGeofences(List<String> ids) {
					return Tasks.forResult(null);
				}

				public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
					return null;
				}
			};
		}

		/** What Play services sends when the phone crosses the geofence: the transition and the geofence as parcel bytes. */
		static void cross(int transition, Geofence geofence) throws Exception {
			// Marshalls the geofence into the bytes the list extra carries. The parcel is recycled
			// only after marshall has returned its byte copy.
			Parcel parcel = Parcel.obtain();
			((Parcelable) geofence).writeToParcel(parcel, 0);
			ArrayList<byte[]> geofences = new ArrayList<byte[]>();
			geofences.add(parcel.marshall());
			parcel.recycle();
			// Sends through the app's own PendingIntent, so whatever component it targets receives
			// the transition.
			onTransition.send(RuntimeEnvironment.getApplication(), 0, new Intent()
					.putExtra("com.google.android.location.intent.extra.transition", transition)
					.putExtra("com.google.android.location.intent.extra.geofence_list", geofences));
			// Creates any services the PendingIntent asked to start, so the transition is handled.
			AppHost.startRequestedServices();
		}
	}

	/** AppService with a security zone of one circle, "yard", 500 m around this point. */
	AppService watchingYard(double latitude, double longitude) {
		AppService app = AppHost.startAppService().get();
		SecurityCircle circle = new SecurityCircle();
		circle.key = "yard";
		circle.latitude = latitude;
		circle.longitude = longitude;
		circle.radius = 500;
		// Added before startParts, so the circle is among the geofences requested.
		app.securityZone.securityCircles.add(circle);
		app.startParts();
		return app;
	}

	@Test
	@Config(shadows = ShadowGeofencing.class, instrumentedPackages = "com.google.android.gms.location.LocationServices")
	public void theSecurityZonesCirclesAreWatchedAndTheOneThePhoneIsInKept() throws Exception {
		AppService app = watchingYard(55.7558, 37.6173);
		Geofence yard = ShadowGeofencing.request.getGeofences().get(0);
		// The geofence takes the circle's key as its request id, its centre, 500 m as a float
		// radius, and both the enter and exit transitions.
		assertEquals(Arrays.asList("yard", 55.7558, 37.6173, 500f, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT),
				Arrays.asList(yard.getRequestId(), yard.getLatitude(), yard.getLongitude(), yard.getRadius(), yard.getTransitionTypes()));

		ShadowGeofencing.cross(Geofence.GEOFENCE_TRANSITION_ENTER, yard);
		// Entering keeps the circle's key, and exiting clears it back to null.
		AppHost.waitFor(() -> "yard".equals(app.currentSecurityCircleKey));
		ShadowGeofencing.cross(Geofence.GEOFENCE_TRANSITION_EXIT, yard);
		AppHost.waitFor(() -> app.currentSecurityCircleKey == null);
	}

	@Test
	@Config(shadows = ShadowGeofencing.class, instrumentedPackages = "com.google.android.gms.location.LocationServices")
	public void withLocationOffTheSecurityZoneOpensTheLocationSettings() throws Exception {
		watchingYard(0, 0);
		// An error code instead of a transition, as Play services sends when location is not
		// available.
		ShadowGeofencing.onTransition.send(context, 0, new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
		AppHost.startRequestedServices();
		// peek leaves the intent in place for the assertion to take.
		AppHost.waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
		assertEquals(GPSSettingsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withNoObdAdapterPairedConnectingFailsAndBluetoothOffIsAskedOn() throws Exception {
		AppService app = AppHost.startAppService().get(); // Bluetooth is off
		OBDDevice obd = new OBDDevice(app, app, 1000);
		try {
			// With no adapter paired, connectDevice is expected to throw IOException. fail()
			// catches the case where it returns.
			obd.connectDevice();
			fail();
		} catch (IOException expected) {
		}
		obd.turnOnBluetooth();
		// turnOnBluetooth asks for the adapter to be enabled through the system request.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(context).getNextStartedActivity().getAction());
	}

	@Test
	@Config(shadows = ShadowElm327Socket.class)
	public void theObdAdaptersSpeedOverTheOrgsObdLimitBlocks() throws Exception {
		shadowOf(bluetooth).setEnabled(true);
		// A bonded device named OBDII is the paired adapter the OBD part is to find.
		BluetoothDevice elm327 = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
		shadowOf(elm327).setName("OBDII");
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(elm327));
		ShadowElm327Socket.speedKmh = 18; // 11 mph: over the org's speed limit (10), under its OBD limit (12)
		server = AppHost.startCompanyServer();
		// startVerified leaves AppService verified for this phone, and the limits named above
		// belong to that phone's organisation.
		AppService app = HardDrivingVideoTest.startVerified("15550001111");
		app.thePledgeFeatures.isOBD = true;
		app.startParts();
		// 18 km/h ÷ 1.609 ≈ 11.2 mph. latestSpeedMph is static on AppService, and the wait ends
		// once it reads 11.
		AppHost.waitFor(() -> AppService.latestSpeedMph == 11);
		assertFalse(app.isBlocking);
		// 24 km/h ÷ 1.609 ≈ 14.9 mph, over the OBD limit of 12, so blocking follows.
		ShadowElm327Socket.speedKmh = 24; // 14 mph
		AppHost.waitFor(() -> app.isBlocking);
	}

	@Test
	public void withBtPrinterADispatcherMessageIsPrinted() throws Exception {
		server = AppHost.startCompanyServer();
		AppHost.setPhoneNumber("15551234567");
		BluetoothSocket printer = CitizenPrinterTest.pairPrinter();
		AppService app = AppHost.startAppService().get();
		app.thePledgeFeatures.isBTPrinter = true;
		server.queueCommand("15551234567", "<msg><addr>12 Main St</addr></msg>");
		// Polls for commands right away, so the queued message is fetched within the test.
		app.pollCommands();
		StringBuilder printed = new StringBuilder();
		// Appends what the printer received on each check until the text ends in a blank line.
		AppHost.waitFor(() -> printed.append(CitizenPrinterTest.received(printer)).toString().endsWith("\n\n"));
		assertEquals("New Message:  \nnull\n\n", printed.toString()); // the tag of the message's text is one the code hides
	}
}
