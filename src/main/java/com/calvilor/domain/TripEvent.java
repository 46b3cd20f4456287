/*
 * Represents one event recorded during a trip. parseXML reads only the event key, latitude and
 * longitude, so trip, time, type and acceleration keep their defaults unless set directly.
 */
package com.calvilor.domain;

import com.calvilor.transaction.MyXMLParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public class TripEvent extends DomainObject {
    public String tripEventKey;
    public Trip trip;
    public Date utcDateTime;
    public int eventType;
    public BigDecimal acceleration;
    public double latitude;
    public double longitude;

    public TripEvent() { }

    @Override
    public boolean isTripEvent() {
        return true;
    }

    @Override
    public DomainObject parseXML(String xmlString) {
        String tag;
        try {
            this.setOriginalXML(xmlString);
            MyXMLParser xmlParser = new MyXMLParser(xmlString);
            tag = xmlParser.getNextNode();          // advance to first tag in xml document
            xmlParser.getNextValue();
            // Stops at the closing tripEvent tag, compared without regard to case.
            while(!tag.equalsIgnoreCase("/tripEvent")) {
                if(tag.equalsIgnoreCase("tripEventKey")) {
                    tripEventKey = xmlParser.getNextValue().trim();
                }
                else if(tag.equalsIgnoreCase("lat")) {
                    // An unparsable coordinate is ignored, leaving zero or the earlier value.
                    try {
                        String latitudeS = xmlParser.getNextValue().trim();
                        latitude = Double.valueOf(latitudeS);
                    } catch(Exception e) {	}
                }
                else if(tag.equalsIgnoreCase("lon")) {
                    try {
                        String longitudeS = xmlParser.getNextValue().trim();
                        longitude = Double.valueOf(longitudeS);
                    } catch(Exception e) {	}
                }
                tag = xmlParser.getNextNode();
            }
        } catch(IOException ioe) { }
        // An IOException ends parsing early and returns the partly filled object.
        return this;
    }
}
