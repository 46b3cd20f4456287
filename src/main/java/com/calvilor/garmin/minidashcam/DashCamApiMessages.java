package com.calvilor.garmin.minidashcam;

/**
 * Message codes (the Message.what values) and Bundle keys shared with the dash cam API service.
 * Every number and key string here is part of the exchange with that service, so changing one
 * breaks communication with it. A new entry needs the value the service also uses.
 */
public final class DashCamApiMessages {

    // Client to Service registration messages
    public static final int MSG_REGISTER_CLIENT                     = 1000;
    /**
     * Sent with the same replyTo Messenger as MSG_REGISTER_CLIENT, so the service can tell which
     * client to drop.
     */
    public static final int MSG_UNREGISTER_CLIENT                   = 1001;

    // Camera Connection messages
    public static final int MSG_GET_ONBOARDED_CAMERA_IDS            = 1003; /* ONBOARDED DEVICE INFORMATION UPDATE EVENT */
    public static final int MSG_GET_CONNECTED_CAMERA_IDS            = 1004; /* CONNECTED DEVICE INFORMATION UPDATE EVENT */

    /**
     * Groups use separate thousands: 1xxx device and connection, 2xxx configuration, 3xxx media,
     * 4xxx broadcast events, 5xxx limited mode.
     */
    public static final int MSG_SAVE_VIDEO                          = 1005;
    public static final int MSG_TAKE_SNAPSHOT                       = 1006;
    public static final int MSG_CONFIG_AUDIO_RECORDING              = 1007;
    public static final int MSG_GET_AUDIO_RECORDING_CONFIG          = 1008;
    public static final int MSG_AUDIO_RECORDING_CHANGED             = 1009;
    public static final int MSG_AUDIO_RECORDING_ERROR               = 1010;
    public static final int MSG_ENABLE_WIFI_MODE                    = 1011;
    public static final int MSG_DISABLE_WIFI_MODE                   = 1012;
    public static final int MSG_GET_WIFI_STATE                      = 1013;

    public static final int MSG_INSTALL_FIRMWARE_UPDATE             = 1014;
    public static final int MSG_GET_TEXT_DISCLAIMER                 = 1015;
    public static final int MSG_GET_TEXT_EULA                       = 1016;
    public static final int MSG_REBOOT_DEVICE                       = 1017;
    public static final int MSG_STOP_GARMIN_FLEET_DRIVE_APP         = 1018;

