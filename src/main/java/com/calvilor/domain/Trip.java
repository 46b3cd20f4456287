/*
 * Describes one trip by a user: server keys, a start time in epoch milliseconds, and start and end
 * coordinates. A trip can be built locally from a start point and the device clock, or filled from
 * XML by parseXML, which reads only the keys, the start time and the four coordinates. A field
 * whose value fails to parse keeps its earlier value instead of failing the whole read.
 */
package com.calvilor.domain;

import com.calvilor.transaction.MyXMLParser;

import java.io.IOException;
import java.util.Date;

public class Trip extends DomainObject {
    /**
     * Event type codes; -1 stands for a type not recognised.
     */
    public static int EVENT_TYPE_HARD_BRAKE = 1;
    public static int EVENT_TYPE_HARD_RIGHT_TURN = 2;
    public static int EVENT_TYPE_HARD_LEFT_TURN = 3;
    public static int EVENT_TYPE_HARD_ACCEL = 4;
    public static int EVENT_TYPE_SPEEDING = 5;
    public static int EVENT_TYPE_STOP_SPEEDING = 6;
    public static int EVENT_TYPE_UNKNOWN = -1;

    public String tripKey = null;
    public String userid;
    public String userKey = null;
    /**
     * Epoch milliseconds; the constructor fills the start from the device clock, and nothing in
     * this class sets the end.
     */
    public long utcStartDateTimeMillis;
    public long utcEndDateTimeMillis;
    public double fromLatitude;
    public double fromLongitude;
    public double toLatitude;
    public double toLongitude;
    public Trip() { }
    public Trip(String userid, double fromLatitude, double fromLongitude) {
        this();
        this.userid = userid;
        this.fromLatitude = fromLatitude;
        this.fromLongitude = fromLongitude;
        // Date.getTime is epoch milliseconds, the same in every zone, so no conversion to UTC is
        // needed.
        Date startDateTime = new Date();
        this.utcStartDateTimeMillis = startDateTime.getTime();
    }

    /**
     * An empty key counts as no key.
     */
    public boolean hasTripKey() {
        return(tripKey != null && tripKey.length() > 0);
    }

    @Override
    public boolean isTrip() {
        return true;
    }

    @Override
    public DomainObject parseXML(String xmlString) {
        String tag;
        try {
            this.setOriginalXML(xmlString);
            MyXMLParser xmlParser = new MyXMLParser(xmlString);
            tag = xmlParser.getNextNode();          // advance to first tag in xml document
            // The value read here is discarded.
            xmlParser.getNextValue();
            while(!tag.equalsIgnoreCase("/trip")) {
                if(tag.equalsIgnoreCase("tripKey")) {
                    tripKey = xmlParser.getNextValue().trim();
                }
                else if(tag.equalsIgnoreCase("userKey")) {
                    userKey = xmlParser.getNextValue().trim();
                }
                else if(tag.equalsIgnoreCase("utcStartDateTime")) {
                    // A value that fails to parse is ignored, leaving the field at its earlier
                    // value (zero for a new object); the coordinate tags below follow the same
                    // rule.
                    try {
                        String utcStartDateTimeMillisS = xmlParser.getNextValue().trim();
                        utcStartDateTimeMillis = Long.valueOf(utcStartDateTimeMillisS);
                    } catch(Exception e) {}
                }
                else if(tag.equalsIgnoreCase("fromLat")) {
                    try {
                        String fromLatS = xmlParser.getNextValue().trim();
                        fromLatitude = Double.valueOf(fromLatS);
                    } catch(Exception e) {}
                }
                else if(tag.equalsIgnoreCase("fromLon")) {
                    try {
                        String fromLonS = xmlParser.getNextValue().trim();
                        fromLongitude = Double.valueOf(fromLonS);
                    } catch(Exception e) {}
                }
                else if(tag.equalsIgnoreCase("toLat")) {
                    try {
                        String toLatS = xmlParser.getNextValue().trim();
                        toLatitude = Double.valueOf(toLatS);
                    } catch(Exception e) {}
                }
                else if(tag.equalsIgnoreCase("toLon")) {
                    try {
                        String toLonS = xmlParser.getNextValue().trim();
                        toLongitude = Double.valueOf(toLonS);
                    } catch(Exception e) {}
                }
                tag = xmlParser.getNextNode();
            }
        } catch(IOException ioe) { }
        // An IOException stops reading and returns whatever fields were filled before it; userid
        // is never read from XML.
        return this;
    }
}
