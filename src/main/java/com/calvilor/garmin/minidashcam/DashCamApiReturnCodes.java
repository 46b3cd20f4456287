/*
 * Holds the integer result codes of the dash cam API, with RC_OK as zero and every other code
 * nonzero. The values skip some numbers (2, 8, 10) and are not declared in numeric order, so
 * callers should compare against these names, not ranges or positions.
 */
package com.calvilor.garmin.minidashcam;

public final class DashCamApiReturnCodes{

    public static final int RC_OK = 0;
    public static final int RC_ERROR = 1;
    public static final int RC_UNSUPPORTED_OPERATION = 3;
    public static final int RC_UNMET_PRECONDITION = 5;
    /**
     * Declared after RC_UNMET_PRECONDITION even though its value is lower.
     */
    public static final int RC_ILLEGAL_ARGUMENT = 4;
    public static final int RC_ERROR_STORAGE_STATE = 6;
    public static final int RC_ERROR_FILE_NOT_FOUND = 7;
    public static final int RC_INTERNAL_ERROR = 9;
    public static final int RC_ERROR_NOT_CONNECTED = 11;
    public static final int RC_WIFI_NOT_CONNECTED = 12;
    public static final int RC_WIFI_BUSY_CONNECTING = 13;
    public static final int RC_WIFI_BUSY_DISCONNECTING = 14;
    public static final int RC_WIFI_ALREADY_CONNECTED = 15;
    public static final int RC_BUSY = 16;
    public static final int RC_UNKNOWN = 17;

    // The constructor prevents creating an object of this class
    private DashCamApiReturnCodes() {
    }
}