    // Camera Configuration messages
    public static final int MSG_GET_CAMERA_NAME                     = 2000;
    /**
     * Each configurable setting uses a run of request and notification codes. For example, camera
     * name is 2000–2003 (GET, SET, CHANGED, ERROR) and IDS sensitivity is 2015–2018 (SET, GET,
     * CHANGED, ERROR).
     */
    public static final int MSG_SET_CAMERA_NAME                     = 2001;
    public static final int MSG_CAMERA_NAME_CHANGED                 = 2002;
    public static final int MSG_CAMERA_NAME_ERROR                   = 2003;
    /**
     * Date/time, GPS and speed overlays each have their own SET, CHANGED and ERROR code. They
     * share one GET_DATA_OVERLAY_CONFIG code and one GET_SUPPORTED_DATA_OVERLAY_OPTIONS code.
     */
    public static final int MSG_SET_DATE_TIME_OVERLAY_ENABLED       = 2004;
    public static final int MSG_SET_GPS_OVERLAY_ENABLED             = 2005;
    public static final int MSG_SET_SPEED_OVERLAY_ENABLED           = 2006;
    public static final int MSG_GET_DATA_OVERLAY_CONFIG             = 2007;
    public static final int MSG_GET_SUPPORTED_DATA_OVERLAY_OPTIONS  = 2008;
    public static final int MSG_DATE_TIME_OVERLAY_CHANGED           = 2009;
    public static final int MSG_GPS_OVERLAY_CHANGED                 = 2010;
    public static final int MSG_SPEED_OVERLAY_CHANGED               = 2011;
    public static final int MSG_DATE_TIME_OVERLAY_ERROR             = 2012;
    public static final int MSG_GPS_OVERLAY_ERROR                   = 2013;
    public static final int MSG_SPEED_OVERLAY_ERROR                 = 2014;
    public static final int MSG_SET_INCIDENT_DETECTION_SYSTEM_SENSITIVITY = 2015;
    public static final int MSG_GET_INCIDENT_DETECTION_SYSTEM_SENSITIVITY = 2016;
    public static final int MSG_INCIDENT_DETECTION_SYSTEM_SENSITIVITY_CHANGED = 2017;
    public static final int MSG_INCIDENT_DETECTION_SYSTEM_SENSITIVITY_ERROR = 2018;
    public static final int MSG_SET_VIDEO_RESOLUTION                = 2019;
    public static final int MSG_GET_VIDEO_RESOLUTION                = 2020;
    public static final int MSG_GET_SUPPORTED_VIDEO_RESOLUTION_OPTIONS = 2021;
    public static final int MSG_VIDEO_RESOLUTION_CHANGED            = 2022;
    public static final int MSG_VIDEO_RESOLUTION_ERROR              = 2023;
    /**
     * Date and time formats are set separately but share the single GET_DATE_TIME_FORMAT code,
     * 2026.
     */
    public static final int MSG_SET_DATE_FORMAT                     = 2024;
    public static final int MSG_SET_TIME_FORMAT                     = 2025;
    public static final int MSG_GET_DATE_TIME_FORMAT                = 2026;
    public static final int MSG_DATE_FORMAT_CHANGED                 = 2027;
    public static final int MSG_TIME_FORMAT_CHANGED                 = 2028;
    public static final int MSG_DATE_FORMAT_ERROR                   = 2029;
    public static final int MSG_TIME_FORMAT_ERROR                   = 2030;
    public static final int MSG_CONFIG_PROMPTLY_DELETE              = 2031;
    public static final int MSG_GET_PROMPTLY_DELETE_CONFIG          = 2032;
    public static final int MSG_PROMPTLY_DELETE_CHANGED             = 2033;
    public static final int MSG_PROMPTLY_DELETE_ERROR               = 2034;
    public static final int MSG_GET_ABOUT_DEVICE_INFO               = 2035;
    public static final int MSG_FORMAT_MEDIA                        = 2036;
    public static final int MSG_RESET_DEVICE_DEFAULTS               = 2037;
    public static final int MSG_FORGET_DEVICE                       = 2038;

    // Media Messages
    public static final int MSG_LIST_VIDEOS                         = 3000;
    public static final int MSG_LIST_SNAPSHOTS                      = 3001;
    public static final int MSG_EXPORT_VIDEO                        = 3002;
    public static final int MSG_EXPORT_SNAPSHOT                     = 3003;
    public static final int MSG_DELETE_VIDEO                        = 3004;
    public static final int MSG_DELETE_SNAPSHOT                     = 3005;
    public static final int MSG_GET_VIDEO_METADATA                  = 3006;
    public static final int MSG_GET_SNAPSHOT_METADATA               = 3007;

    // Limited Mode messages
    public static final int MSG_CONFIG_LIMITED_MODE                 = 5000;
    /**
     * Limited mode codes are 5xxx even though they are declared before the 4xxx event codes; only
     * the values matter, not declaration order.
     */
    public static final int MSG_GET_LIMITED_MODE_CONFIG             = 5001;

