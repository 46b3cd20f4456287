/*
 * Reads vehicle speed from a paired Bluetooth OBD adapter over an RFCOMM serial socket. The
 * constructor picks the first bonded device whose name starts with OBD or iOBD. connectDevice
 * opens the socket and repeats ate0 until the adapter answers OK, then the thread loop sends 010D
 * every sleepTime milliseconds. Each command goes through runCommand: it writes the command plus
 * CRLF, collects bytes up to the '>' prompt in buff, keeps the first line without spaces and maps
 * it to a short code or the data byte. Polling results reach the caller only through
 * IOBDDeviceListener callbacks made on this thread.
 */
package com.calvilor.odb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.norvazo.port.android.BluetoothPort;
import com.calvilor.domain.DumpLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Call connectDevice, then start the thread to poll speed. stopDevice ends the loop, and only then
 * are the streams and socket closed; a connectDevice that fails closes its socket itself.
 */
public class OBDDevice extends Thread {

	/**
	 * Standard Serial Port Profile UUID, used to open the adapter's RFCOMM serial channel.
	 */
	final static UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Approximate km/h to mph factor; the int cast truncates, so 100 km/h gives (int) 62.1 = 62.
	 */
	static final double KMH_TO_MPH_CONVERSION_RATIO = 0.621;
	/**
	 * ate0 turns command echo off; 010D is OBD-II mode 01, PID 0D, the vehicle speed request.
	 */
	static final String AT_ECHO_OFF_COMMAND = "ate0", OBD_DEVICE_NAME="OBD", IOBD_DEVICE_NAME="iOBD", VEHICLE_SPEED_COMMAND="010D";
	
	
	IOBDDeviceListener deviceListener=null;
	String deviceAddress = null;
	Context aContext = null;

	private BluetoothAdapter mBluetoothAdapter = null;

	private BluetoothPort bluetoothPort = null;
	private BluetoothDevice bluetoothDevice = null;
	protected BluetoothSocket sock = null;
	protected InputStream in = null;
	protected OutputStream out = null;
	/**
	 * Set by stopDevice and checked at the top of both the ate0 loop and the polling loop, so
	 * stopping takes effect only after the current command and sleep.
	 */
	public boolean stop = false;
	protected ArrayList<Byte> buff = null;
	private int sleepTime = 500;

	private String toastMessage = null;

	String deviceName;
	// --------------------------------------------------------------------------------------------------
	public OBDDevice(Context cntxt,	IOBDDeviceListener deviceListener, int refreshRate) {
		aContext = cntxt;
		this.deviceListener = deviceListener;
		sleepTime = refreshRate;
		deviceName =OBD_DEVICE_NAME;
		buff = new ArrayList<Byte>();

		log("Try to get OBD paried device address");
		// If no bonded device matches, deviceAddress stays null and connectDevice fails with an
		// IOException.
		ArrayList<String> addresses = getAddressOfPairedODBDevices();
		if (addresses.size() > 0) {
			deviceAddress = addresses.get(0);
		}

		if (deviceAddress != null) {
			log("device address=" + deviceAddress);
		} else {
			log("No paired OBD device found");
		}
	}

	// --------------------------------------------------------------------------------------------------
	public void connectDevice() throws IOException,InterruptedException {
		log("Attempt to open the device and socket");
		try {
			if (deviceAddress == null)
				throw new IOException("No paired OBD device found");
			sock = this.getBluetoothOBDDevice().createInsecureRfcommSocketToServiceRecord(MY_UUID);
			log("socket created");
			// Connect to the service provider
			sock.connect();

			/* Pull in the streams */
			this.in = sock.getInputStream();
			this.out = sock.getOutputStream();
			log("OBD is Connected");
			while (this.stop == false) {
				// Any reply other than OK waits 5 s and resends ate0, until the adapter accepts it
				// or stop is set.
				String result = runCommand(AT_ECHO_OFF_COMMAND).replace(" ", "");
				if (result != null && result.contains("OK")) { // Did device accept the command?
					break;
				}
				Thread.sleep(5000);
			}
		} catch (IOException ioe) {
			log("Exception connecting: " + ioe.getMessage());
			if (sock != null)
				sock.close();
			throw ioe;
		} catch (InterruptedException ie) {
		}
		// Also reached when stop ends the loop or the sleep is interrupted, so onDeviceConnected
		// runs in those cases too.
		deviceListener.onDeviceConnected();
	}

