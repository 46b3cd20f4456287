/*
 * Holds a geofence enter or exit event in public fields. parseXML stores the original XML and
 * walks the nodes up to the closing geofenceEvent tag.
 */
package com.calvilor.domain;

import com.calvilor.transaction.MyXMLParser;

import java.io.IOException;

public class GeofenceEvent extends DomainObject {
	/**
	 * eventType takes one of these two codes.
	 */
	public final static int ENTER_EVENT = 1;
	public final static int EXIT_EVENT = 2;
    public int eventType;
	public int userKey;
	public String securityCircleKey;
	public long eventDateTime;
    public String latitude;
    public String longitude;
    public String userid;
	
 	public DomainObject parseXML(String xmlData) {
		try {
			setOriginalXML(xmlData);
			MyXMLParser parser = new MyXMLParser(xmlData);
			String nodeName = parser.getNextNode();
			String propertyValue = parser.getNextValue();
			// The userKey branch takes no action, so parsing leaves every field unchanged.
			while (!nodeName.equalsIgnoreCase("/geofenceEvent")) {
				if (nodeName.equalsIgnoreCase("userKey")) {
					// do nothing
				}
				nodeName = parser.getNextNode();
			}
		} catch (IOException e) {}

		return this;
	}
}
