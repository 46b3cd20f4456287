package com.calvilor.pledgepersonal.accelbeacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccelBeaconServiceTest {

	/**
	 * The advertisement of the accelerometer beacon: one AD structure of length 24 whose data has
	 * 0x42 at byte 2 and the axes' high bytes at 18..20 (1/16 g steps, low nibbles 0).
	 */
	public static byte[] accelBeaconScanRecord(int xHigh, int yHigh, int zHigh) {
		byte[] record = new byte[31];
		record[0] = 24;
		record[1] = (byte) 0xFF; // manufacturer specific data
		record[2 + 2] = 0x42;
		record[2 + 18] = (byte) xHigh;
		record[2 + 19] = (byte) yHigh;
		record[2 + 20] = (byte) zHigh;
		return record;
	}

	List<String> broadcastActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			actions.add(intent.getAction());
		return actions;
	}

	@Test
	public void pedalAndRolloverAreBroadcastAgainstTheCalibration() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (FileWriter file = new FileWriter(AccelBeaconService.getCalibrationFilename(app))) {
			file.write(new Gson().toJson(new AccelerometerValues(0, 0, 1.0))); // lying flat, 1 g on Z
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Robolectric.buildService(AccelBeaconService.class).create().startCommand(0, 1);
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();

		scan.onLeScan(null, -60, accelBeaconScanRecord(0, 0, 0x0E)); // 0.875 g on Z: pedal pressed
		scan.onLeScan(null, -60, accelBeaconScanRecord(0, 0, 0x10)); // back at rest
		scan.onLeScan(null, -60, accelBeaconScanRecord(0, 0x10, 0)); // on its side
		List<String> actions = broadcastActions();
		assertEquals(Arrays.asList(AccelBeaconService.BROADCAST_ACTION_PEDAL_DOWN, AccelBeaconService.BROADCAST_ACTION_PEDAL_UP,
				AccelBeaconService.BROADCAST_ACTION_PEDAL_DOWN, AccelBeaconService.BROADCAST_ACTION_ROLLOVER),
				actions.subList(actions.size() - 4, actions.size()));
	}
}
