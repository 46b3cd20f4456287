package com.calvilor.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.calvilor.pledgepersonal.AppHost;
import com.norvazo.jpos.printer.CPCLPrinter;
import com.norvazo.jpos.printer.ESCPOSPrinter;
import com.norvazo.port.android.BluetoothPort;
import com.norvazo.request.android.RequestHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.io.OutputStream;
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

	Thread requests;

	/** The printer's port open and its requests sent, as CitizenPrinter.print has them. */
	void openPort() throws Exception {
		BluetoothPort.getInstance().connect("00:01:90:C2:A7:10");
		requests = new Thread(new RequestHandler());
		requests.start();
	}

	@After
	public void closePort() throws Exception {
		if (requests != null)
			requests.interrupt();
		BluetoothPort.getInstance().disconnect();
	}

	@Test
	public void aBatteryQueryLeftUnansweredIsSentAgain() throws Exception {
		BluetoothSocket socket = pairPrinter();
		openPort();
		OutputStream reply = shadowOf(socket).getInputStreamFeeder();
		new Thread(() -> { // the printer misses the first query and answers the next: ESC ` with its battery and temperature
			try {
				String queries = "";
				while (queries.length() < 4) {
					Thread.sleep(20);
					queries += received(socket);
				}
				reply.write(queries.endsWith("\u001b`") ? new byte[] {112, 57, 0, 0, 0, 0, 0, 0} : new byte[] {0x30});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		assertEquals(8.0, new CPCLPrinter().voltage(), 0); // raw 112
	}

	@Test
	public void a2DCodesLengthCountsTheBytesOfItsDataInThePrintersCharset() throws Exception {
		BluetoothSocket socket = pairPrinter();
		openPort();
		ESCPOSPrinter printer = new ESCPOSPrinter("UTF-8");
		printer.printQRCode("Привет", 0, 50, 3, 1);
		printer.printPDF417("Привет", 0, 3, 1, 1);
		String data = new String("Привет".getBytes("UTF-8"), "ISO-8859-1"); // 12 bytes: with the 3 before it, 15
		StringBuilder sent = new StringBuilder();
		AppHost.waitFor(() -> sent.append(received(socket)).toString().endsWith("\u001d(k\u0003\u00000Q0\u001ba\u0000"));
		assertTrue(sent.toString().contains("\u001d(k\u000f\u00001P0" + data));
		assertTrue(sent.toString().contains("\u001d(k\u000f\u00000P0" + data));
	}

	@Test
	public void aWordOf24OrMoreCharactersIsPrintedWhole() throws Exception {
		BluetoothSocket socket = pairPrinter();
		new CitizenPrinter(RuntimeEnvironment.getApplication()).print("Ref ABCDEFGHIJKLMNOPQRSTUVWXYZ0123 ok");
		assertEquals("Ref\nABCDEFGHIJKLMNOPQRSTUVWX\nYZ0123 ok\n\n", received(socket));
	}
}
