/*
 * Filled by Gson from the upload's "metadata" JSON part; the server then sets videoFilename to
 * where the video was saved.
 */
package com.calvilor.httpd;

public class VideoMetadata {
    public String utcDateTime;
    public String acceleration;
    public String videoFilename;

    public static final int HARD_BRAKE = 0;
    public static final int HARD_ACCELERATION = 1;
    public static final int HARD_LEFT_TURN = 2;
    public static final int HARD_RIGHT_TURN = 3;
    public int hardDrivingEventType;

    /**
     * Parses the acceleration text and returns its absolute value: "-0.72" gives 0.72, null gives
     * 0, and non-numeric text throws NumberFormatException.
     */
    public float getAccelerationAsFloat() {
        if (acceleration==null) return 0;
        Float f = Float.valueOf(acceleration);
        return (f<0) ? Math.abs(f) : f;
    }

    @Override
    public String toString() {
        return "VideoMetadata utcDateTime: "+utcDateTime+" acceleration: "+acceleration+" hardDrivingEventType: "+hardDrivingEventType;
    }

}
