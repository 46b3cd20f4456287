/*
 * Holds server connection settings (host, port, user id, password) and three flags, and converts
 * them to and from XML. toXML writes every field, with the flags as 1 or 0. getOriginalXML returns
 * that freshly built text rather than a stored message. parseXML finds each tag by plain substring
 * search, so it reads back what toXML writes.
 */
package com.calvilor.domain;

public class ServerProperties extends DomainObject {

	/**
	 * Fields stay null until set. The getters, and so toXML, turn null into "".
	 */
	String	hostname	= null;
	String	port		= null;
	String	userid		= null;
	String	password	= null;
	boolean	useBES		= false;
	boolean	useBluetooth		= false;
	boolean	useAirtime			= false;

	public ServerProperties() {
		super();
	}

	/**
	 * Sets only host and port; user id, password and flags keep their defaults.
	 */
	public ServerProperties(String hostname, String port) {
		super();
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname == null ? "" : hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getPort() {
		return port == null ? "" : port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserid() {
		return userid == null ? "" : userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password == null ? "" : password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Tags come in a fixed order: host, port, userid, password, useBES, useBluetooth, useAirtime.
	 * A new default object gives empty text for the four strings and 0 for each flag.
	 */
	public String toXML() {
		StringBuffer xml = new StringBuffer();

		xml.append("<serverProperties>");

		xml.append("<host>");
		// Values are not escaped.
		xml.append(getHostname());
		xml.append("</host>");

		xml.append("<port>");
		xml.append(getPort());
		xml.append("</port>");

		xml.append("<userid>");
		xml.append(getUserid());
		xml.append("</userid>");

		xml.append("<password>");
		xml.append(getPassword());
		xml.append("</password>");

		// Each flag is always written, so parsing this output sets every flag.
		if (useBES) {
			xml.append("<useBES>");
			xml.append("1");
			xml.append("</useBES>");
		} else {
			xml.append("<useBES>");
			xml.append("0");
			xml.append("</useBES>");
		}

		if (useBluetooth) {
			xml.append("<useBluetooth>");
			xml.append("1");
			xml.append("</useBluetooth>");
		} else {
			xml.append("<useBluetooth>");
			xml.append("0");
			xml.append("</useBluetooth>");
		}

		if (useAirtime) {
			xml.append("<useAirtime>");
			xml.append("1");
			xml.append("</useAirtime>");
		} else {
			xml.append("<useAirtime>");
			xml.append("0");
			xml.append("</useAirtime>");
		}

		xml.append("</serverProperties>");
		return xml.toString();

	}

	@Override
	public String getOriginalXML() {

		// Because the text is rebuilt from the fields, changes made through the setters show up
		// here.
		return toXML();
	}

	@Override
	public DomainObject parseXML(String xml) {

		// Pull out the HOST data
		int beginOffset = xml.indexOf("<host>");
		// Only the first occurrence of each tag is used. For example, for "<host> a.b </host>"
		// beginOffset moves from 0 to 6 and endOffset is 11, so substring gives " a.b ", trimmed
		// to "a.b". If the opening tag is present but the closing tag is not, endOffset is -1 and
		// substring throws StringIndexOutOfBoundsException, which is not caught.
		int endOffset = xml.indexOf("</host>");
		// A missing tag leaves its field unchanged, so parsing into an existing object overwrites
		// only the tags present.
		if (beginOffset >= 0) {
			beginOffset += "<host>".length();
			hostname = xml.substring(beginOffset, endOffset);
			hostname = hostname.trim();
		}

		// Pull out the PORT data
		beginOffset = xml.indexOf("<port>");
		endOffset = xml.indexOf("</port>");
		if (beginOffset >= 0) {
			beginOffset += "<port>".length();
			port = xml.substring(beginOffset, endOffset);
			port = port.trim();
		}

		// Pull out the USERID data
		beginOffset = xml.indexOf("<userid>");
		endOffset = xml.indexOf("</userid>");
		if (beginOffset >= 0) {
			beginOffset += "<userid>".length();
			userid = xml.substring(beginOffset, endOffset);
			userid = userid.trim();
		}

		// Pull out the PASSWORD data
		beginOffset = xml.indexOf("<password>");
		endOffset = xml.indexOf("</password>");
		if (beginOffset >= 0) {
			beginOffset += "<password>".length();
			password = xml.substring(beginOffset, endOffset);
			password = password.trim();
		}

		// Pull out the USEBES flag
		beginOffset = xml.indexOf("<useBES>");
		endOffset = xml.indexOf("</useBES>");
		if (beginOffset >= 0) {
			beginOffset += "<useBES>".length();
			// Only "1" after trimming sets a flag; "true", "0" or empty clears it.
			useBES = xml.substring(beginOffset, endOffset).trim().equalsIgnoreCase("1");
		}

		// Pull out the USEBLUETOOTH flag
		beginOffset = xml.indexOf("<useBluetooth>");
		endOffset = xml.indexOf("</useBluetooth>");
		if (beginOffset >= 0) {
			beginOffset += "<useBluetooth>".length();
			useBluetooth = xml.substring(beginOffset, endOffset).trim().equalsIgnoreCase("1");
		}

		// Pull out the USEAIRTIME flag
		beginOffset = xml.indexOf("<useAirtime>");
		endOffset = xml.indexOf("</useAirtime>");
		if (beginOffset >= 0) {
			beginOffset += "<useAirtime>".length();
			useAirtime = xml.substring(beginOffset, endOffset).trim().equalsIgnoreCase("1");
		}

		// Returns this whenever no exception is thrown.
		return this;
	}

	public void setUseBES(boolean useBES) {
		this.useBES = useBES;
	}

	public boolean getUseBES() {
		return useBES;
	}

	public void setUseBluetooth(boolean useBluetooth) {
		this.useBluetooth = useBluetooth;
	}

	public boolean getUseBluetooth() {
		return useBluetooth;
	}

	public boolean getUseAirtime() {
		return useAirtime;
	}

	public void setUseAirtime(boolean useAirtime) {
		this.useAirtime = useAirtime;
	}

	@Override
	public String toString() {
		// Gives only host and port, with null shown as empty text; user id and password are left
		// out.
		return "Host: " + getHostname() + " Port: " + getPort();
	}

	@Override
	public boolean isServerProperties() {
		return true;
	}

}
