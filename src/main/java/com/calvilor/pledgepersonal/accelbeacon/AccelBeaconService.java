/*
 * Runs as a foreground service that scans Bluetooth LE advertisements, splits each scan record
 * into AD records, and lets AccelBeacon decode the beacon's accelerometer packets and compare them
 * with a calibration loaded from a JSON file on external storage. The callback turns those
 * comparisons into edge-triggered broadcasts: pedal down or up when a reading leaves or returns
 * within 0.10 g of rest, and rollover when a reading moves 0.45 g away. A background thread
 * periodically stops and restarts the scan, and subclasses swap the callback by overriding
 * setLeScanCallback.
 */
package com.calvilor.pledgepersonal.accelbeacon;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.StartServiceActivity;
import com.calvilor.pledgepersonal.service.AppService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccelBeaconService extends Service {
	/**
	 * Restarts the LE scan every 25 minutes. An interrupted sleep skips the restart, so stopThread
	 * and an interrupt end the thread at once; scan errors are only logged.
	 */
	private class BLEScanRestart extends Thread {
		public boolean stopThread = false;
		public void run(){
			while(!stopThread){
				try{
					// check about every 25 minutes
					sleep(1500000); // 25 minutes
				}catch (Exception e){
					continue;
				}
				try{
					log("Restart LE Scan");
					stopScan();
					startScan();
				}catch (Exception ex) {
					log("Restart LE Scan Exception: " + ex.getMessage() );
				}
			}
		}
	}
	/**
	 * Passed to both startLeScan and stopLeScan; stopping a scan needs the same callback instance
	 * that started it.
	 */
	public BluetoothAdapter.LeScanCallback mLeScanCallback;
	static final String LOG_PREFIX = "AccelBeaconService: ";
	/**
	 * Stays null unless the last startScan found Bluetooth on; onStartCommand uses null to decide
	 * whether to start scanning.
	 */
	BluetoothAdapter bluetoothAdapter;
	BLEScanRestart bleScanRestart;
	public static String BROADCAST_ACTION_ACCELERATION = "com.chrysalis.accelservice.ACCEL";
	public static String EXTRA_INFO_ACCEL = "accel";
	public static String BROADCAST_ACTION_PEDAL_UP = "com.calvilor.accelservice.PEDAL_UP";
	public static String BROADCAST_ACTION_PEDAL_DOWN = "com.calvilor.accelservice.PEDAL_DOWN";
	public static String BROADCAST_ACTION_ROLLOVER = "com.chrysalis.accelservice.ROLLOVER";

	/**
	 * Null when the calibration file is missing or cannot be read.
	 */
	AccelerometerValues accelerometerValues = null;

	/**
	 * Per-axis differences in g from the calibration. Rollover needs the larger difference, so any
	 * reading that counts as rollover also counts as pedal down.
	 */
	float GAS_PEDAL_TOLERANCE = 0.10f;
	float ROLLOVER_ANGLE_GFORCE = 0.45f;
	/**
	 * Edge state, so each transition broadcasts once rather than on every packet.
	 */
	boolean isPedalDown = false;
	boolean isRollover = false;


	static long numAccelReadings;
	double currentMaximumAccleration = 1.5;

	long timeCrashNotificationSent = 0;
	AppService appService = null;
	boolean mBound = false;

	/**
	 * Each start re-enters the foreground and reloads calibration; the callback is built once, so
	 * a running scan keeps the callback that stopScan passes. Scanning
	 * and the restart thread begin only while bluetoothAdapter is null, that is, on the first
	 * start or after a start that found Bluetooth off.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startAsForeground();
		if (mLeScanCallback == null)
			setLeScanCallback();
		this.accelerometerValues = getSavedAccelValues();
		log("AccelBeaconService Started");
		if (bluetoothAdapter == null){
			startScan();
			// start a thread that periodically restarts the LE scan
			bleScanRestart = new BLEScanRestart();
			bleScanRestart.start();
		}
		return START_STICKY;
	}

	/**
	 * Stores the AppService instance from its binder when a binding connects; mBound tracks
	 * whether that connection is live.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
			AppService.AppServiceBinder binder = (AppService.AppServiceBinder) service;
			appService = binder.getService();
			mBound = true;
	    }
		@Override
	    public void onServiceDisconnected(ComponentName name) {
	        mBound = false;
	    }
	};

	public void setLeScanCallback() {
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				List<AdRecord> adRecords = AdRecord.parseScanRecord(scanRecord);
				for (AdRecord ad : adRecords) {
					boolean isAdRecProcessed = AccelBeacon.parseAdRecord(ad.data, ad.length);
					if(isAdRecProcessed){
						// Both checks read the readings that parseAdRecord has just stored, so
						// they must follow it.
						boolean hasBeaconMovedFromNeutral = AccelBeacon.hasBeaconMovedFromRestingPosition(accelerometerValues, GAS_PEDAL_TOLERANCE);
						if ( hasBeaconMovedFromNeutral == true ) {
							if ( isPedalDown == false ){
								log("Pedal Down");
								isPedalDown = true;
								Intent pedalDownIntent = new Intent(BROADCAST_ACTION_PEDAL_DOWN);
								sendBroadcast(pedalDownIntent);
							}
						} else {
							if ( isPedalDown == true ){
								log("Pedal Up");
								isPedalDown = false;
								Intent pedalUpIntent = new Intent(BROADCAST_ACTION_PEDAL_UP);
								sendBroadcast(pedalUpIntent);
							}
						}
						boolean hasBeaconRolledOver = AccelBeacon.hasBeaconRolledOver(accelerometerValues, ROLLOVER_ANGLE_GFORCE);
						if ( hasBeaconRolledOver == true ) {
							// Rollover broadcasts once per episode; the flag clears only when a
							// packet is back within 0.45 g on every axis.
							if ( isRollover == false ){
								isRollover = true;
								Intent rollOverIntent = new Intent(BROADCAST_ACTION_ROLLOVER);
								sendBroadcast(rollOverIntent);
							}
						} else {
							isRollover = false;
						}
					}

				}
			}

			private void sendAccelIntent(double gForce) {
				Intent accelBroadcast = new Intent();
				accelBroadcast.setAction(BROADCAST_ACTION_ACCELERATION);
				accelBroadcast.putExtra(EXTRA_INFO_ACCEL, gForce);
				sendBroadcast(accelBroadcast);
			}

		};
	}

	/**
	 * When the adapter is missing or off, this asks the system to enable Bluetooth;
	 * FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to launch into. The
	 * adapter is then reset to null, so the next onStartCommand retries scanning and stopScan does
	 * nothing.
	 */
	public void startScan(){
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			// Start Bluetooth 
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableBtIntent);
			bluetoothAdapter = null;
		}else {
			bluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}
	public void stopScan(){
		if(bluetoothAdapter != null)
			bluetoothAdapter.stopLeScan(mLeScanCallback); 			
	}

	public Location getLastKnownLocation() {
		LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
	/**
	 * Returns the last decoded battery percent, which is 0 before any beacon packet has been
	 * accepted.
	 */
	public float getBatteryLevel(){
		try{
			return AccelBeacon.batteryPercent; 
		}catch(Exception e){
			return -1;
		}
	}

	public static boolean doesBeaconCalibrationFileExist(Context context) {
		String calibrationFilename = getCalibrationFilename(context);
		File calibrationFile = new File(calibrationFilename);
		return calibrationFile.exists();
	}

	/**
	 * Joins the external storage root with a file name from string resources; the existence check
	 * and the loader both use this path.
	 */
	public static String getCalibrationFilename(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getResources().getString(R.string.gforce_filename);
	}

	/**
	 * Reads the file into a char array sized by its byte length and parses the text with Gson. A
	 * missing file, or any read or parse error, is logged and yields null.
	 */
	public AccelerometerValues getSavedAccelValues() {
		AccelerometerValues accelerometerValues = null;
		try {
			File file = new File(getCalibrationFilename(this));
			char[] chars = new char[(int) file.length()];

			FileReader f = new FileReader(file);
			f.read(chars, 0, (int) file.length());
			f.close();
			String input = new String(chars);

			Gson gson = new Gson();
			accelerometerValues = gson.fromJson(input, AccelerometerValues.class);

		} catch (FileNotFoundException e) {
			log("Beacon Calibration file not found");
		} catch (Exception e) {
			log("Exception reading beacon calibration file: " + e.getMessage());
		}
		return accelerometerValues;
	}

	/**
	 * Both branches use notification id 8754; API 26 and later need a notification channel, which
	 * startAsForegroungAPI26 handles.
	 */
	private void startAsForeground() {
		Intent notificationIntent = new Intent(this, StartServiceActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startAsForegroungAPI26(8754);
		} else {
			startForeground(8754, createForegroundNotification());
		}
	}

	private Notification createForegroundNotification() {
		Intent intent = new Intent("com.calvilor.pledgepersonal.StartServiceActivity");
		PendingIntent pendIntent = PendingIntent.getActivity(this, 1, intent, 0);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setAutoCancel(false);
		builder.setTicker("Pledge reading the Beacon");
		builder.setContentTitle("Pledge and Beacon");
		builder.setContentText("Pledge using beacon to detect presence and acceleration");
		builder.setSmallIcon(getNotificationIcon());
		builder.setContentIntent(pendIntent);
		builder.setOngoing(true);
		builder.setSubText("Pledge"); //API level 16
		builder.setNumber(165);
		return builder.build();
	}

	/**
	 * Uses a low-importance channel that getNotificationBuilder creates on first use.
	 */
	private void startAsForegroungAPI26(int nid) {
		NotificationCompat.Builder nCBuilder = getNotificationBuilder(this, "com.calvilor.AssociatePledge.CHANNEL_ID_FOREGROUND",
				NotificationManager.IMPORTANCE_LOW);
		nCBuilder.setOngoing(true).setSmallIcon(getNotificationIcon())
				.setContentTitle(getString(R.string.foreground_accelbeacon_sevice_notification_title))
				.setContentText(getString(R.string.foreground_accelbeacon_sevice_notification_message));
		startForeground(nid, nCBuilder.build());
	}

	public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance){
		NotificationCompat.Builder builder = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			prepareChannel(context, channelId, importance);
			builder = new NotificationCompat.Builder(context, channelId);
		} else {
			builder = new NotificationCompat.Builder(context);
		}
		return builder;
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void prepareChannel(Context context, String id, int importance){
		final String appName = context.getString(R.string.app_name);
		String description = context.getString(R.string.notifications_channel_description);
		final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		if(nm != null){
			NotificationChannel nChannel = nm.getNotificationChannel(id);
			if(nChannel == null){
				nChannel = new NotificationChannel(id, appName, importance);
				nChannel.setDescription(description);
				nm.createNotificationChannel(nChannel);
			}
		}
	}

	/**
	 * From Lollipop on, the separate icon_lollipop drawable is used instead of the default icon.
	 */
	private int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.icon_lollipop : R.drawable.icon;
	}

	public AccelBeaconService() {
	}

	/**
	 * Returning null means clients cannot bind, so the service runs only when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The interrupt wakes the restart thread from its sleep, so it sees stopThread at once instead
	 * of after up to 25 minutes; stopScan then ends the scan with the same callback.
	 */
	@Override
	public void onDestroy() {
		log("onDestroy");
		if (bleScanRestart != null) {
			bleScanRestart.stopThread = true;
			bleScanRestart.interrupt();
		}
		stopScan();
		super.onDestroy();
	}

	/**
	 * Exceptions from either logger are swallowed so that logging never breaks the scan callback
	 * or the restart thread.
	 */
	public static void log(String s) {
		try {
			Log.i("AccelBeaconService", s);
			DumpLogger.log(LOG_PREFIX + s);
		} catch (Exception e) {
		}
	}

	/*
		This class parses the BLE ad data
	 */
	public static class AdRecord {
		public int length;
		public int type;
		public byte[] data;

		public String toString() {
			StringBuilder as = new StringBuilder();
			as.append("AdRecord. length: ");
			as.append(length);
			as.append(" data:");
			for (byte b : data)
				as.append(String.format(" %02X", b));
			return as.toString();
		}

		public AdRecord(int length, int type, byte[] data) {
			this.length = length;
			this.type = type;
			this.data = data;

			try {
				new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Walks length-type-data records, where each length byte counts the type byte plus its
		 * payload. data holds length bytes starting after the type byte, so it also takes in the
		 * next record's length byte, and copyOfRange pads with zeros past the end. Example: {3, 9,
		 * 0x0A, 0x0B, 0} gives one record with type 9 and data {0x0A, 0x0B, 0x00}; index 4 then
		 * reads length 0 and the walk stops.
		 */
		public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
			List<AdRecord> records = new ArrayList<AdRecord>();

			int index = 0;
			while (index < scanRecord.length) {
				int length = scanRecord[index++] & 0xFF;
				// Zero value indicates that we are done with the record now
				if (length == 0)
					break;

				if (index >= scanRecord.length)
					break;

				// The type is read as a signed byte, so only a zero type ends the walk; any
				// nonzero value, including a negative one, is kept.
				int type = scanRecord[index];
				// if the type is zero, then we are past the significant section of the data,
				// and we are thus done
				if (type == 0)
					break;

				byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + 1 + length);

				records.add(new AdRecord(length, type, data));

				// Advance
				index += length;
			}

			return records;
		}

	}
}
