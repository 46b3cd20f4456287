package com.calvilor.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CitizenPrinterTest {

	/**
	 * Pairs a "Mobile Printer" and returns the RFCOMM socket that Robolectric hands to whoever
	 * connects to it (one per test); its output is what the printer receives.
	 */
	public static BluetoothSocket pairPrinter() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:01:90:C2:A7:10");
		shadowOf(printer).setName("Mobile Printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		return printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** The bytes the printer has received so far, as text. */
	public static String received(BluetoothSocket socket) throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes, "ISO-8859-1");
	}

	@Test
	public void aWordOf24OrMoreCharactersIsPrintedWhole() throws Exception {
		BluetoothSocket socket = pairPrinter();
		new CitizenPrinter(RuntimeEnvironment.getApplication()).print("Ref ABCDEFGHIJKLMNOPQRSTUVWXYZ0123 ok");
		assertEquals("Ref\nABCDEFGHIJKLMNOPQRSTUVWX\nYZ0123 ok\n\n", received(socket));
	}
}