    // Broadcast Event messages
    public static final int MSG_EVENT_DEVICE_ONBOARDED              = 4000;
    /**
     * Event codes arrive at the Messenger the client registered with MSG_REGISTER_CLIENT, not as
     * replies to a request.
     */
    public static final int MSG_EVENT_DEVICE_OFFBOARDED             = 4001;
    public static final int MSG_EVENT_DEVICE_CONNECTED              = 4002;
    public static final int MSG_EVENT_DEVICE_DISCONNECTED           = 4003;
    public static final int MSG_EVENT_SD_CARD_ERROR                 = 4004;
    public static final int MSG_EVENT_FIRMWARE_UPDATE_AVAILABLE     = 4005;
    public static final int MSG_EVENT_FIRMWARE_UPDATE_ERROR         = 4006;
    public static final int MSG_EVENT_FIRMWARE_UPDATE_PROGRESS      = 4007;
    public static final int MSG_EVENT_FIRMWARE_UPDATE_COMPLETE      = 4008;

    public static final int MSG_EVENT_INCIDENT_DETECTED             = 4009;
    public static final int MSG_EVENT_MEDIA_DELETE_COMPLETED        = 4010;
    public static final int MSG_EVENT_MEDIA_EXPORT_COMPLETED        = 4011;
    public static final int MSG_EVENT_MEDIA_EXPORT_PROGRESS         = 4012;
    public static final int MSG_EVENT_WIFI_CONNECTION_STATE_CHANGED = 4013;
    public static final int MSG_EVENT_WIFI_CONNECTION_ERROR         = 4014;

    // Bundle Keys
    public static final String KEY_CAMERA_ID_LIST                   = "com.garmin.dashcam.key.camera_id_list";
    /**
     * Keys are matched as exact strings. Constant names do not always match the string suffix:
     * KEY_VIDEO_RESOLUTION uses "camera_video_resolution" and KEY_MEDIA_EXPORT_PROGRESS uses
     * "export_progress".
     */
    public static final String KEY_CAMERA_ID                        = "com.garmin.dashcam.key.camera_id";
    public static final String KEY_CAMERA_NAME                      = "com.garmin.dashcam.key.camera_name";
    public static final String KEY_CAMERA_HW_VERSION                = "com.garmin.dashcam.key.camera_hw_version";
    public static final String KEY_CAMERA_SW_VERSION                = "com.garmin.dashcam.key.camera_sw_version";
    public static final String KEY_CAMERA_ESN                       = "com.garmin.dashcam.key.camera_esn";
    public static final String KEY_MEDIA_ID                         = "com.garmin.dashcam.key.media_id";
    public static final String KEY_MEDIA_ID_LIST                    = "com.garmin.dashcam.key.media_id_list";
    public static final String KEY_DATE_TIME_OVERLAY_ENABLED        = "com.garmin.dashcam.key.date_time_overlay_enabled";
    public static final String KEY_DATE_TIME_OVERLAY_SUPPORTED      = "com.garmin.dashcam.key.date_time_overlay_supported";
    public static final String KEY_GPS_OVERLAY_ENABLED              = "com.garmin.dashcam.key.gps_overlay_enabled";
    public static final String KEY_GPS_OVERLAY_SUPPORTED            = "com.garmin.dashcam.key.gps_overlay_supported";
    public static final String KEY_SPEED_OVERLAY_ENABLED            = "com.garmin.dashcam.key.speed_overlay_enabled";
    public static final String KEY_VIDEO_RESOLUTIONS_SUPPORTED      = "com.garmin.dashcam.key.camera_video_resolutions_supported";
    public static final String KEY_VIDEO_RESOLUTION                 = "com.garmin.dashcam.key.camera_video_resolution";
    public static final String KEY_MEDIA_EXPORT_PROGRESS            = "com.garmin.dashcam.key.export_progress";
    public static final String KEY_SPEED_OVERLAY_SUPPORTED          = "com.garmin.dashcam.key.speed_overlay_supported";
    public static final String KEY_AUDIO_RECORDING_ENABLED          = "com.garmin.dashcam.key.audio_recording_enabled";
    public static final String KEY_TEXT                             = "com.garmin.dashcam.key.text";
    public static final String KEY_INCIDENT_DETECTION_SENSITIVITY   = "com.garmin.dashcam.key.incident_detection_sensitivity";
    public static final String KEY_DATE_FORMAT                      = "com.garmin.dashcam.key.date_format";
    public static final String KEY_TIME_FORMAT                      = "com.garmin.dashcam.key.time_format";
    public static final String KEY_WIFI_STATE                       = "com.garmin.dashcam.key.wifi_state";
    public static final String KEY_WIFI_ERROR                       = "com.garmin.dashcam.key.wifi_error";
    public static final String KEY_SD_CARD_ERROR_CODE               = "com.garmin.dashcam.key.sd_card_error_code";
    public static final String KEY_FIRMWARE_UPDATE_ERROR_CODE       = "com.garmin.dashcam.key.device_firmware_update_error_code";
    public static final String KEY_FIRMWARE_UPDATE_PROGRESS         = "com.garmin.dashcam.key.device_firmware_update_progress";
    public static final String KEY_MEDIA_START_TIME                 = "com.garmin.dashcam.key.media_start_time";
    public static final String KEY_MEDIA_END_TIME                   = "com.garmin.dashcam.key.media_end_time";
    public static final String KEY_MEDIA_DURATION                   = "com.garmin.dashcam.key.media_duration";
    public static final String KEY_VIDEO_TYPE                       = "com.garmin.dashcam.key.video_type";
    public static final String KEY_MEDIA_TIMESTAMP                  = "com.garmin.dashcam.key.media_timestamp";
    public static final String KEY_LIMITED_MODE_ENABLED             = "com.garmin.dashcam.key.limited_mode_enabled";
    public static final String KEY_PROMPTLY_DELETE                  = "com.garmin.dashcam.key.promptly_delete";

