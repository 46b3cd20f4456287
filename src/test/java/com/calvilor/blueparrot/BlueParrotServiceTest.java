package com.calvilor.blueparrot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.blueparrott.blueparrottsdk.BPHeadset;
import com.blueparrott.blueparrottsdk.BPSdk;
import com.calvilor.pledgepersonal.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlueParrotServiceTest {

	static AppService.BlueParrotHeadsetStatus lastStatus() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(AppService.BROADCAST_ACTION_BLUE_PARROT_STATUS_CHANGE, last.getAction());
		return AppService.BlueParrotHeadsetStatus.values()[last.getIntExtra(AppService.BROADCAST_EXTRA_BLUE_PARROT_STATUS, -1)];
	}

	/** Bluetooth reports the headset's link as connected or disconnected. */
	static void headsetLink(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theHeadsetStatusIsBroadcast() {
		Application app = RuntimeEnvironment.getApplication();
		BPHeadset headset = BPSdk.getBPHeadset(app); // one per process: start disconnected
		if (headset.connected())
			headset.disconnect();
		Robolectric.buildService(BlueParrotService.class).create().startCommand(0, 1);

		headsetLink(BluetoothAdapter.STATE_CONNECTED);
		assertEquals(AppService.BlueParrotHeadsetStatus.CONNECTED, lastStatus());
		headset.proximity(1);
		assertEquals(AppService.BlueParrotHeadsetStatus.HEADSET_ON, lastStatus());
		headset.proximity(0);
		assertEquals(AppService.BlueParrotHeadsetStatus.HEADSET_OFF, lastStatus());
		headsetLink(BluetoothAdapter.STATE_DISCONNECTED);
		assertEquals(AppService.BlueParrotHeadsetStatus.DISCONNECTED, lastStatus());
	}
}
