package com.calvilor.odb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowElm327Socket.class)
public class OBDDeviceTest {

	/** Pairs an ELM327 named like the adapters OBDDevice looks for. */
	public static void pairElm327(int speedKmh) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice elm327 = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
		shadowOf(elm327).setName("OBDII");
		shadowOf(adapter).setBondedDevices(Collections.singleton(elm327));
		ShadowElm327Socket.speedKmh = speedKmh;
	}

	@Test
	public void theVehicleSpeedReachesTheListenerInMph() throws Exception {
		pairElm327(60);
		final BlockingQueue<Integer> speeds = new LinkedBlockingQueue<Integer>();
		final OBDDevice obd = new OBDDevice(RuntimeEnvironment.getApplication(), new IOBDDeviceListener() {
			public void onDeviceConnected() {}
			public void onDeviceNotFound() {}
			public void onCommunicationException() {}
			public void onNoData() {}
			public void onVehicleSpeed(int speedInMPH, double latitude, double longitude) {
				speeds.add(speedInMPH);
			}
		}, 100);
		obd.connectDevice(); // echo is on at first: the second ATE0, 5 s later, gets OK
		obd.start();
		try {
			assertEquals(Integer.valueOf(37), speeds.poll(5, TimeUnit.SECONDS)); // 60 km/h * 0.621
		} finally {
			obd.stopDevice();
		}
	}
}