    /**
     * toString() returns a display label, not the constant name. To turn text back into a
     * constant, store name() and use valueOf; valueOf("When Full") throws
     * IllegalArgumentException.
     */
    public enum PromptlyDelete {
        /** Videos are deleted when storage limit is reached*/
        WHEN_FULL("When Full"),
        /**
         * Videos are quickly deleted to reserve enough space to record new
         * video if desired
         */
        ON("On");
        private final String delete;

        PromptlyDelete(String delete) {
            this.delete = delete;
        }

        @Override
        public String toString() {
            return delete;
        }
    }

    // Enumeration types
    public enum VideoResolution {
        /** Video resolution for 720p video. 30fps */
        RES_720P_30FPS("720p, 30 fps"),
        /** High dynamic range video resolution for 720p video. 30fps */
        RES_720P_30FPS_HDR("720p, 30 fps HDR"),
        /** Video resolution for 1080p video. 30fps */
        RES_1080P_30FPS("1080p, 30 fps"),
        /** High dynamic range video resolution for 1080p video. 30fps */
        RES_1080P_30FPS_HDR("1080p, 30 fps HDR"),
        /** Video resolution for 1080p video. 60fps */
        RES_1080P_60FPS("1080p, 60 fps"),
        /** Video resolution for 1440p video. 30fps */
        RES_1440P_30FPS("1440p, 30 fps"),
        /** High dynamic range video resolution for 1440p video. 30fps */
        RES_1440P_30FPS_HDR("1440p, 30 fps HDR");

        private final String format;

        VideoResolution(String format) {
            this.format = format;
        }

        @Override
        public String toString() {
            return format;
        }
    }

    /**
     * The label is only the pattern text shown to users, e.g. "MM/DD/YYYY"; it is not a java.text
     * or java.time pattern string.
     */
    public enum DateFormat {
        /** Formats date as month, day, year (MM/DD/YYYY) */
        DATE_FORMAT_MMDDYYYY("MM/DD/YYYY"),
        /** Formats date as day, month, year (DD/MM/YYYY) */
        DATE_FORMAT_DDMMYYYY("DD/MM/YYYY"),
        /** Formats date as year, month, day (YYYY/MM/DD) */
        DATE_FORMAT_YYYYMMDD("YYYY/MM/DD");

