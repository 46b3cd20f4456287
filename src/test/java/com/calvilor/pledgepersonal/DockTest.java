package com.calvilor.pledgepersonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.calvilor.pledgepersonal.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * J20 NFC dock and J21 Geotab USB: the screens Android opens for the dock's tag and the Geotab
 * USB device tell AppService by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class DockTest {

	static String lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void theDocksTagSendsDockedAndItsLossUndocked() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)).setup().get();
		assertEquals(AppService.BROADCAST_ACTION_PHONE_DOCKED, lastBroadcast());
		assertTrue(nfc.isFinishing());

		nfc.onNfcDetached(); // what its polling loop calls when the tag stops answering
		assertEquals(AppService.BROADCAST_ACTION_PHONE_UNDOCKED, lastBroadcast());
	}

	@Test
	public void theGeotabUsbScreenSendsConnected() {
		Robolectric.buildActivity(USBActivity.class).setup();
		assertEquals(AppService.BROADCAST_ACTION_GEOTAB_USB_CONNECTED, lastBroadcast());
	}
}
