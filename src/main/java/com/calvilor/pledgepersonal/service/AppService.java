package com.calvilor.pledgepersonal.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.calvilor.domain.BarnyardFeatures;
import com.calvilor.domain.DomainObject;
import com.calvilor.domain.DumpLogger;
import com.calvilor.domain.ErrorMessage;
import com.calvilor.domain.OrganizationCustomization;
import com.calvilor.domain.PledgeFeatures;
import com.calvilor.domain.SecurityZone;
import com.calvilor.domain.ServerProperties;
import com.calvilor.domain.TimeFenceList;
import com.calvilor.domain.User;
import com.calvilor.domain.WhiteListPhoneNumbers;
import com.calvilor.pledgepersonal.AssociatePledgeActivity;
import com.calvilor.pledgepersonal.PledgeHomeScreen;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.accelbeacon.AccelBeaconService;
import com.calvilor.transaction.GetPledgeSettingsTransaction;
import com.calvilor.transaction.GetUserByPhoneNumberTransaction;

/**
 * The hub of the app: a foreground service that creates, starts and joins the parts (speed
 * detection, block screen, server, video, peripherals) and talks to the screens by broadcasts.
 */
public class AppService extends Service {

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
	public static final String BROADCAST_EXTRA_BEACON_DISTANCE_METERS = "com.calvilor.pledge.extra.BEACON_DISTANCE_METERS";
	public static final String BROADCAST_ACTION_NEW_BEACON_CALIBRATION = "com.calvilor.pledge.NEW_BEACON_CALIBRATION";
	public static final String BROADCAST_ACTION_BLUE_PARROT_STATUS_CHANGE = "com.calvilor.pledge.BLUE_PARROT_STATUS_CHANGE";
	public static final String BROADCAST_EXTRA_BLUE_PARROT_STATUS = "com.calvilor.pledge.extra.BLUE_PARROT_STATUS";
	public static final String GARMIN_BROADCAST_ACTION_MINICAM_VIDEO_DONE = "com.calvilor.pledge.GARMIN_MINICAM_VIDEO_DONE";
	public static final String GARMIN_EXTRA_VIDEO_FILENAME = "com.calvilor.pledge.extra.GARMIN_VIDEO_FILENAME";
	public static final String GARMIN_EXTRA_INCIDENT_TIMESTAMP = "com.calvilor.pledge.extra.GARMIN_INCIDENT_TIMESTAMP";

	public static final String PREFS = "AppServicePrefs";
	public static final String PREFS_PHONE_NUMBER_FROM_ICCID = "phoneNumberFromICCID";
	public static final String PREFS_SERVER_HOST = "serverHost";
	public static final String PREFS_SERVER_PORT = "serverPort";
	static final String PREFS_USERID = "userid";

	static final int FOREGROUND_NOTIFICATION_ID = 4711;

	public enum BlueParrotHeadsetStatus { CONNECTED, DISCONNECTED, HEADSET_OFF, HEADSET_ON }

	/**
	 * Latest speed in mph from the speed source; read by DumpLogger before uploading old logs.
	 */
	public static float latestSpeedMph = 0;

	public PledgeFeatures thePledgeFeatures = new PledgeFeatures();
	OrganizationCustomization anOrganizationCustomization = new OrganizationCustomization();
	BarnyardFeatures barnyardFeatures = new BarnyardFeatures();
	WhiteListPhoneNumbers whiteListPhoneNumbers = new WhiteListPhoneNumbers();
	TimeFenceList timeFenceList = new TimeFenceList();
	SecurityZone securityZone = new SecurityZone();
	public int currentGsmSignalStrength = 0;
	public boolean isTemporarilyAllowAudioForBarnyard = false;

	private final IBinder binder = new AppServiceBinder();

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
		startForeground(FOREGROUND_NOTIFICATION_ID, AccelBeaconService.getNotificationBuilder(this,
				"com.calvilor.AssociatePledge.CHANNEL_ID_APPSERVICE", NotificationManager.IMPORTANCE_LOW)
				.setOngoing(true).setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("Do NOT Text and Drive").build());
		IntentFilter filter = new IntentFilter();
		for (String action : RECEIVED_ACTIONS)
			filter.addAction(action);
		registerReceiver(receiver, filter);
		restoreSettings();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		DumpLogger.log("AppService. onDestroy");
		unregisterReceiver(receiver);
		stopForeground(true);
		super.onDestroy();
	}

	static final String[] RECEIVED_ACTIONS = {BROADCAST_ACTION_START_ACTIVATION};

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
			}
		}
	};

	static void inBackground(Runnable work) {
		new Thread(work).start();
	}

	/**
	 * The company server's address: the default host and port from resources, unless PREFS
	 * overrides them.
	 */
	public static ServerProperties getServerProperties(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		return new ServerProperties(prefs.getString(PREFS_SERVER_HOST, context.getString(R.string.server_host)),
				prefs.getString(PREFS_SERVER_PORT, context.getString(R.string.server_port)));
	}

	String getUserid() {
		return getSharedPreferences(PREFS, 0).getString(PREFS_USERID, null);
	}

	/**
	 * Asks the server for the user with this phone number; a known user's settings are then
	 * fetched, persisted and applied.
	 */
	void verifyPhoneNumber() {
		try {
			DomainObject reply = new GetUserByPhoneNumberTransaction(getServerProperties(this), getMyPhoneNumber()).execute();
			if (reply != null && reply.isUser() && ((User) reply).isValidUser()) {
				getSharedPreferences(PREFS, 0).edit().putString(PREFS_USERID, ((User) reply).getUserid()).commit();
				fetchSettings();
				sendBroadcast(new Intent(BROADCAST_ACTION_VERIFICATION_SUCCESSFUL));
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
		anOrganizationCustomization.setContext(this);
		AssociatePledgeActivity.thePledgeFeatures = thePledgeFeatures;
		AssociatePledgeActivity.anOrganizationCustomization = anOrganizationCustomization;
		AssociatePledgeActivity.useManDownButton = barnyardFeatures.useManDown;
		PledgeHomeScreen.anOrganizationCustomization = anOrganizationCustomization;
		DumpLogger.appService = this;
		DumpLogger.myPhoneNumber = getMyPhoneNumber();
	}

	/**
	 * The number saved from the SIM when there is one, else the line number with its leading
	 * country code 1, as StartServiceActivity shows it.
	 */
	public String getMyPhoneNumber() {
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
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
		return -1;
	}

	public boolean hasDeviceNotMovedForALongTime() {
		return false;
	}

	public void muteAllSounds() {
	}

	public void displayCalibrateBeaconDialog() {
	}

	public void userTouchedScreen() {
	}

	public void userTouchedKey() {
	}
}