        private final String format;

        DateFormat(String format) {
            this.format = format;
        }

        @Override
        public String toString() {
            return format;
        }
    }

    /**
     * TIME_FORMAT_UTC is listed as a third choice next to 12 and 24 hour, so a time format value
     * can be any of the three.
     */
    public enum TimeFormat{
        /**
         * Formats time as 24 hour time. Time is formated to the local timezones
         * time display options per Android OS. */
        TIME_FORMAT_24HOUR("24 hour"),
        /**
         * Formats time as 12 hour time, presumed to be a.m./p.m. Time is formated
         * to the local timezones time display options per Android OS. */
        TIME_FORMAT_12HOUR("12 hour"),
        /**
         * Formats time as UTC time, regardless of time zone of the Dash Cam.
         * Time displayed does not adhere to any time format options that may be set.*/
        TIME_FORMAT_UTC("UTC");

        private final String format;

        TimeFormat(String format) {
            this.format = format;
        }

        @Override
        public String toString() {
            return format;
        }
    }

    /**
     * This is separate from DashCamMiniApiBinder.INCIDENT_SENSITIVITY_LEVEL, so ordinals cannot be
     * swapped between them. IDS_MEDIUM.ordinal() is 2 here, but
     * INCIDENT_SENSITIVITY_LEVEL.MEDIUM.ordinal() is 1, because IDS_OFF takes 0 here.
     */
    public enum IncidentDetectionSystemSensitivity {
        /** When off, incident detection system (IDS) is disabled*/
        IDS_OFF("Off"),
        /** Low will trigger IDS when experiencing strong impacts (driving into an object) or strong flips (the camera is flipped upside down with no impact detected)*/
        IDS_LOW("Low"),
        /** Med will trigger IDS when experiencing strong impacts or any flip angle (flipped upside down with no impact detected)*/
        IDS_MEDIUM("Medium"),
        /** High will trigger IDS when experiencing any impact above vehicle vibration level (e.g. hitting a pothole) or any side or corner flips (flipped upside down with no impact detected) */
        IDS_HIGH("High");

        private final String sensitivity;

        IncidentDetectionSystemSensitivity(String sensitivity) {
            this.sensitivity = sensitivity;
        }

        @Override
        public String toString() {
            return sensitivity;
        }
    }

    public enum VideoType {
        /* Video was saved to the device memory at the end of last DashCam operation */
        SAVED("Saved"),
        /* Video is in the process of being saved to the device memory */
        UNSAVED("Unsaved"),
        /* Video was saved due to an IDS event */
        INCIDENT_DETECTION("Incident Detection"),
        /* Video was saved due to a Parking Mode event */
        PARKING("Parking");

        private final String type;

        VideoType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    /**
     * "No error" is a value of its own, NO_ERROR, not a null. The same holds for
     * FirmwareUpdateErrorCode.eNoError.
     */
    public enum SdCardErrorCode {
        /* No card error present */
        NO_ERROR("No Error"),
        /* No card inserted into camera */
        NO_CARD_INSERTED("No Card Inserted"),
        /* Card is not formated for mini camera use and camera recording is set to loop mode */
        SLOW("Slow"),
        /* Card is not formated for mini camera use, but camera is set to disposable mode */
        FORMAT_REQUIRED("Format Required"),
        /* Card is not writable */
        UNWRITABLE("Unwritable"),
        /* Card is too small to fit minimum requirements */
        TOO_SMALL("Too Small"),
        /* Card has no space for new media files */
        NOT_ENOUGH_SPACE("Not Enough Space"),
        /*  Card is not ready for use.   Usually occurs if during boot up, where the SD card will be initializing for a short period */
        NOT_READY("Not Ready"),
        /* Card is low on space for new media files */
        SPACE_LOW("Space Low"),
        /* Card performance is below requirements */
        UNDER_PERF("Under Performing"),
        /* Card is not large enough for timelapse recording */
        NOT_ENOUGH_SPACE_FOR_TIMELAPSE("Not Enough Time For Timelapse"),
        /* Card is formated for another camera (MiniCam vs. MicroCam, etc..) */
        OTHER_CAMERA("Other Camera"),
        /* SD Card is in unknown state*/
        UNKNOWN_ERROR("Unknown Error");
        private final String type;

