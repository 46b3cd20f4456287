/*
 * Runs as a sticky foreground service that turns speed into phone blocking: GPS fixes and OBD
 * speeds both pass through speedReading and speedChanged, which raise or lower isBlocking, open
 * AssociatePledgeActivity, mute sound and end calls. The screens answer with the broadcasts in
 * RECEIVED_ACTIONS. Settings are restored from storage at creation, fetched after phone-number
 * verification, and pushed by applySettings into static fields of screens and helpers before the
 * optional parts start on the main thread. A poller thread handles server commands, and
 * hard-driving events mark the rolling video's current clip for upload once it ends.
 */
package com.calvilor.pledgepersonal.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.calvilor.base.FTPSite;
import com.calvilor.beacon.BeaconHelper;
import com.calvilor.blueparrot.BlueParrotService;
import com.calvilor.base.MD5;
import com.calvilor.camera.IVideoListener;
import com.calvilor.camera.IVideoStopListener;
import com.calvilor.camera.RollingVideoRecorder;
import com.calvilor.camera.VideoArchive;
import com.calvilor.db.MessageDataSource;
import com.calvilor.domain.BarnyardFeatures;
import com.calvilor.domain.BeaconCalibration;
import com.calvilor.domain.DeviceStatusReporter;
import com.calvilor.domain.DomainObject;
import com.calvilor.domain.DumpLogger;
import com.calvilor.domain.ErrorMessage;
import com.calvilor.domain.ITimeFenceListener;
import com.calvilor.domain.LocalTime;
import com.calvilor.domain.OrganizationCustomization;
import com.calvilor.domain.PledgeFeatures;
import com.calvilor.domain.PledgeVariables;
import com.calvilor.domain.SecurityCircle;
import com.calvilor.domain.SecurityZone;
import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.TimeFenceList;
import com.calvilor.domain.Trip;
import com.calvilor.domain.User;
import com.calvilor.domain.VehicleEvent;
import com.calvilor.domain.VideoFileAndTrip;
import com.calvilor.domain.WhiteListPhoneNumbers;
import com.calvilor.dropbox.DropboxClientFactory;
import com.calvilor.garmin.DashCamBinder;
import com.calvilor.garmin.minidashcam.DashCamMiniApiBinder;
import com.calvilor.garmin.minidashcam.DashCamMiniApiEventHandler;
import com.calvilor.httpd.HttpFileUploadServer;
import com.calvilor.httpd.IDashCamVideoUploadListener;
import com.calvilor.httpd.VideoMetadata;
import com.calvilor.odb.IOBDDeviceListener;
import com.calvilor.odb.OBDDevice;
import com.calvilor.pledgepersonal.AssociatePledgeActivity;
import com.calvilor.pledgepersonal.GPSSpeedDetector;
import com.calvilor.pledgepersonal.ISpeedListener;
import com.calvilor.pledgepersonal.MessageListActivity;
import com.calvilor.pledgepersonal.NotificationActivity;
import com.calvilor.pledgepersonal.PledgeHomeScreen;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.UninstallActivity;
import com.calvilor.pledgepersonal.accelbeacon.AccelBeacon;
import com.calvilor.pledgepersonal.accelbeacon.AccelBeaconGen1CameraService;
import com.calvilor.pledgepersonal.accelbeacon.AccelBeaconService;
import com.calvilor.pledgepersonal.accelbeacon.AccelerometerValues;
import com.calvilor.printer.CitizenPrinter;
import com.calvilor.safecomm.SafeCommMessage;
import com.calvilor.safecomm.SafeCommTracking;
import com.calvilor.sensors.AccelerationEventHandler;
import com.calvilor.sensors.CompassChangeHandler;
import com.calvilor.sensors.IAccelerationEventListener;
import com.calvilor.transaction.GetCommandTransaction;
import com.calvilor.transaction.GetPledgeSettingsTransaction;
import com.calvilor.transaction.GetUserByPhoneNumberTransaction;
import com.calvilor.transaction.ReportEventTransaction;
import com.calvilor.transaction.SendCommandReplyTransaction;
import com.calvilor.transaction.Transaction;
import com.calvilor.transaction.UpdateTripEventWithDropboxFileID;
import com.calvilor.transaction.UpdateTripEventWithVideoTransaction;
import com.calvilor.transaction.UploadVideoTransaction;
import com.dropbox.core.DbxHost;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.gson.Gson;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The hub of the app: a foreground service that creates, starts and joins the parts (speed
 * detection, block screen, server, video, peripherals) and talks to the screens by broadcasts.
 */
