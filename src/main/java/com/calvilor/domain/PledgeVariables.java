package com.calvilor.domain;

/**
 * Useful to keep all the static variables in a separate class.
 *
 */
public class PledgeVariables
{
	// This will enable the websocket
	public static final boolean CREATE_WEBSOCKET = true;

	
	// Specify the version to build here
    public static final boolean MAVERICK_VERSION = false;
	/**
	 * These flags are compile-time constants. Java copies them into every class that reads them,
	 * so changing one needs a rebuild of all those classes, not just this file.
	 */
	public static final boolean DRIVE_PURE_VERSION = false;
    
	public static final boolean BLOCKUI_NEW_LOOK = true;

	public static final boolean PLEDGE_CONSUMER_VERSION = false;
	
	public static final boolean PLEDGE_FAMILY_VERSION = false;
	public static final boolean PLAY_STORE_VERSION = false;

	/**
	 * This build-time flag is separate from the server-delivered PledgeFeatures.isAutoReply
	 * switch.
	 */
	public static final boolean IS_AUTO_REPLY_VERSION = true;

	public static final boolean SONIM_XP5_VERSION = false;
	public static final boolean PLEDGE_PERSONAL = false;
	public static final boolean SONIM_TOUCHSCREEN_VERSION = false;

	public static final boolean THYSSEN_VERSION = false;
	
	/**
	 * Server and websocket selection flags. Which flag wins when several are true is decided where
	 * they are read.
	 */
	public static final boolean USE_NEW_CLOUD1_SERVER = false;
	public static final boolean USE_PROD_WEBSOCKET_SERVER = true;
	
	// Static values used for testing or development
	public static final boolean USE_SOFTLAYER_CLOUD1_SERVER = false;
	/**
	 * Development and test endpoints. All are off in this build.
	 */
	public static final boolean USE_DEVELOPMENT_SERVER = false;
	public static final boolean USE_DEV_WEBSOCKET_SERVER = false;
	public static final boolean USE_TEST_SERVER = false;
	public static final boolean USE_DEV_TOMCAT_WEBSOCKET_SERVER = false;
	public static final boolean USE_TEST_WEBSOCKET_SERVER = false;

	public static final boolean DUMP_LOG = true;

	public static final boolean DISPLAY_CLOSE_BUTTON = false;


	/**
	 * Used to determine if the EULA screen should be shown
	 */
	public static final boolean DISPLAY_EULA = true;

	public static final boolean DISPLAY_SPEED = false;

	/**
	 * Debug variable to explicitly set the GPS Speed for testing purposes
	 */
	public static final boolean FORCE_CONSTANT_SPEED = false;

	/**
	 * The value used for the speed above
	 */
	public static final int CONSTANT_SPEED_MPH = 20;

	public static final boolean MUTE_VIDEO_BEEP = true;

	public static final boolean OBD_DEVICE = false;

	/**
	 * Build-time switch. Nothing in this class uses it.
	 */
	public static final boolean SEND_QUEUE_SHORT_WAIT = false;

	public static final boolean ATT_PTT = false;

    public static final boolean USE_GEN1_CAMERA = false;
    
	public static final boolean COMPLETE_LOCKDOWN = false;

    /**
     * One of the few behaviour flags that is on by default here.
     */
    public static final boolean RESTART_ALARM_TIMER = true;

    public static final boolean FORCE_LOCK_SCREEN_DISPLAY = false;

    public static final boolean FORCE_DEVICE_ADMIN = false;

    public static final boolean INVISIBLE_LOCK_SCREEN = false;

    /**
     * Used to force beacon usage.
     * It is FALSE normally and should be ONLY TRUE in very specific developer scenarios
     */
    public static final boolean FORCE_USE_BEACON = false;

    public static final boolean LOCK_WHEN_IN_BEACON_REGION = false;

    /**
     * identifies the code version
     */
    public static final String PLEDGE_VERSION = "v18.2.4";

    /**
     * Set this to true if you wish for the protocol to contain the ICCID
     */
    public static final boolean LOOKUP_TANGO_SIM_ICCID = false;

    /**
     * Set this to true to clear the shared preferences for the Tango ICCID job
     */
    public static final boolean TANGO_ICCID_CLEAR_SHARED_PREFS = false;
    /**
     * Set this to true to use the test ICCID for the Tango triggering and false if you wish to use actual ICCID
     */
    public static final boolean TANGO_ICCID_USE_TEST_ICCID = false;
    /**
     * Set this to true to add protection for all sim providers
     */
    public static final boolean TANGO_ICCID_ALLOW_ALL_SIMS = false;

    /**
     * For use with TANGO_ICCID_USE_TEST_ICCID
     */
    public static final String TANGO_TEST_ICCID = "8944538525006354839";

    /**
     * Phone number used for devices without a SIM
     */
    public static final String NO_SIM_USE_PHONE_NUMBER = "";

    /**
     * WebRTC chat is on in this build.
     */
    public static final boolean ALLOW_WEBRTC_CHAT = true;

    public static final boolean MOCK_GPS_DATA = false;

    public static final boolean START_VIDEO = true;

    /**
     * This switch should be set to false at all times with the exception for indoor
     * testing.
     */
    public static final boolean SIMULATE_NO_GPS= false;

    /**
     * This build-time flag is separate from the server-delivered PledgeFeatures.isBTPrinter
     * switch.
     */
    public static final boolean BLUETOOTH_PRINTER = true;

    /*******************************************************************************
     * END OF VARIABLE FILE
     ********************************************************************************/
}
