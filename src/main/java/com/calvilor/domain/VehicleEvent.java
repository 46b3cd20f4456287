/*
 * Carries one event reported by a vehicle device: serial number, time, location, type, g-force and
 * video file name. The time is fixed at construction as a UTC string, for either the current
 * moment or the given one.
 */
package com.calvilor.domain;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VehicleEvent extends DomainObject {
    public static final String BUTTON_EVENT = "button";
    public static final String UNSAFE_DRIVING_EVENT_FORWARD_COLLISION = "forward_collision";
    public static final String UNSAFE_DRIVING_EVENT_LANE_DEPARTURE_LEFT = "lane_left";
    public static final String UNSAFE_DRIVING_EVENT_LANE_DEPARTURE_RIGHT = "lane_right";

    public String serialNumber;
    public String time;
    public int eventKey;
    public String videoFilename;
    public String latitude;
    public String longitude;
    public int eventType;
    public float gForce;

    public VehicleEvent() {
        this.time = createUTCDateString(new Date());
    }

    public VehicleEvent(Date currentTime) {
        this.time = createUTCDateString(currentTime);
    }

    /**
     * A null string leaves gForce unchanged; text that is not a float makes Float.valueOf throw
     * NumberFormatException.
     */
    public void setGForce(String eventValueStr) {
        if(eventValueStr!=null) {
            gForce = Float.valueOf(eventValueStr);
        }
    }

    /**
     * Formats the moment in UTC with a literal Z: year-month-day, a T, then 24-hour time to the
     * second. A new formatter is built on each call, so no SimpleDateFormat state is shared
     * between calls.
     */
    private String createUTCDateString(Date currentTime) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(timeZone);
        return(dateFormat.format(currentTime));
    }
}