	// -----------------------------------------------------------------------------------
	@Override
	public void run() {
		int speed = 0 ;
		while (this.stop == false) {
			try {
				// A reply such as 410D3C becomes 3C; 0x3C is 60 km/h, giving (int)(60 * 0.621) =
				// 37 mph. A 00 result reports speed 0.
				String result = runCommand(VEHICLE_SPEED_COMMAND).replace(" ", "");
				if(result==null){
					deviceListener.onDeviceNotFound();
				} else if(result.equalsIgnoreCase("NODATA")){
					deviceListener.onNoData();
				} else {
					try {
						if(result.equalsIgnoreCase("FF")){
							// no speed available
						}else{
							// hex value in km/h, converted to mph
							speed = (int) (Integer.parseInt(result, 16) * KMH_TO_MPH_CONVERSION_RATIO);
							// Latitude and longitude are passed as 0; this class has no position
							// source.
							deviceListener.onVehicleSpeed(speed,0,0);
						}
					} catch (Exception ne) {
					}
				}
			} catch (IOException ioe) {
				// An I/O error reports the device as lost but does not end the loop; the next pass
				// retries after the sleep.
				log("Error in runcommand: " + ioe.getMessage());
				deviceListener.onDeviceNotFound();
			}catch (Exception e) {
				log(e.getClass().getName()+ " in runcommand: " + e.getMessage());
			} 

			// wait before polling again
			try {
				Thread.sleep(this.sleepTime);
			} catch (InterruptedException e) {
			}
		}

		// Teardown runs only after stop ends the loop, closing input, output and then socket; each
		// field is nulled only if its close succeeded.
		if (this.in != null) {
			try {
				this.in.close();
				log("Close BT inStream");
				this.in = null;
			} catch (IOException ie) {
				log("Close Exception: " + ie.getMessage());
			}
		}

		if (this.out != null) {
			try {
				this.out.close();
				log("Close BT outStream");
				this.out = null;
			} catch (IOException ie) {
				log("Close Exception: " + ie.getMessage());
			}
		}

		if (this.sock != null) {
			try {
				this.sock.close();
				log("Close BT Socket");
				this.sock = null;
			} catch (IOException ie) {
				log("Close Exception: " + ie.getMessage());
			}
		}
	}

	// --------------------------------------------------------------------------------------------------
	public void stopDevice() {
		stop = true;
	}

	// --------------------------------------------------------------------------------------------------
	private String runCommand(String cmd) throws IOException {
		String retVal = null;

		// 1. Send command to ODB device
		sendCmd(cmd);

		// 2. Read the results
		readResult();

		// 3. Process the results
		retVal = formatResult();
		
		// A first line equal to the command or starting with searching becomes 00, while OK and
		// NODATA pass through as codes. Anything else is treated as a data reply and characters 4
		// and 5 are kept, so 410D3C gives 3C. A line shorter than six characters makes substring
		// throw, which run logs and skips.
		if(retVal==null){
			return "00";
		}else if (retVal.equalsIgnoreCase(cmd)) {
			return "00";
		}else if (retVal.equalsIgnoreCase("OK")) {
			return "OK";
		}else if(retVal.equalsIgnoreCase("NODATA")){
			log("Received NO Data. Reset Bus");
			// try to reset the bus
			sendCmd("at ws");
			readResult();
			log("reset result=[" + retVal + "]");
			try {
				sleep(1000);
			} catch (Exception e) {
			}			
			return "NODATA";
		}else if (retVal.toLowerCase().startsWith("searching")) {
			log("The device cannot get the data");
			return "00";
		} else {
			retVal = retVal.substring(4, 6);
		}

		return retVal;
	}

