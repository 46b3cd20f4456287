// Stand-in for an ELM327 OBD-II adapter at the far end of a Bluetooth SPP (RFCOMM) link: a Robolectric
// shadow of BluetoothSocket (@Config(shadows = ShadowElm327Socket.class)) whose streams are the adapter's
// serial line. It reads commands up to CR, ignoring other control characters, spaces and letter case,
// echoes them while echo is on (the adapter's power-on default), and answers each like an ELM327 with
// the '>' prompt after: ATE0 -> OK (echo off), 010D -> "41 0D xx" (the vehicle speed in km/h, hex),
// anything else -> "?".
package com.calvilor.odb;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(BluetoothSocket.class)
public class ShadowElm327Socket extends ShadowBluetoothSocket {

	/** The vehicle speed the adapter reads from the car, km/h (0..255). */
	public static volatile int speedKmh;

	private final StringBuilder command = new StringBuilder();
	private final LinkedBlockingQueue<Integer> toPhone = new LinkedBlockingQueue<Integer>();
	private boolean echo = true;

	private final InputStream in = new InputStream() {
		@Override
		public int read() throws InterruptedIOException {
			try {
				return toPhone.take();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	};

	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) {
			received((char) (b & 0xff));
		}
	};

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return in;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return out;
	}

	private synchronized void received(char c) {
		if (c == '\r') {
			String typed = command.toString();
			command.setLength(0);
			if (echo)
				send(typed + "\r");
			send(answer(typed.replace(" ", "").toUpperCase()) + "\r\r>");
		} else if (c >= ' ') {
			command.append(c);
		}
	}

	private String answer(String cmd) {
		if (cmd.equals("ATE0")) {
			echo = false;
			return "OK";
		}
		if (cmd.equals("010D"))
			return String.format("41 0D %02X", speedKmh & 0xff);
		return "?";
	}

	private void send(String s) {
		for (char c : s.toCharArray())
			toPhone.add((int) c);
	}
}
