/*
 * Prints text on a Bluetooth printer whose reported name matches MOBILE_PRINTER_NAME, ignoring
 * case. The constructor fills the adapter field and registers three discovery receivers; only the
 * found-device receiver acts, recording a matching device's address and stopping the scan. print()
 * takes the bonded devices with that name, connects to the first one that accepts, and starts a
 * RequestHandler thread. It then wraps the text into lines of at most 25 characters through
 * printLines, sends them with ESCPOSPrinter, and disconnects after a one-second pause. cpclTest is
 * static and works apart from any instance, building and sending a CPCL form.
 */
package com.calvilor.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.norvazo.jpos.printer.CPCLPrinter;
import com.norvazo.jpos.printer.ESCPOSPrinter;
import com.norvazo.port.android.BluetoothPort;
import com.norvazo.request.android.RequestHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

public class CitizenPrinter {

	private static boolean connected = false;
	private static final int REQUEST_ENABLE_BT = 2;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Written by the discovery receiver when a device with the printer name reports in; print()
	 * reads bonded devices instead.
	 */
	private String deviceAddress = null;
	private BroadcastReceiver discoveryResult;
	private BroadcastReceiver searchStart;
	private BroadcastReceiver searchFinish;
	BluetoothPort bluetoothPort;
	Context context;
	