public class AppService extends Service implements ISpeedListener, ITimeFenceListener, IAccelerationEventListener,
		IVideoListener, IVideoStopListener, IDashCamVideoUploadListener, BeaconConsumer, RangeNotifier, IOBDDeviceListener {

	/**
	 * Action strings shared with the screens and helper services; those in RECEIVED_ACTIONS come
	 * in to the receiver, while others such as SHOWSPEED, START_BLOCKUI, HIDE, HIDE_POLICY and the
	 * verification results are sent by this service.
	 */
	public static final String BROADCAST_ACTION_SHOWSPEED = "com.calvilor.pledge.SHOWSPEED";
	public static final String BROADCAST_ACTION_START_BLOCKUI = "com.calvilor.pledge.START_BLOCKUI";
	public static final String BROADCAST_ACTION_HIDE = "com.calvilor.pledge.HIDE";
	public static final String BROADCAST_ACTION_SHOW_CONFIRMATION = "com.calvilor.pledge.SHOW_CONFIRMATION";
	public static final String BROADCAST_ACTION_DISPLAY_BLOCKUI = "com.calvilor.pledge.DISPLAY_BLOCKUI";
	public static final String BROADCAST_ACTION_BLOCKUI_CREATED = "com.calvilor.pledge.BLOCKUI_CREATED";
	public static final String BROADCAST_ACTION_BLOCK_SCREEN_STARTED = "com.calvilor.pledge.BLOCK_SCREEN_STARTED";
	public static final String BROADCAST_ACTION_SKIP_ONE_SPEED_EXCEEDED = "com.calvilor.pledge.SKIP_ONE_SPEED_EXCEEDED";
	public static final String BROADCAST_ACTION_OVERRIDE_BLOCK_UI = "com.calvilor.pledge.OVERRIDE_BLOCK_UI";
	public static final String BROADCAST_ACTION_INCOMING_PHONE_NUMBER = "com.calvilor.pledge.INCOMING_PHONE_NUMBER";
	public static final String BROADCAST_ACTION_PHONE_OFFHOOK = "com.calvilor.pledge.PHONE_OFFHOOK";
	public static final String BROADCAST_ACTION_PHONE_ONHOOK = "com.calvilor.pledge.PHONE_ONHOOK";
	public static final String BROADCAST_ACTION_MAN_DOWN_PRESSED = "com.calvilor.pledge.MAN_DOWN_PRESSED";
	public static final String BROADCAST_ACTION_RESTART_GPS = "com.calvilor.pledge.RESTART_GPS";
	public static final String BROADCAST_ACTION_DISPLAY_TOAST = "com.calvilor.pledge.DISPLAY_TOAST";
	public static final String BROADCAST_ACTION_GOOGLE_MAPS_NOTIFICATION = "com.calvilor.pledge.GOOGLE_MAPS_NOTIFICATION";
	public static final String BROADCAST_ACTION_START_ACTIVATION = "com.calvilor.pledge.START_ACTIVATION";
	public static final String BROADCAST_ACTION_VERIFICATION_SUCCESSFUL = "com.calvilor.pledge.VERIFICATION_SUCCESSFUL";
	public static final String BROADCAST_ACTION_VERIFICATION_FAILED = "com.calvilor.pledge.VERIFICATION_FAILED";
	public static final String BROADCAST_ACTION_HIDE_POLICY = "com.calvilor.pledge.HIDE_POLICY";
	public static final String BROADCAST_ACTION_POLICY_ACCEPTED = "com.calvilor.pledge.POLICY_ACCEPTED";
	public static final String BROADCAST_ACTION_POLICY_DECLINED = "com.calvilor.pledge.POLICY_DECLINED";
	public static final String BROADCAST_ACTION_DELETE_ROLLING_VIDEO_FILES = "com.calvilor.pledge.DELETE_ROLLING_VIDEO_FILES";
	public static final String BROADCAST_ACTION_PHONE_DOCKED = "com.calvilor.pledge.PHONE_DOCKED";
	public static final String BROADCAST_ACTION_PHONE_UNDOCKED = "com.calvilor.pledge.PHONE_UNDOCKED";
	public static final String BROADCAST_ACTION_GEOTAB_USB_CONNECTED = "com.calvilor.pledge.GEOTAB_USB_CONNECTED";
	public static final String BROADCAST_ACTION_DID_RANGE_BEACON = "com.calvilor.pledge.DID_RANGE_BEACON";
	/**
	 * Extra on DID_RANGE_BEACON carrying the nearest beacon's distance as a double, as
	 * didRangeBeaconsInRegion puts it.
	 */
	public static final String BROADCAST_EXTRA_BEACON_DISTANCE_METERS = "com.calvilor.pledge.extra.BEACON_DISTANCE_METERS";
	public static final String BROADCAST_ACTION_NEW_BEACON_CALIBRATION = "com.calvilor.pledge.NEW_BEACON_CALIBRATION";
	public static final String BROADCAST_ACTION_BLUE_PARROT_STATUS_CHANGE = "com.calvilor.pledge.BLUE_PARROT_STATUS_CHANGE";
	public static final String BROADCAST_EXTRA_BLUE_PARROT_STATUS = "com.calvilor.pledge.extra.BLUE_PARROT_STATUS";
	public static final String GARMIN_BROADCAST_ACTION_MINICAM_VIDEO_DONE = "com.calvilor.pledge.GARMIN_MINICAM_VIDEO_DONE";
	public static final String GARMIN_EXTRA_VIDEO_FILENAME = "com.calvilor.pledge.extra.GARMIN_VIDEO_FILENAME";
	public static final String GARMIN_EXTRA_INCIDENT_TIMESTAMP = "com.calvilor.pledge.extra.GARMIN_INCIDENT_TIMESTAMP";

	/**
	 * One SharedPreferences file holds the user id, the server and Dropbox host overrides and the
	 * number saved from the SIM; getServerProperties reads it through any Context, so activities
	 * see the same values as this service.
	 */
	public static final String PREFS = "AppServicePrefs";
	public static final String PREFS_PHONE_NUMBER_FROM_ICCID = "phoneNumberFromICCID";
	public static final String PREFS_SERVER_HOST = "serverHost";
	public static final String PREFS_SERVER_PORT = "serverPort";
	/** The Dropbox API host; Dropbox's own unless set (to a stand-in on this machine). */
	public static final String PREFS_DROPBOX_HOST = "dropboxHost";
	static final String PREFS_USERID = "userid";

	static final int FOREGROUND_NOTIFICATION_ID = 4711;
	/**
	 * The repeating alarm set in onCreate broadcasts to AlarmReceiver every 300000 ms (five
	 * minutes), the first time one period after creation, waking the device if needed.
	 */
	static final long RESTART_ALARM_PERIOD = 5 * 60 * 1000;
	/**
	 * Pause of 10 s between poll rounds; a round first drains every command the server has queued.
	 */
	static final long COMMAND_POLL_PERIOD = 10 * 1000;
	/**
	 * One hour with no speed reading above zero makes hasDeviceNotMovedForALongTime true.
	 */
	static final long NOT_MOVED_PERIOD = 60 * 60 * 1000;

	/**
	 * The receiver turns the int in BROADCAST_EXTRA_BLUE_PARROT_STATUS into one of these by its
	 * position, so reordering the constants changes what the sent numbers mean.
	 */
	public enum BlueParrotHeadsetStatus { CONNECTED, DISCONNECTED, HEADSET_OFF, HEADSET_ON }

	/**
	 * Latest speed in mph from the speed source; read by DumpLogger before uploading old logs.
	 */
	public static float latestSpeedMph = 0;

	/**
	 * Defaults until restoreSettings loads the stored copies; fetchSettings replaces these objects
	 * with the server's, and applySettings hands the new references to the screens, so code
	 * holding an old reference keeps stale settings.
	 */
	public PledgeFeatures thePledgeFeatures = new PledgeFeatures();
	OrganizationCustomization anOrganizationCustomization = new OrganizationCustomization();
	BarnyardFeatures barnyardFeatures = new BarnyardFeatures();
	WhiteListPhoneNumbers whiteListPhoneNumbers = new WhiteListPhoneNumbers();
	TimeFenceList timeFenceList = new TimeFenceList();
	SecurityZone securityZone = new SecurityZone();
	/**
	 * GSM level as the last onSignalStrengthsChanged gave it; 0 until the first callback.
	 */
	public int currentGsmSignalStrength = 0;
	/**
	 * Set by handleCommand when a warning message unmutes a phone that blocking had muted.
	 */
	public boolean isTemporarilyAllowAudioForBarnyard = false;

	GPSSpeedDetector gpsSpeedDetector;
	/**
	 * The frequency the running detector was built with; applySettings compares it with the org's
	 * value to tell when the detector must be rebuilt.
	 */
	int gpsFrequency;
	/**
	 * Null when the user has no time fences, which makes isInsideTimeFence true so that blocking
	 * then depends on speed alone.
	 */
	LocalTime localTime;
	HUDView hudView;
	/**
	 * Last position from GPS; reportEvent, uploadVideo and tracking read it, OBD readings do not
	 * change it.
	 */
	double latitude, longitude;
	/** When the speed last went below the limit while blocking; 0 while above it. */
	long belowLimitSince = 0;
	/** Until then the driver has unlocked the phone and nothing blocks. */
	long overrideUntil = 0;
	/**
	 * isBlocking is the blocking state; isBlockScreenUp keeps speedLimitExceeded from starting the
	 * block screen again on every reading; skipOneSpeedExceeded lets one over-limit reading pass
	 * without reopening it; isMuted records that this service muted the streams.
	 */
	boolean isBlocking = false;
	boolean isBlockScreenUp = false;
	boolean skipOneSpeedExceeded = false;
	boolean isMuted = false;
	boolean isTracking = false;
	/**
	 * Starts at creation, so a device that never moves counts as not moved only an hour after the
	 * service starts.
	 */
	long lastMovedTime = System.currentTimeMillis();
	/**
	 * The running poller; its loop ends when this field no longer refers to it, so clearing or
	 * replacing it stops polling after the current sleep.
	 */
	volatile Thread commandPoller;
	boolean isDocked = false;
	boolean isGeotabUsbConnected = false;
	BeaconHelper beaconHelper;
	/**
	 * Read again from its file when NEW_BEACON_CALIBRATION arrives.
	 */
	BeaconCalibration beaconCalibration = BeaconCalibration.createFromFile();
	/**
	 * -1 until a beacon has been ranged; isInDriversSeat counts a negative value as not in the
	 * driver's seat.
	 */
	double beaconDistanceMeters = -1;
	/**
	 * While the pedal beacon reports the pedal down, speedChanged treats any speed as over the
	 * limit.
	 */
	boolean isPedalDown = false;
	BlueParrotHeadsetStatus blueParrotHeadsetStatus = BlueParrotHeadsetStatus.DISCONNECTED;
	/**
	 * Request id of the security circle last entered; an exit clears it only when it names this
	 * same circle.
	 */
	String currentSecurityCircleKey = null;
	OBDDevice obdDevice;
	CitizenPrinter citizenPrinter;
	Handler printerHandler;
	RollingVideoRecorder rollingVideoRecorder;
	AccelerationEventHandler accelerationEventHandler;
	CompassChangeHandler compassChangeHandler;
	HttpFileUploadServer httpFileUploadServer;
	/** The clips recording on after a hard event, with the event; kept and uploaded when done. */
	final Map<String, VehicleEvent> hardEventClips = new HashMap<String, VehicleEvent>();
	/**
	 * Maps the dash cam's event index to a trip event type: 0 hard brake, 1 hard acceleration, 2
	 * left turn, 3 right turn.
	 */
	static final int[] DASH_CAM_EVENT_TYPES = {Trip.EVENT_TYPE_HARD_BRAKE, Trip.EVENT_TYPE_HARD_ACCEL,
			Trip.EVENT_TYPE_HARD_LEFT_TURN, Trip.EVENT_TYPE_HARD_RIGHT_TURN};

	/**
	 * Registered in onCreate with LISTEN_SIGNAL_STRENGTHS; getGsmSignalStrength gives the 0 to 31
	 * level, or 99 when it is unknown.
	 */
	final PhoneStateListener signalStrengthListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			currentGsmSignalStrength = signalStrength.getGsmSignalStrength();
		}
	};

	private final IBinder binder = new AppServiceBinder();

	/**
	 * Local binding: a bound component gets this very instance from getService and calls its
	 * public methods directly.
	 */
	public class AppServiceBinder extends Binder {
		public AppService getService() {
			return AppService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DumpLogger.log("AppService. onCreate");
		// The service goes foreground first, with an ongoing low-importance notification, before
		// any part is set up.
		startForeground(FOREGROUND_NOTIFICATION_ID, AccelBeaconService.getNotificationBuilder(this,
				"com.calvilor.AssociatePledge.CHANNEL_ID_APPSERVICE", NotificationManager.IMPORTANCE_LOW)
				.setOngoing(true).setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("Do NOT Text and Drive").build());
		IntentFilter filter = new IntentFilter();
		for (String action : RECEIVED_ACTIONS)
			filter.addAction(action);
		// The filter takes every action in RECEIVED_ACTIONS, including the system's phone-state
		// broadcast.
		registerReceiver(receiver, filter);
		// Settings are restored before startSpeedDetector, so applySettings finds no detector to
		// restart and the detector is then built with the restored gpsFrequency.
		restoreSettings();
		startSpeedDetector();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		// Polling waits for a user id; a phone not yet verified starts it from verifyPhoneNumber
		// instead.
		if (getUserid() != null)
			startCommandPolling();
		bindGarminDashCams();
		addHUDView();
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + RESTART_ALARM_PERIOD, RESTART_ALARM_PERIOD,
				PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; start intents
		// carry nothing, since all input comes by broadcast or binding.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		DumpLogger.log("AppService. onDestroy");
		// The receiver is unregistered first, so that no broadcast acts on parts while they are
		// torn down.
		unregisterReceiver(receiver);
		// Ends the poller's loop after its current sleep; the thread is not interrupted.
		commandPoller = null;
		gpsSpeedDetector.cleanup();
		stopRollingVideo();
		if (httpFileUploadServer != null)
			httpFileUploadServer.tearDown();
		if (obdDevice != null)
			obdDevice.stopDevice();
		if (beaconHelper != null)
			beaconHelper.unbindActivity();
		// Garmin dash cams were bound only on Garmin devices, so they are unbound under the same
		// test.
		if (Build.MANUFACTURER.contains("Garmin")) {
			DashCamMiniApiBinder.getInstance(this).doUnbindService();
			DashCamBinder.getInstance(this).doUnbindService();
		}
		if (localTime != null)
			localTime.stop();
		if (hudView != null)
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(hudView);
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * The receiver's filter; an action left out of this list never reaches onReceive, whatever
	 * branch it has there.
	 */
	static final String[] RECEIVED_ACTIONS = {BROADCAST_ACTION_START_ACTIVATION, BROADCAST_ACTION_OVERRIDE_BLOCK_UI,
			BROADCAST_ACTION_DISPLAY_BLOCKUI, BROADCAST_ACTION_SKIP_ONE_SPEED_EXCEEDED, BROADCAST_ACTION_BLOCKUI_CREATED,
			BROADCAST_ACTION_BLOCK_SCREEN_STARTED, BROADCAST_ACTION_MAN_DOWN_PRESSED, BROADCAST_ACTION_RESTART_GPS,
			BROADCAST_ACTION_DISPLAY_TOAST, BROADCAST_ACTION_GOOGLE_MAPS_NOTIFICATION, BROADCAST_ACTION_POLICY_ACCEPTED,
			BROADCAST_ACTION_POLICY_DECLINED, BROADCAST_ACTION_PHONE_DOCKED, BROADCAST_ACTION_PHONE_UNDOCKED,
			BROADCAST_ACTION_DELETE_ROLLING_VIDEO_FILES, GARMIN_BROADCAST_ACTION_MINICAM_VIDEO_DONE,
			BROADCAST_ACTION_GEOTAB_USB_CONNECTED, BROADCAST_ACTION_NEW_BEACON_CALIBRATION, AccelBeaconService.BROADCAST_ACTION_PEDAL_DOWN,
			AccelBeaconService.BROADCAST_ACTION_PEDAL_UP, AccelBeaconService.BROADCAST_ACTION_ROLLOVER,
			BROADCAST_ACTION_BLUE_PARROT_STATUS_CHANGE, GeofenceIntentService.BROADCAST_ACTION_GEOFENCE_ENTER,
			GeofenceIntentService.BROADCAST_ACTION_GEOFENCE_EXIT, TelephonyManager.ACTION_PHONE_STATE_CHANGED};

	/**
	 * Runs on the main thread, since it is registered without a handler, so network work such as
	 * verification is moved to inBackground.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DumpLogger.log("AppService. Received " + action);
			if (BROADCAST_ACTION_START_ACTIVATION.equals(action)) {
				inBackground(new Runnable() {
					public void run() {
						verifyPhoneNumber();
					}
				});
			} else if (BROADCAST_ACTION_OVERRIDE_BLOCK_UI.equals(action)) {
				overrideBlocking(intent.getStringExtra("minutes"), intent.getStringExtra("emergency"), intent.getStringExtra("notdriving"));
			} else if (BROADCAST_ACTION_DISPLAY_BLOCKUI.equals(action)) {
				// The screen asks to be shown again: it is first marked as down so that
				// showBlockScreen is not skipped, then shown only if blocking is still on.
				isBlockScreenUp = false;
				if (isBlocking)
					showBlockScreen();
			} else if (BROADCAST_ACTION_SKIP_ONE_SPEED_EXCEEDED.equals(action)) {
				// The screen went away by itself: the next over-limit reading is skipped and
				// leaves it down, and the one after that reopens it.
				isBlockScreenUp = false;
				skipOneSpeedExceeded = true;
			} else if (BROADCAST_ACTION_BLOCKUI_CREATED.equals(action) || BROADCAST_ACTION_BLOCK_SCREEN_STARTED.equals(action)) {
				isBlockScreenUp = true;
			} else if (BROADCAST_ACTION_MAN_DOWN_PRESSED.equals(action)) {
				// The man-down report goes out in the background while the 911 call starts at
				// once.
				reportEvent(ReportEventTransaction.MAN_DOWN, null);
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:911")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else if (BROADCAST_ACTION_RESTART_GPS.equals(action)) {
				// The detector is thrown away and rebuilt with the current gpsFrequency.
				gpsSpeedDetector.cleanup();
				startSpeedDetector();
			} else if (BROADCAST_ACTION_DISPLAY_TOAST.equals(action)) {
				// The toast is posted to the main looper, where toasts are shown.
				new Handler(Looper.getMainLooper()).post(new DisplayToastFromService(AppService.this, intent.getStringExtra("message")));
			} else if (BROADCAST_ACTION_POLICY_ACCEPTED.equals(action)) {
				reportEvent(ReportEventTransaction.POLICY_ACCEPTED, null);
				sendBroadcast(new Intent(BROADCAST_ACTION_HIDE_POLICY));
			} else if (BROADCAST_ACTION_POLICY_DECLINED.equals(action)) {
				reportEvent(ReportEventTransaction.POLICY_DECLINED, null);
				sendBroadcast(new Intent(BROADCAST_ACTION_HIDE_POLICY));
			} else if (BROADCAST_ACTION_PHONE_DOCKED.equals(action)) {
				isDocked = true;
				startRollingVideo();
			} else if (BROADCAST_ACTION_PHONE_UNDOCKED.equals(action)) {
				isDocked = false;
				stopRollingVideo();
			} else if (BROADCAST_ACTION_DELETE_ROLLING_VIDEO_FILES.equals(action)) {
				// Deletes rolling clips except those whose file name equals the name of a clip
				// still waiting in hardEventClips; the lock keeps the map from changing during the
				// check.
				new VideoArchive(AppService.this, getUserid()).deleteAllRollingVideoFiles(new VideoArchive.IDeleteFileChecker() {
					public boolean isFileOKToDelete(String filename) {
						synchronized (hardEventClips) {
							for (String clip : hardEventClips.keySet())
								if (clip != null && new File(clip).getName().equals(filename))
									return false;
						}
						return true;
					}
				});
			} else if (GARMIN_BROADCAST_ACTION_MINICAM_VIDEO_DONE.equals(action)) {
				// The incident time replaces the event's default time only when the broadcast
				// carries one; the type is unknown because the mini cam sends none.
				VehicleEvent event = new VehicleEvent();
				if (intent.getStringExtra(GARMIN_EXTRA_INCIDENT_TIMESTAMP) != null)
					event.time = intent.getStringExtra(GARMIN_EXTRA_INCIDENT_TIMESTAMP);
				event.eventType = Trip.EVENT_TYPE_UNKNOWN;
				uploadVideo(intent.getStringExtra(GARMIN_EXTRA_VIDEO_FILENAME), event);
			} else if (BROADCAST_ACTION_GEOTAB_USB_CONNECTED.equals(action)) {
				isGeotabUsbConnected = true;
			} else if (BROADCAST_ACTION_NEW_BEACON_CALIBRATION.equals(action)) {
				beaconCalibration = BeaconCalibration.createFromFile();
			} else if (AccelBeaconService.BROADCAST_ACTION_PEDAL_DOWN.equals(action)) {
				// Goes straight to speedLimitExceeded, without the time fence and driver's seat
				// checks that speedChanged applies; later readings keep blocking while isPedalDown
				// holds, if those checks pass.
				isPedalDown = true;
				speedLimitExceeded(latestSpeedMph);
			} else if (AccelBeaconService.BROADCAST_ACTION_PEDAL_UP.equals(action)) {
				isPedalDown = false;
				// Starts the stop-light countdown; blocking ends only when a later reading finds
				// the stop-light time passed.
				belowLimit();
			} else if (AccelBeaconService.BROADCAST_ACTION_ROLLOVER.equals(action)) {
				reportEvent(ReportEventTransaction.ROLLOVER, null);
			} else if (BROADCAST_ACTION_BLUE_PARROT_STATUS_CHANGE.equals(action)) {
				int status = intent.getIntExtra(BROADCAST_EXTRA_BLUE_PARROT_STATUS, -1);
				// A missing extra gives -1 and leaves the status as it was.
				if (status >= 0)
					blueParrotHeadsetStatus = BlueParrotHeadsetStatus.values()[status];
			} else if (GeofenceIntentService.BROADCAST_ACTION_GEOFENCE_ENTER.equals(action)) {
				currentSecurityCircleKey = intent.getStringExtra(GeofenceIntentService.EXTRA_SECURITY_CIRCLE_KEY);
			} else if (GeofenceIntentService.BROADCAST_ACTION_GEOFENCE_EXIT.equals(action)) {
				if (intent.getStringExtra(GeofenceIntentService.EXTRA_SECURITY_CIRCLE_KEY).equals(currentSecurityCircleKey))
					currentSecurityCircleKey = null;
			} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				// The system's phone-state broadcast gives the state and, when it is known, the
				// incoming number.
				phoneStateChanged(intent.getStringExtra(TelephonyManager.EXTRA_STATE), intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			}
		}
	};

	/**
	 * A new plain thread per call, not a pool; the runnables passed here catch and log their own
	 * exceptions.
	 */
	static void inBackground(Runnable work) {
		new Thread(work).start();
	}

	/**
	 * The company server's address: the default host and port from resources, unless PREFS
	 * overrides them.
	 */
	public static ServerProperties getServerProperties(Context context) {
		// Without saved overrides the host and port come from R.string.server_host and
		// R.string.server_port; either key can be overridden alone.
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		return new ServerProperties(prefs.getString(PREFS_SERVER_HOST, context.getString(R.string.server_host)),
				prefs.getString(PREFS_SERVER_PORT, context.getString(R.string.server_port)));
	}

	String getUserid() {
		// Null until verifyPhoneNumber stores the id the server returned.
		return getSharedPreferences(PREFS, 0).getString(PREFS_USERID, null);
	}

	/**
	 * Asks the server for the user with this phone number; a known user's settings are then
	 * fetched, persisted and applied.
	 */
	void verifyPhoneNumber() {
		try {
			// Runs on a background thread from the receiver, since the transaction goes over the
			// network.
			DomainObject reply = new GetUserByPhoneNumberTransaction(getServerProperties(this), getMyPhoneNumber()).execute();
			if (reply != null && reply.isUser() && ((User) reply).isValidUser()) {
				// The id is committed before fetchSettings, which reads it back through getUserid
				// for every request.
				getSharedPreferences(PREFS, 0).edit().putString(PREFS_USERID, ((User) reply).getUserid()).commit();
				// A throw from fetchSettings skips the success broadcast, the policy and polling;
				// the catch below only logs it.
				fetchSettings();
				sendBroadcast(new Intent(BROADCAST_ACTION_VERIFICATION_SUCCESSFUL));
				showPolicy();
				startCommandPolling();
			} else if (reply != null && reply.isError() && ((ErrorMessage) reply).isUserNotFound()) {
				sendBroadcast(new Intent(BROADCAST_ACTION_VERIFICATION_FAILED));
			} else {
				DumpLogger.log("AppService. Verification got no answer from the server");
			}
		} catch (Exception e) {
			DumpLogger.log("AppService. Verification failed", e);
		}
	}

	void fetchSettings() throws Exception {
		// One request per settings type; a null or error reply keeps the object already held,
		// while a good one is persisted and replaces its field. applySettings runs once, after all
		// six.
		String[] types = {GetPledgeSettingsTransaction.PLEDGE_FEATURES, GetPledgeSettingsTransaction.ORGANIZATION_CUSTOMIZATION,
				GetPledgeSettingsTransaction.BARNYARD_FEATURES, GetPledgeSettingsTransaction.WHITELIST_PHONE_NUMBERS,
				GetPledgeSettingsTransaction.TIME_FENCE_LIST, GetPledgeSettingsTransaction.SECURITY_ZONE};
		for (String type : types) {
			DomainObject settings = new GetPledgeSettingsTransaction(getServerProperties(this), getUserid(), type).execute();
			if (settings == null || settings.isError())
				continue;
			settings.persist();
			if (settings.isPledgeFeatures())
				thePledgeFeatures = (PledgeFeatures) settings;
			else if (settings.isOrganizationCustomization())
				anOrganizationCustomization = (OrganizationCustomization) settings;
			else if (settings.isBarnyardFeatures())
				barnyardFeatures = (BarnyardFeatures) settings;
			else if (settings.isWhitelistPhoneNumbers())
				whiteListPhoneNumbers = (WhiteListPhoneNumbers) settings;
			else if (settings.isTimeFenceList())
				timeFenceList = (TimeFenceList) settings;
			else if (settings.isSecurityZone())
				securityZone = (SecurityZone) settings;
		}
		applySettings();
	}

	void restoreSettings() {
		// Each object reloads its own stored copy in place, then the whole set is applied.
		thePledgeFeatures.restore();
		anOrganizationCustomization.restore();
		barnyardFeatures.restore();
		whiteListPhoneNumbers.restore();
		timeFenceList.restore();
		securityZone.restore();
		applySettings();
	}

	/**
	 * Hands the settings to the screens and parts that read them.
	 */
	void applySettings() {
		// Pushes the current objects into the static fields of screens and helpers, so they must
		// be pushed again whenever fetchSettings replaces one.
		anOrganizationCustomization.setContext(this);
		AssociatePledgeActivity.thePledgeFeatures = thePledgeFeatures;
		AssociatePledgeActivity.anOrganizationCustomization = anOrganizationCustomization;
		AssociatePledgeActivity.useManDownButton = barnyardFeatures.useManDown;
		PledgeHomeScreen.anOrganizationCustomization = anOrganizationCustomization;
		DumpLogger.appService = this;
		DumpLogger.myPhoneNumber = getMyPhoneNumber();
		// A saved Dropbox host is used for all four of the client's endpoints; without one the
		// factory's host is left as it is.
		String dropboxHost = getSharedPreferences(PREFS, 0).getString(PREFS_DROPBOX_HOST, null);
		if (dropboxHost != null)
			DropboxClientFactory.host = new DbxHost(dropboxHost, dropboxHost, dropboxHost, dropboxHost);
		// startParts runs on the main thread: applySettings is called both from onCreate and from
		// the verification thread, and the post also defers it until onCreate has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				startParts();
			}
		});
		if (gpsSpeedDetector != null && gpsFrequency != anOrganizationCustomization.gpsFrequency) {
			// the detector asks for updates at its frequency once, so a new one takes a restart
			gpsSpeedDetector.cleanup();
			startSpeedDetector();
		}
		// The old time keeper is stopped before a new one is built, so at most one runs; with no
		// fences none runs and isInsideTimeFence is true.
		if (localTime != null)
			localTime.stop();
		localTime = null;
		if (timeFenceList.size() > 0) {
			localTime = new LocalTime();
			localTime.currentDateTime = Calendar.getInstance();
			localTime.previousDateTime = Calendar.getInstance();
			localTime.setTimeFenceList(timeFenceList);
			localTime.setTimeFenceListener(this);
			localTime.start();
		}
	}

	/**
	 * Reports an event of the driver to the server, in the background.
	 */
	void reportEvent(final String eventType, final Intent extras) {
		// Only the minutes, emergency and notdriving extras are copied; lat and lon are read when
		// the thread runs, so a fix that arrives in between is the one sent.
		inBackground(new Runnable() {
			public void run() {
				try {
					Transaction report = new ReportEventTransaction(getServerProperties(AppService.this), getUserid(), getMyPhoneNumber(), eventType);
					for (String key : new String[] {"minutes", "emergency", "notdriving"})
						if (extras != null && extras.getStringExtra(key) != null)
							report.addKeyValue(key, extras.getStringExtra(key));
					report.addKeyValue("lat", String.valueOf(latitude));
					report.addKeyValue("lon", String.valueOf(longitude));
					report.execute();
				} catch (Exception e) {
					DumpLogger.log("AppService. Report of " + eventType + " failed", e);
				}
			}
		});
	}

	/**
	 * The org's policy page on NotificationActivity, when the org has a policy URL.
	 */
	void showPolicy() {
		// Runs on the verification thread, since it reads the policy URL over the network.
		if (anOrganizationCustomization.policyURL == null || anOrganizationCustomization.policyURL.length() == 0)
			return;
		String policyText = null;
		try (InputStream in = new URL(anOrganizationCustomization.policyURL).openStream()) {
			// The \A delimiter makes next() return the whole stream as one token; if reading
			// fails, the screen still opens with a null policyText.
			policyText = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			DumpLogger.log("AppService. Reading the policy failed: " + e.getMessage());
		}
		Intent intent = new Intent(this, NotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("policyText", policyText);
		intent.putExtra("phoneNumber", getMyPhoneNumber());
		intent.putExtra("quizUrl", anOrganizationCustomization.quizURL);
		startActivity(intent);
	}

	/**
	 * Asks the server for this phone's commands at a steady interval, on its own thread,
	 * until the service ends.
	 */
	synchronized void startCommandPolling() {
		// The method is synchronized, so onCreate and verifyPhoneNumber cannot both start a
		// poller.
		if (commandPoller != null)
			return;
		commandPoller = new Thread() {
			public void run() {
				// The loop compares identity, not null, so a poller that has been replaced also
				// stops.
				while (commandPoller == this) {
					pollCommands();
					try {
						sleep(COMMAND_POLL_PERIOD);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		commandPoller.start();
	}

	/**
	 * Handles each queued command until the server has none left.
	 */
	void pollCommands() {
		try {
			DomainObject command;
			// Fetches again until the server replies null or an error; an exception ends this
			// round, and the next round starts after COMMAND_POLL_PERIOD.
			while ((command = new GetCommandTransaction(getServerProperties(this), getMyPhoneNumber()).execute()) != null
					&& !command.isError())
				handleCommand(command);
		} catch (Exception e) {
			DumpLogger.log("AppService. Getting a command failed", e);
		}
	}

	void handleCommand(DomainObject command) throws Exception {
		DumpLogger.log("AppService. Command " + command.getOriginalXML());
		if (command.isSafeCommMessage()) {
			SafeCommMessage message = (SafeCommMessage) command;
			// An uninstall command opens UninstallActivity and stores nothing.
			if (message.isUninstall()) {
				startActivity(new Intent(this, UninstallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;
			}
			// The message is stored, the list screen refreshed and the printer fed before any
			// warning plays.
			MessageDataSource messages = new MessageDataSource(this);
			messages.open();
			messages.insert(message.getMessage(), message.getFrom(), message.getAddress());
			messages.close();
			sendBroadcast(new Intent(MessageListActivity.BROADCAST_ACTION_REFRESH_MESSAGE_LIST));
			printMessage(message.toMessageString());
			// A warning needs both the user's play-warning feature and the message's own flag; if
			// blocking had muted the phone, it is unmuted first and the flag records that audio
			// was let through for it.
			if (thePledgeFeatures.isPlayWarning && message.isPlayWarning()) {
				if (isMuted) {
					setMuted(false);
					isTemporarilyAllowAudioForBarnyard = true;
				}
				message.playWarning(this);
			}
		} else if (command.isSafeCommGetHealthMessage()) {
			sendCommandReply(SendCommandReplyTransaction.HEALTH, new DeviceStatusReporter(this).toXML());
		} else if (command.isSafeCommGetDumpFile()) {
			DumpLogger.uploadDumpFileAsync(getMyPhoneNumber(), null, null, false, false);
		} else if (command.isSafeCommGetDrivingStatus()) {
			// With speed 42.0 while blocking the body is
			// <drivingStatus><speed>42.0</speed><blocking>1</blocking></drivingStatus>.
			sendCommandReply(SendCommandReplyTransaction.DRIVING_STATUS, "<drivingStatus><speed>" + latestSpeedMph
					+ "</speed><blocking>" + (isBlocking ? "1" : "0") + "</blocking></drivingStatus>");
		} else if (command.isSafeCommTracking()) {
			// Switches the location reports sent from locationChanged on or off.
			isTracking = ((SafeCommTracking) command).isStartTracking;
		}
	}

	void sendCommandReply(String replyType, String body) throws Exception {
		new SendCommandReplyTransaction(getServerProperties(this), getMyPhoneNumber(), replyType, body).execute();
	}

	/**
	 * While docked, with the org's hardDrivingVideoSeconds and the user's nfcVideo, the
	 * rolling video records and hard driving events keep their clip.
	 */
	void startRollingVideo() {
		OrganizationCustomization org = anOrganizationCustomization;
		// Rolling video needs hardDrivingVideoSeconds above 0 and the user's NFC video feature;
		// nothing starts otherwise.
		if (org.hardDrivingVideoSeconds <= 0 || !thePledgeFeatures.isNFCVideoRecording)
			return;
		// The recorder is built once and reused on later docks; one already recording keeps
		// rolling instead of starting over.
		if (rollingVideoRecorder == null) {
			rollingVideoRecorder = new RollingVideoRecorder(getUserid(), this, this, org.hardDrivingVideoSeconds, true);
			rollingVideoRecorder.setVideoStopListener(this);
		}
		if (rollingVideoRecorder.isRecording())
			rollingVideoRecorder.keepRolling();
		else
			rollingVideoRecorder.start();
		// The acceleration and compass handlers start only when the org has non-zero thresholds,
		// and only once while docked.
		if (accelerationEventHandler == null && org.hasAccelerationThresholdsAndAreNonZero()) {
			compassChangeHandler = new CompassChangeHandler(this, null);
			accelerationEventHandler = new AccelerationEventHandler(this, org.accelerationEventThresholds, this);
		}
	}

	void stopRollingVideo() {
		// The recorder object stays for the next dock; the sensor handlers are dropped and built
		// again by startRollingVideo.
		if (rollingVideoRecorder != null)
			rollingVideoRecorder.stop();
		if (accelerationEventHandler != null)
			accelerationEventHandler.stop();
		if (compassChangeHandler != null)
			compassChangeHandler.stop();
		accelerationEventHandler = null;
		compassChangeHandler = null;
	}

	@Override
	public void hardBrake(float gForce, Date dateTime) {
		hardDrivingEvent(Trip.EVENT_TYPE_HARD_BRAKE, gForce, dateTime);
	}

	@Override
	public void hardRightTurn(float gForce, Date dateTime) {
		hardDrivingEvent(Trip.EVENT_TYPE_HARD_RIGHT_TURN, gForce, dateTime);
	}

	@Override
	public void hardLeftTurn(float gForce, Date dateTime) {
		hardDrivingEvent(Trip.EVENT_TYPE_HARD_LEFT_TURN, gForce, dateTime);
	}

	@Override
	public void hardSpeedUp(float gForce, Date dateTime) {
		hardDrivingEvent(Trip.EVENT_TYPE_HARD_ACCEL, gForce, dateTime);
	}

	/**
	 * Speeding callbacks from the acceleration handler are ignored; blocking follows speedChanged
	 * instead.
	 */
	@Override
	public void hardDrivingStartSpeeding(Date dateTime) {
	}

	@Override
	public void hardDrivingStopSpeeding(Date dateTime) {
	}

	/**
	 * The clip now recording records on for the org's seconds, then is kept and uploaded.
	 */
	void hardDrivingEvent(int eventType, float gForce, Date dateTime) {
		// The field is copied once, so the check and the use below see the same recorder.
		RollingVideoRecorder recorder = rollingVideoRecorder;
		if (recorder == null || !recorder.isRecording())
			return;
		VehicleEvent event = new VehicleEvent(dateTime);
		event.eventType = eventType;
		event.gForce = gForce;
		synchronized (hardEventClips) {
			// continueRecording gives the file name of the clip now recording, the key
			// onVideoRecordingDone looks up; a second event on the same clip replaces the first.
			hardEventClips.put(recorder.continueRecording(anOrganizationCustomization.hardDrivingVideoSeconds), event);
		}
	}

	@Override
	public void onVideoRecordingDone(String outputFilename) {
		VehicleEvent event;
		synchronized (hardEventClips) {
			// Clips without an event are plain rolling footage and are left alone; a clip with one
			// goes to copyFile and is uploaded with its event.
			event = hardEventClips.remove(outputFilename);
		}
		if (event != null) {
			rollingVideoRecorder.copyFile(outputFilename);
			uploadVideo(outputFilename, event);
		}
	}

	@Override
	public void onVideoStopped() {
		DumpLogger.log("AppService. Rolling video stopped");
	}

	/**
	 * A video goes to the org's FTP site, or its Dropbox, or else the company server; in
	 * the background.
	 */
	void uploadVideo(final String filename, final VehicleEvent event) {
		// Serial number and position are set on the calling thread, from the last fix.
		event.serialNumber = getMyPhoneNumber();
		event.latitude = String.valueOf(latitude);
		event.longitude = String.valueOf(longitude);
		inBackground(new Runnable() {
			public void run() {
				OrganizationCustomization org = anOrganizationCustomization;
				String name = new File(filename).getName();
				try {
					// Over FTPS the trip event is updated only when the upload reports success.
					if (org.hasFTPHostName()) {
						if (new FTPSite(org.ftpHostname, org.ftpUserid, org.ftpPassword).uploadFileUsingFTPS(filename, true))
							new UpdateTripEventWithVideoTransaction(getServerProperties(AppService.this), getUserid(), "", name).execute();
					} else if (org.useDropbox) {
						// The file goes to the Dropbox root under its own name, and the id Dropbox
						// returns is sent to the server.
						DropboxClientFactory.init(org.dropboxAccessToken);
						try (InputStream in = new FileInputStream(filename)) {
							FileMetadata metadata = DropboxClientFactory.getClient().files().upload("/" + name).uploadAndFinish(in);
							new UpdateTripEventWithDropboxFileID(getServerProperties(AppService.this), getUserid(), "", metadata.getId(), name).execute();
						}
					} else {
						// Without FTP or Dropbox, the file and its event go to the company server.
						new UploadVideoTransaction(getServerProperties(AppService.this), new VideoFileAndTrip(filename, null, event)).uploadAppendFile();
					}
				} catch (Exception e) {
					DumpLogger.log("AppService. Video upload failed: " + name, e);
				}
			}
		});
	}

	/**
	 * Starts, on the main thread, the parts that the settings switch on.
	 */
	void startParts() {
		// The dash cam server, beacon helper and OBD device are built only once; the pedal beacon
		// and BlueParrot services and the geofences are requested again on each call.
		startDashCamServer();
		if (thePledgeFeatures.isUsingBeacon && beaconHelper == null) {
			beaconHelper = new BeaconHelper(getApplication(), this, null, null, this);
			beaconHelper.initialize();
		}
		if (thePledgeFeatures.isBeaconPedal)
			startAccelBeacon();
		if (thePledgeFeatures.isBlueParrot)
			startService(new Intent(this, BlueParrotService.class));
		if (securityZone.hasSecurityCircles())
			registerSecurityCircles();
		if (thePledgeFeatures.isOBD && obdDevice == null)
			startObd();
	}

	@Override
	public void onBeaconServiceConnect() {
		// Ranging begins once the beacon service is bound.
		beaconHelper.startRanging();
	}

	/**
	 * The nearest beacon's distance, for the calibration screen and beaconLock.
	 */
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		double nearest = -1;
		// Keeps the smallest distance; for beacons at 2.1 m and 0.7 m it is 0.7.
		for (Beacon beacon : beacons)
			if (nearest < 0 || beacon.getDistance() < nearest)
				nearest = beacon.getDistance();
		// An empty ranging keeps the last distance and sends nothing.
		if (nearest < 0)
			return;
		beaconDistanceMeters = nearest;
		sendBroadcast(new Intent(BROADCAST_ACTION_DID_RANGE_BEACON).putExtra(BROADCAST_EXTRA_BEACON_DISTANCE_METERS, nearest));
	}

	/**
	 * With beaconLock only the driver is blocked: the phone is no farther from the beacon than
	 * the calibrated driver's seat.
	 */
	boolean isInDriversSeat() {
		// Without beaconLock or a saved calibration every phone counts as the driver's. With both
		// and a seat calibrated at 0.8 m, a reading of 0.5 m blocks and 1.2 m does not; before any
		// reading nothing blocks.
		if (!thePledgeFeatures.isBeaconLock || !BeaconCalibration.hasBeaconCalibration())
			return true;
		return beaconDistanceMeters >= 0 && beaconDistanceMeters <= beaconCalibration.getDriversSeatDistance();
	}

	/**
	 * The pedal beacon's service once its g-force calibration exists; until then, the
	 * calibration dialog.
	 */
	void startAccelBeacon() {
		// With no calibration file yet the service is not started; the main thread gets
		// CalibrateBeaconRunnable instead.
		if (!AccelBeaconService.doesBeaconCalibrationFileExist(this)) {
			new Handler(Looper.getMainLooper()).post(new CalibrateBeaconRunnable(this));
			return;
		}
		startService(new Intent(this, PledgeVariables.USE_GEN1_CAMERA ? AccelBeaconGen1CameraService.class : AccelBeaconService.class));
	}

	/**
	 * Takes the pedal beacon's next reading as its resting position, saves it where
	 * AccelBeaconService reads it, then starts that service.
	 */
	void calibratePedalBeacon() {
		final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		adapter.startLeScan(new BluetoothAdapter.LeScanCallback() {
			// The scan can report again before stopLeScan takes effect, so the flag keeps a second
			// reading from being written.
			boolean saved = false;

			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				for (AccelBeaconService.AdRecord ad : AccelBeaconService.AdRecord.parseScanRecord(scanRecord)) {
					// Records that parseAdRecord rejects are skipped; on success the readings are
					// taken from AccelBeacon's static g-force fields.
					if (saved || !AccelBeacon.parseAdRecord(ad.data, ad.length))
						continue;
					saved = true;
					adapter.stopLeScan(this);
					try (FileWriter writer = new FileWriter(AccelBeaconService.getCalibrationFilename(AppService.this))) {
						writer.write(new Gson().toJson(new AccelerometerValues(AccelBeacon.xGForce, AccelBeacon.yGForce, AccelBeacon.zGForce)));
					} catch (IOException e) {
						DumpLogger.log("AppService. Saving the beacon calibration failed", e);
					}
					// With the file now written, startAccelBeacon starts the service instead of
					// asking for calibration.
					startAccelBeacon();
				}
			}
		});
	}

	/**
	 * The user's security zone circles as geofences for GeofenceIntentService.
	 */
	void registerSecurityCircles() {
		// The enter trigger at registration fires for a circle the phone is already in, so
		// currentSecurityCircleKey is set without moving; each circle's key becomes the request id
		// sent back with its transitions.
		GeofencingRequest.Builder request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		for (SecurityCircle circle : securityZone.securityCircles)
			request.addGeofence(new Geofence.Builder().setRequestId(circle.key)
					.setCircularRegion(circle.latitude, circle.longitude, circle.radius)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on each registration.
		PendingIntent geofenceIntent = PendingIntent.getService(this, 0, new Intent(this, GeofenceIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		LocationServices.getGeofencingClient(this).addGeofences(request.build(), geofenceIntent)
				.addOnFailureListener(new OnFailureListener() {
					public void onFailure(Exception e) {
						DumpLogger.log("AppService. Security zone geofences not added", e);
					}
				});
	}

	/**
	 * The OBD adapter's vehicle speed feeds the driving job like GPS speed.
	 */
	void startObd() {
		// Built on the calling thread; connecting and starting run in the background, and a
		// failure is only logged.
		obdDevice = new OBDDevice(this, this, 1000);
		inBackground(new Runnable() {
			public void run() {
				try {
					obdDevice.connectDevice();
					obdDevice.start();
				} catch (Exception e) {
					DumpLogger.log("AppService. OBD device not connected", e);
				}
			}
		});
	}

	@Override
	public void onDeviceConnected() {
		DumpLogger.log("AppService. OBD device connected");
	}

	@Override
	public void onDeviceNotFound() {
		DumpLogger.log("AppService. OBD device not found");
	}

	@Override
	public void onCommunicationException() {
		DumpLogger.log("AppService. OBD communication failed");
	}

	@Override
	public void onNoData() {
		DumpLogger.log("AppService. OBD device has no speed");
	}

	@Override
	public void onVehicleSpeed(int speedInMPH, double latitude, double longitude) {
		// OBD speed takes the same path as GPS speed but leaves the stored position unchanged.
		speedReading(speedInMPH);
	}

	/**
	 * With btPrinter, a dispatcher message is printed, on a thread of its own (the printer
	 * shows toasts and waits).
	 */
	void printMessage(final String text) {
		// Printing needs both the user's printer feature and the build's BLUETOOTH_PRINTER flag.
		if (!thePledgeFeatures.isBTPrinter || !PledgeVariables.BLUETOOTH_PRINTER)
			return;
		if (citizenPrinter == null) {
			citizenPrinter = new CitizenPrinter(this);
			// One HandlerThread, made with the printer, runs the prints one after another in order
			// without holding up the poller.
			HandlerThread printerThread = new HandlerThread("printer");
			printerThread.start();
			printerHandler = new Handler(printerThread.getLooper());
		}
		printerHandler.post(new Runnable() {
			public void run() {
				citizenPrinter.print(text);
			}
		});
	}

	/**
	 * The Wi-Fi dash cam's upload server, with the org's useIONDashCam.
	 */
	void startDashCamServer() {
		// The dash cam server is set up once, and only with the org's useIONDashCam.
		if (!anOrganizationCustomization.useIONDashCam || httpFileUploadServer != null)
			return;
		httpFileUploadServer = new HttpFileUploadServer(this, anOrganizationCustomization.accelerationEventThresholds, getMyPhoneNumber());
		try {
			httpFileUploadServer.setUp();
		} catch (IOException e) {
			DumpLogger.log("AppService. Dash cam server failed", e);
			// After a failed setup the field is cleared so that a later startParts tries again.
			httpFileUploadServer = null;
			return;
		}
		inBackground(new Runnable() {
			public void run() {
				// The firmware is fetched in the background once the server is up.
				downloadDashCamFirmware();
			}
		});
	}

	@Override
	public void onDashCamVideoUploaded(VideoMetadata videoMetadata) {
		VehicleEvent event = new VehicleEvent();
		if (videoMetadata.utcDateTime != null)
			event.time = videoMetadata.utcDateTime;
		int type = videoMetadata.hardDrivingEventType;
		// hardDrivingEventType 2 gives EVENT_TYPE_HARD_LEFT_TURN; 7 or -1 give EVENT_TYPE_UNKNOWN.
		event.eventType = type >= 0 && type < DASH_CAM_EVENT_TYPES.length ? DASH_CAM_EVENT_TYPES[type] : Trip.EVENT_TYPE_UNKNOWN;
		event.gForce = videoMetadata.getAccelerationAsFloat();
		uploadVideo(videoMetadata.videoFilename, event);
	}

	@Override
	public String getDashCamFirmwareVersion() {
		// The firmware getters read the current organization settings at each call, so new
		// settings take effect without restarting the server.
		return anOrganizationCustomization.dashCamVersion;
	}

	@Override
	public String getDashCamFirmwareVersionDownloadURL() {
		return anOrganizationCustomization.dashCamDownloadURL;
	}

	@Override
	public String getDashCamFirmwareCheckSumMD5() {
		return anOrganizationCustomization.dashCamFirmwareCheckSumMD5;
	}

	/**
	 * Where the firmware from the org's download URL is saved; none without a URL.
	 */
	@Override
	public String getDashCamFirmwareDownloadedFilename() {
		String url = anOrganizationCustomization.dashCamDownloadURL;
		if (url == null || url.length() == 0)
			return null;
		return anOrganizationCustomization.createLocalFirmwareFilename();
	}

	/**
	 * Fetches the org's dash cam firmware unless the file there already has its MD5.
	 */
	void downloadDashCamFirmware() {
		String file = getDashCamFirmwareDownloadedFilename();
		// A file whose digest already matches the org's checksum is kept; a missing, unreadable or
		// different file is downloaded over it.
		if (file == null || MD5.checkMD5(anOrganizationCustomization.dashCamFirmwareCheckSumMD5, new File(file)))
			return;
		try (InputStream in = new URL(anOrganizationCustomization.dashCamDownloadURL).openStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} catch (IOException e) {
			DumpLogger.log("AppService. Firmware download failed", e);
		}
	}

	/**
	 * On a Garmin device, the Fleet Drive app's mini dash cams and the Garmin dash cam.
	 */
	void bindGarminDashCams() {
		if (!Build.MANUFACTURER.contains("Garmin"))
			return;
		// DashCamMiniApiEventHandler gets this service before binding, so it has it when the bound
		// services report.
		DashCamMiniApiEventHandler.appService = this;
		DashCamMiniApiBinder.getInstance(this).doBindService();
		DashCamBinder.getInstance(this).doBindService();
	}

	void startSpeedDetector() {
		// The frequency used is stored so that applySettings can tell when the org changes it.
		gpsFrequency = anOrganizationCustomization.gpsFrequency;
		gpsSpeedDetector = new GPSSpeedDetector(this, this, gpsFrequency);
		gpsSpeedDetector.start();
	}

	/**
	 * The touch overlay over other apps: a touch or key while blocking brings the block screen back.
	 */
	void addHUDView() {
		try {
			hudView = new HUDView(this);
			// A 1x1 window that takes no focus but, with FLAG_WATCH_OUTSIDE_TOUCH, hears touches
			// outside it; the window type depends on the Android version.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT);
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(hudView, params);
		} catch (Exception e) {
			// When the window cannot be added, blocking still works but touches do not bring the
			// block screen back.
			hudView = null;
			DumpLogger.log("AppService. No touch overlay: " + e.getMessage());
		}
	}

	@Override
	public void currentSpeedChanged(float gpsSpeed, long timeOfFix, double latitude, double longitude) {
		// The position is stored before the speed is handled, so events raised by this reading
		// carry its location.
		locationChanged(latitude, longitude);
		speedReading(gpsSpeed);
	}

	/**
	 * A speed from GPS or OBD: to the main screen, then to the blocking rules.
	 */
	void speedReading(float speed) {
		// Any speed above 0 counts as moving for hasDeviceNotMovedForALongTime.
		if (speed > 0)
			lastMovedTime = System.currentTimeMillis();
		Intent intent = new Intent(BROADCAST_ACTION_SHOWSPEED);
		// The screen gets the speed rounded, so 37.6 is sent as "38".
		intent.putExtra("speed", String.valueOf(Math.round(speed)));
		sendBroadcast(intent);
		speedChanged(speed);
	}

	/**
	 * Above the org's speed limit (its OBD limit, when set, with OBD; inside a time fence when the
	 * user has fences) the phone is blocked; once the speed has stayed below it for the org's
	 * stop-light time it is released.
	 */
	synchronized void speedChanged(float speed) {
		latestSpeedMph = speed;
		OrganizationCustomization org = anOrganizationCustomization;
		// With OBD, an obdSpeedLimit of 45 and a speedLimit of 20, the limit is 45; with an
		// obdSpeedLimit of 0 it falls back to 20.
		float limit = thePledgeFeatures.isOBD && org.obdSpeedLimit > 0 ? org.obdSpeedLimit : org.speedLimit;
		// A speed equal to the limit counts as below it.
		if ((speed > limit || isPedalDown) && isInsideTimeFence() && isInDriversSeat()) {
			speedLimitExceeded(speed);
		} else {
			belowLimit();
		}
	}

	synchronized void belowLimit() {
		long now = System.currentTimeMillis();
		// Nothing is timed while not blocking, so belowLimitSince stays 0.
		if (!isBlocking)
			return;
		if (belowLimitSince == 0)
			belowLimitSince = now;
		// stopLightTime is in seconds: with 30, a below-limit reading at t=0 starts the count, one
		// at t=20 s changes nothing, and one at t=31 s stops blocking.
		if (now - belowLimitSince >= anOrganizationCustomization.stopLightTime * 1000L)
			stopBlocking();
	}

	boolean isInsideTimeFence() {
		return localTime == null || timeFenceList.isInsideAFence(localTime);
	}

	@Override
	public synchronized void speedLimitExceeded(float speed) {
		// Any over-limit reading restarts the stop-light countdown, even during an unlock.
		belowLimitSince = 0;
		// During an unlock nothing blocks, and isBlocking stays as stopBlocking left it.
		if (System.currentTimeMillis() < overrideUntil)
			return;
		if (!isBlocking) {
			// Only the first over-limit reading announces blocking and mutes; later ones only
			// check the screen.
			isBlocking = true;
			sendBroadcast(new Intent(BROADCAST_ACTION_START_BLOCKUI));
			if (thePledgeFeatures.isMuteAllSounds)
				muteAllSounds();
		}
		// A skip lets exactly one reading pass; the next one reopens the screen if it is down.
		if (skipOneSpeedExceeded)
			skipOneSpeedExceeded = false;
		else if (!isBlockScreenUp)
			showBlockScreen();
	}

	synchronized void stopBlocking() {
		isBlocking = false;
		isBlockScreenUp = false;
		belowLimitSince = 0;
		sendBroadcast(new Intent(BROADCAST_ACTION_HIDE));
		// The streams are unmuted only if isMuted is set, by blocking or by a warning.
		if (isMuted)
			setMuted(false);
	}

	void showBlockScreen() {
		Intent intent = new Intent(this, AssociatePledgeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String[] unlockTimes = {anOrganizationCustomization.unlockTime1, anOrganizationCustomization.unlockTime2,
				anOrganizationCustomization.unlockTime3, anOrganizationCustomization.unlockTime4,
				anOrganizationCustomization.unlockTime5, anOrganizationCustomization.unlockTime6};
		for (int i = 0; i < unlockTimes.length; i++)
			intent.putExtra("minute" + (i + 1), unlockTimes[i]);
		startActivity(intent);
		// Marked as up at once, before the screen confirms with BLOCKUI_CREATED, so readings in
		// between do not start it again.
		isBlockScreenUp = true;
	}

	/**
	 * The driver unlocked the block screen: nothing blocks for the minutes given, and the unlock
	 * is reported to the server.
	 */
	synchronized void overrideBlocking(String minutes, String emergency, String notDriving) {
		// The minutes arrive as text: "15", even with spaces around it, gives an unlock of 900000
		// ms from now.
		overrideUntil = System.currentTimeMillis() + Integer.parseInt(minutes.trim()) * 60 * 1000L;
		stopBlocking();
		reportEvent(ReportEventTransaction.UNLOCK, new Intent().putExtra("minutes", minutes)
				.putExtra("emergency", emergency).putExtra("notdriving", notDriving));
	}

	/**
	 * Tells the block screen about calls; while blocking, the features hang up or send to
	 * voicemail a call from a number that is not whitelisted.
	 */
	void phoneStateChanged(String state, String number) {
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			sendBroadcast(new Intent(BROADCAST_ACTION_INCOMING_PHONE_NUMBER).putExtra("number", number));
			// While blocking with the hang-up or voicemail feature, a whitelisted number rings
			// through and a null or unlisted one is ended; both features end the call the same way
			// here.
			if (isBlocking && (thePledgeFeatures.isHangup || thePledgeFeatures.isSendToVoiceMail)
					&& !(number != null && whiteListPhoneNumbers.contains(number)))
				endCall();
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			sendBroadcast(new Intent(BROADCAST_ACTION_PHONE_OFFHOOK));
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			sendBroadcast(new Intent(BROADCAST_ACTION_PHONE_ONHOOK));
		}
	}

	void endCall() {
		try {
			((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
		} catch (Exception e) {
			DumpLogger.log("AppService. Could not end the call: " + e.getMessage());
		}
	}

	@Override
	public void acquiringSpeed() {
	}

	@Override
	public void locationChanged(final double latitude, final double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		// Tracking sends each fix to the server on its own thread.
		if (isTracking)
			inBackground(new Runnable() {
				public void run() {
					try {
						// A fix at 40.5, -74.2 is sent as
						// <loc><lat>40.5</lat><lon>-74.2</lon></loc>.
						sendCommandReply(SendCommandReplyTransaction.LOCATION, "<loc><lat>" + latitude + "</lat><lon>" + longitude + "</lon></loc>");
					} catch (Exception e) {
						DumpLogger.log("AppService. Sending the location failed", e);
					}
				}
			});
	}

	@Override
	public void gpsEnabled(String provider) {
		DumpLogger.log("AppService. Location on: " + provider);
	}

	@Override
	public void gpsDisabled(String provider) {
		DumpLogger.log("AppService. Location off: " + provider);
	}

	@Override
	public void outOfGPSRange() {
		DumpLogger.log("AppService. Out of GPS range");
	}

	@Override
	public void onTimeUpdate(Calendar time) {
	}

	@Override
	public void onTimeFenceStart() {
		DumpLogger.log("AppService. Time fence started");
	}

	@Override
	public void onTimeFenceEnd() {
		DumpLogger.log("AppService. Time fence ended");
		// Leaving a time fence ends blocking at once, without waiting out the stop-light time.
		if (isBlocking)
			stopBlocking();
	}

	/**
	 * The number saved from the SIM when there is one, else the line number with its leading
	 * country code 1, as StartServiceActivity shows it.
	 */
	public String getMyPhoneNumber() {
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		// A number saved from the SIM comes first; otherwise the line number is shaped, so
		// +15551234567 and 5551234567 both become 15551234567, and any exception gives an empty
		// string.
		String number = prefs.getString(PREFS_PHONE_NUMBER_FROM_ICCID, null);
		if (number != null)
			return number;
		try {
			number = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			if (number != null && number.startsWith("+"))
				number = number.substring(1);
			if (!number.startsWith("1"))
				number = "1" + number;
			return number;
		} catch (Exception e) {
			return "";
		}
	}

	public PledgeFeatures getPledgeFeatures() {
		return thePledgeFeatures;
	}

	public OrganizationCustomization getOrganizationCustomization() {
		return anOrganizationCustomization;
	}

	/**
	 * The org's audio URL, or null when unset so that the R.raw sound plays.
	 */
	public String getHighAlertAudioUrl() {
		return anOrganizationCustomization.hasHighAlertAudioUrl() ? anOrganizationCustomization.highAlertAudioURL : null;
	}

	public String getWarningAudioUrl() {
		return anOrganizationCustomization.hasWarningAudioUrl() ? anOrganizationCustomization.warningAudioURL : null;
	}

	public String getInformationAudioUrl() {
		return anOrganizationCustomization.hasInformationAudioUrl() ? anOrganizationCustomization.informationAudioURL : null;
	}

	public int getGPSStatus() {
		// Needs the detector built in onCreate.
		return gpsSpeedDetector.getGPSStatus();
	}

	public boolean hasDeviceNotMovedForALongTime() {
		// True once more than 3600000 ms have passed since the last reading above zero.
		return System.currentTimeMillis() - lastMovedTime > NOT_MOVED_PERIOD;
	}

	public void muteAllSounds() {
		setMuted(true);
	}

	void setMuted(boolean mute) {
		// ADJUST_MUTE and ADJUST_UNMUTE act on ring, notification and music; flags 0 show no
		// volume UI.
		isMuted = mute;
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		for (int stream : new int[] {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC})
			audioManager.adjustStreamVolume(stream, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}

	/**
	 * Asks the driver to rest the pedal, then takes the pedal beacon's reading as its
	 * calibration.
	 */
	public void displayCalibrateBeaconDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Calibrate pedal beacon")
				.setMessage("Fix the beacon on the gas pedal, take your foot off the pedal, then press OK.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						calibratePedalBeacon();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).create();
		// The service has no window of its own, so the dialog is shown as an overlay.
		showOverOtherApps(dialog);
	}

	/**
	 * Shows a dialog of a service or of the application, which have no window for it to join, over
	 * other apps.
	 */
	public static void showOverOtherApps(AlertDialog dialog) {
		// The overlay type needs the draw-over-other-apps permission; before Android O the system
		// alert type is used.
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	public void userTouchedScreen() {
		// A touch while blocking reopens the block screen even when isBlockScreenUp is set.
		if (isBlocking)
			showBlockScreen();
	}

	public void userTouchedKey() {
		// A key press counts the same as a touch.
		userTouchedScreen();
	}
}
