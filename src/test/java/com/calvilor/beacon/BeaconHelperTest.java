package com.calvilor.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import com.calvilor.pledgepersonal.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.DistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconHelperTest {

	/** A phone with Bluetooth LE on; without the feature AltBeacon ignores bind and ranging. */
	public static void bluetoothLeOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/**
	 * What AltBeacon does when a scan sees the app's beacon: each ranging notifier gets it with its
	 * ranged region. The distance comes from the library's distance calculator, here one that
	 * says the given metres.
	 */
	public static void rangeBeacon(final double metres) {
		Application app = RuntimeEnvironment.getApplication();
		Beacon.setDistanceCalculator(new DistanceCalculator() {
			public double calculateDistance(int txPower, double rssi) {
				return metres;
			}
		});
		Beacon beacon = new Beacon.Builder().setId1(app.getString(R.string.calvilor_beacon_uuid)).setId2("1").setId3("1")
				.setRssi(-70).setTxPower(-59).build();
		BeaconManager manager = BeaconManager.getInstanceForApplication(app);
		for (Region region : manager.getRangedRegions())
			for (RangeNotifier notifier : manager.getRangingNotifiers())
				notifier.didRangeBeaconsInRegion(Collections.singleton(beacon), region);
	}

	@Test
	public void rangingReachesTheNotifierWithTheDistance() {
		final Application app = RuntimeEnvironment.getApplication();
		bluetoothLeOn();
		final boolean[] connected = {false};
		BeaconConsumer consumer = new BeaconConsumer() {
			public void onBeaconServiceConnect() { connected[0] = true; }
			public Context getApplicationContext() { return app; }
			public void unbindService(ServiceConnection connection) { app.unbindService(connection); }
			public boolean bindService(Intent intent, ServiceConnection connection, int flags) { return app.bindService(intent, connection, flags); }
		};
		final List<Double> distances = new ArrayList<Double>();
		BeaconHelper helper = new BeaconHelper(app, consumer, null, null, new RangeNotifier() {
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				for (Beacon beacon : beacons)
					distances.add(beacon.getDistance());
			}
		});
		helper.initialize();
		assertEquals(true, connected[0]);
		helper.startRanging();

		rangeBeacon(1.25);
		assertEquals(Collections.singletonList(1.25), distances);
	}
}