	// --------------------------------------------------------------------------------------------------
	protected void sendCmd(String cmd) throws IOException {
		try {
			// Commands end with CRLF; getBytes uses the default charset, one byte per character
			// for these ASCII commands. With no output stream the command is skipped without
			// error.
			cmd += "\r\n";
			if (this.out != null) {
				this.out.write(cmd.getBytes());
				this.out.flush();
			}
		} catch (IOException e) {
			log("Exception: " + e.getMessage());
			throw e;
		}
	}


	// --------------------------------------------------------------------------------------------------
	protected void readResult() throws IOException {
		byte b = 0;
		char c = 0;

		buff.clear();

		// With no input stream buff stays empty, so formatResult returns an empty string, which
		// the substring in runCommand rejects with an exception.
		if (this.in == null) {
			return;
		}

		try {
			// read until the '>' prompt
			do {
				// Blocks one byte at a time until the '>' prompt; end of stream becomes an
				// IOException so the caller stops waiting.
				int read = this.in.read();
				if (read == -1) {
					throw new IOException("End of stream reached before prompt");
				}
				b = (byte) read;
				c = (char) b;
				if (c != '>') {
					buff.add(b);
				}
			} while (c != '>');
		} catch (IOException e) {
			log("Exception in readResult: " + e.getMessage());
			throw e;
		}
	}

	public String getResult() {
		return new String(getByteArray());
	}
	
	//--------------------------------------------------------------------------------------------------
	public byte[] getByteArray() {
		// Copy ArrayList to array
		byte[] byteArray = new byte[buff.size()];
		for (int i = 0; i < buff.size(); i++) {
			byteArray[i] = buff.get(i).byteValue();
		}
		return byteArray;
	}
	
	public String formatResult() {
		String res = getResult();

		// keep only the first line, without spaces
		String[] temp = res.split("\r");
		res = temp[0];
		res = res.replace(" ", "");
		log("result=[" + res + "]");
		return res;
	}

	
	// --------------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------------- 
	public void pair() {
	}

	// -----------------------------------------------------------------------------------
	private ArrayList<String> getAddressOfPairedODBDevices() {
		ArrayList<String> retVal = new ArrayList<String>();

		BluetoothAdapter bAdapter = this.getBluetoothAdapter();
		Set<BluetoothDevice> pairedDevices = bAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				log("Paired Device: " + device.getName());
				// Matching is a case-sensitive prefix test, and iOBD doesn't start with OBD, so
				// both prefixes are checked; deviceName is overwritten for each match.
				if (device.getName().startsWith(OBD_DEVICE_NAME)
						|| device.getName().startsWith(IOBD_DEVICE_NAME)) {
					deviceName = device.getName();
					retVal.add(device.getAddress());
				}
			}
		}

		return retVal;
	}

	// -----------------------------------------------------------------------------------
	private BluetoothAdapter getBluetoothAdapter() {
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return mBluetoothAdapter;
	}

	// -----------------------------------------------------------------------------------
	private BluetoothPort getBluetoothPort() {
		if (bluetoothPort == null) {
			bluetoothPort = BluetoothPort.getInstance();
		}
		return bluetoothPort;
	}

	// -----------------------------------------------------------------------------------
	private BluetoothDevice getBluetoothOBDDevice() {
		if (bluetoothDevice == null) {
			bluetoothDevice = getBluetoothAdapter().getRemoteDevice(deviceAddress);
		}
		return bluetoothDevice;
	}

	// -----------------------------------------------------------------------------------
	public void turnOnBluetooth() {
		if (!getBluetoothAdapter().isEnabled()) {
			// FLAG_ACTIVITY_NEW_TASK lets the request start from a non-Activity context; the
			// method returns without waiting for the user's answer.
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aContext.startActivity(intent);
		}
	}

	// --------------------------------------------------------------------------------------------------
	private void log(String message) {
		DumpLogger.log("OBDDevice: " + message);
	}

	// -----------------------------------------------------------------------------------
	public void displayToast(String msg) {
		this.toastMessage = msg;
		// Toasts are shown through the main looper, and the posted Runnable reads toastMessage
		// when it runs, not when it is posted.
		Handler handler = new Handler(aContext.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(aContext, toastMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}


}