        SdCardErrorCode(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    /**
     * Labels are the user-facing text for each error; compare constants, not labels, since
     * toString() returns the label.
     */
    public enum WifiError {
        UNKNOWN("Unknown"),
        CONNECTION_ERROR("Connection error"),
        COMMUNICATION_ERROR("Communication error"),
        PERMISSION_ERROR("Permission error"),
        WIFI_POWER_NOT_SUPPORTED("Wi-Fi power not supported"),
        WIFI_POWERED_OFF_UNEXPECTEDLY("Wi-Fi powered off unexpectedly"),
        WIFI_POWER_CANCELLED("Wi-Fi power cancelled"),
        WIFI_SWITCH_FAILED_UNKNOWN("Wi-Fi switch unknown failure"),
        WIFI_SWITCH_FAILED_NO_NETWORK_OWNERSHIP("Wi-Fi switch failed no network ownership"),
        WIFI_SWITCH_FEATURE_NOT_SUPPORTED("Wi-Fi switch feature not supported"),
        WIFI_SWITCH_USER_CANCELLED("Wi-Fi switch user cancelled"),
        VERIFICATION_FAILED("Verification failed"),
        UNEXPECTED_WIFI_CHANGE("Unexpected Wi-Fi change"),
        BLE_POWER_NOT_SUPPORTED("BLE power not supported"),
        LOCAL_WIFI_DISABLED("Local Wi-Fi disabled"),
        STA_NOT_JOIN_WIFI("STA does not join Wi-Fi network"),
        WIFI_SWITCH_FAILED_REQUIRES_DEVICE_RESTART("Wi-Fi switch failed, requires device restart"),
        SYSTEM_WIFI_DISABLED("System Wi-Fi disabled"),
        LOCATION_SERVICES_DISABLED("Location services disabled"),
        WIFI_SWITCH_SCAN_FAILED("Wi-Fi scan did not find device");
        private final String error;

        WifiError(String error) {
            this.error = error;
        }

        @Override
        public String toString() {
            return error;
        }
    }

    /**
     * CONNECTING_WIFI and DISCONNECTING_WIFI are transitional states between IDLE and
     * WIFI_CONNECTED.
     */
    public enum WifiState {
        IDLE("Idle"),
        WIFI_CONNECTED("Wi-Fi connected"),
        CONNECTING_WIFI("Connecting Wi-Fi"),
        DISCONNECTING_WIFI("Disconnecting Wi-Fi");
        private final String state;

        WifiState(String state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return state;
        }
    }

    // Potential errors return codes during firmware update
    public enum FirmwareUpdateErrorCode {
        /** No error has occurred */
        eNoError("No Error"),
        /** Firmware update information was not received */
        eFirmwareInfoNotReceived("Firmware Information Not Received"),
        /** Device went missing during firmware update */
        eDeviceRemovedDuringUpdate("Device Removed During Update"),
        /** Unspecified network error */
        eNetworkError("Network Error"),
        /** Device responds with error to starting update connection */
        eWiFiStartError("Wifi Starting Connection Error"),
        /** Device responds with error to starting update transfer */
        eTransferringUpdatesError("Transferring Updates Error"),
        /** Firmware update timed out waiting for device to respond */
        eConnectionTimeoutReached("Connection Timeout Reached"),
        /** Firmware update suspended */
        eUpdateSuspended("Update Suspended");

        private final String type;

        FirmwareUpdateErrorCode(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    // The constructor prevents creating an object of this class
    private DashCamApiMessages() {
    }
}