	public CitizenPrinter(Context c) {
		
		this.context  = c;
		
		// Besides checking the state, this call fills mBluetoothAdapter, which the receiver and
		// getAddressOfPairedPrinters read directly, so later steps depend on it; on a device
		// without Bluetooth getDefaultAdapter returns null and this line throws.
		if (!getBluetoothAdapter().isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
		}

		discoveryResult = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				BluetoothDevice remoteDevice;

				remoteDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (remoteDevice != null) {

					// A device reporting a null name never matches, because equalsIgnoreCase(null)
					// is false.
					if (MOBILE_PRINTER_NAME.equalsIgnoreCase(
							remoteDevice.getName())) {
						deviceAddress = remoteDevice.getAddress();
						// Stopping the scan at the first match keeps a later match from
						// overwriting deviceAddress.
						mBluetoothAdapter.cancelDiscovery();

						Toast.makeText(
								context,
								"Bluetooth Printer has been found: "
										+ deviceAddress, 5000).show();

					}

				}
			}
		};

		c.registerReceiver(discoveryResult, new IntentFilter(
				BluetoothDevice.ACTION_FOUND));

		searchStart = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		c.registerReceiver(searchStart, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED));

		searchFinish = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		c.registerReceiver(searchFinish, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

	}

	public void startDiscovery() {
		// Skips the call while a scan is running, so repeated calls don't restart it.
		if (!getBluetoothAdapter().isDiscovering()) {
			getBluetoothAdapter().startDiscovery();
		}
	}
	
	private Thread handlerThread;
	
    private final char ESC = 0x1B;
	private final char LF		  = 0x0A;
	private String MOBILE_PRINTER_NAME = "Mobile Printer";

	public void print(String msg){

		try {
			
			ArrayList<String> addresses = getAddressOfPairedPrinters();
			
			// With no paired printer of that name, the call returns without any message to the
			// user.
			if (addresses.size() == 0) return;
			
			boolean isPrinterConnected = false;
			
				String sErrorMessage = "";
				// try each paired printer until one connects
				for (String address: addresses) {
					try {
						// Discovery is cancelled before every attempt because an active scan slows
						// Bluetooth connections.
						getBluetoothAdapter().cancelDiscovery();

						getBluetoothPort().connect(address);
						
						isPrinterConnected = true;
						
						break;

					} catch (Exception ex) {
						
						// Only the last failure's message survives, and it is appended to the
						// toast when no address connects.
						sErrorMessage = ex.getMessage();
					}
				}
					if (!isPrinterConnected) {
						
						Toast.makeText(
								context,
								"Could not connect to printer."
										+ sErrorMessage, 5000).show();
						
						return;
					}

				// The handler thread runs only for this job; it is interrupted and dropped after
				// the port disconnects.
				RequestHandler rh = new RequestHandler();
				handlerThread = new Thread(rh);
				handlerThread.start();

				if(getBluetoothPort().isConnected()){
					printLines(msg);
				}
				
				Thread.sleep(1000);
				
				getBluetoothPort().disconnect();

				handlerThread.interrupt();

				handlerThread = null;

		}
		catch (Exception ex) {
			
			// Any exception after connecting ends the job here with a toast, and the disconnect
			// and thread interrupt below the failing step are skipped.
			String errMessage = ex.getMessage();
			
			Toast.makeText(
					context,
					errMessage, 5000).show();
		}
	}
	
	/**
	 * Splits msg into chunks of at most 25 characters, cutting at the last space where one exists.
	 * For "The quick brown fox jumps over it" (33 chars): the first 25 chars end in "jumps", the
	 * last space is at 19, so the line is "The quick brown fox" and offset becomes 19. The
	 * remaining 14 chars fit, giving " jumps over it", which trim turns into "jumps over it".
	 */
	public  void printLines(String msg) {   
		
	    ArrayList<String> lines = new ArrayList<String>();   
	
	    int offset=0;  
		int limit = 25;  // how many chars each string should have
		  
		while (offset<msg.length()) {  
			String tmp;  
			
			if ( (msg.length()-offset) <= limit  ) {
				//remaining msg is less than limit
				tmp = msg.substring(offset, msg.length());  
				offset = msg.length();
			} else {
				tmp = msg.substring(offset, offset+limit);  
			}
			
			int i=0;
			//check if there are more for current line, if we are not at the end of the msg
			if ( (tmp.length()+offset) < msg.length() ) {

				// Scans backward for the last space; when there is none the loop leaves i at -1.
				for(i=tmp.length()-1; i>=0; i--){
                     if( tmp.charAt(i) == ' '){
                        break;
                     } 
                }

				// A cut happens only for a space after index 0, so a 25-char run without a space
				// is printed whole and a word is split mid-way.
				if(i > 0) {
                	tmp = tmp.substring(0, i);
				}
			}
				
			// if current line has some chars
			if(tmp.length() > 0){
				// Offset advances by the kept length, so the space at the cut starts the next
				// chunk and trim removes it.
				offset+=tmp.length();
			} else {
			    // increase by characters limit
				offset+=limit; 
			}
			
			lines.add(tmp.trim());
		}
		
		ESCPOSPrinter printer = new ESCPOSPrinter();

		for (String l: lines) {
			
			try {
				
			   // Each line ends with a line feed; a line that throws is skipped and the rest still
			   // go out.
			   printer.printNormal(l + LF);
		
			} catch (Exception e) {
			}
		}
		
		try {
			// A blank line follows the text; an empty msg prints only this.
			printer.printNormal("\n");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Collects addresses of bonded devices named like the printer, ignoring case; this uses the
	 * field directly and so relies on the constructor having set it.
	 */
	private ArrayList<String> getAddressOfPairedPrinters() {
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		
		ArrayList<String> addresses = new ArrayList<String>();

		if (pairedDevices.size() > 0) {
			for (BluetoothDevice remoteDevice : pairedDevices) {
				if (MOBILE_PRINTER_NAME.equalsIgnoreCase(
						remoteDevice.getName())) {
					addresses.add(remoteDevice.getAddress());
				}
			}
		}
		
		return addresses;
	}
	
	private BluetoothAdapter getBluetoothAdapter(){
		
		if(mBluetoothAdapter == null){
			
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
		}
		
		return mBluetoothAdapter;
	}
	
	private BluetoothPort getBluetoothPort(){
		
		if(bluetoothPort == null){
			
			bluetoothPort = BluetoothPort.getInstance();
			
		}
		
		return bluetoothPort;
	}
	
   
    
    /**
     * Builds nine identical 22-letter lines, each ending in CRLF, loads them into a multi-line
     * block of the form, then prints and sends the form.
     */
    public static void cpclTest() throws UnsupportedEncodingException {      
     
        CPCLPrinter printStr = new CPCLPrinter();   
        
        StringBuffer sb = new StringBuffer();  
        for (int i=0; i<9; i++) {
        sb.append("ABCDEFGHIJKLMNOPQRSTUV" + "\r\n");    
        	
        }  
                                        
        printStr.setForm(0, 200, 200, 576, 1);        
        
        printStr.setMedia(2);
        printStr.setJournalMode();                         
        printStr.setMultiLine(45);  
        
        printStr.multiLineText(0,1, 0, 10,20);  
        printStr.multiLineData(sb.toString());
        
        printStr.resetMultiLine();    
        
        printStr.printForm();                               
      printStr.sendPrinter();   
    }
}
