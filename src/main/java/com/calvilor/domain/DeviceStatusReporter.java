/*
 * Samples battery, network and GPS state into fields and writes them out as a health XML report.
 * toXML first calls gatherDeviceInfo, which fills the fields in three steps; each step catches its
 * own exceptions, so one that fails keeps its previous or default values and the others still run.
 * The get...XML helpers only read those fields. The Context is cast to AppService to get signal
 * strength, GPS status, the phone number and the embedded customization and feature XML, so it
 * must be an AppService.
 */
package com.calvilor.domain;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.BatteryManager;

import com.calvilor.pledgepersonal.service.AppService;

public class DeviceStatusReporter {
	
	/**
	 * Stays -1 until a battery reading succeeds, then holds a percentage.
	 */
	public float batteryPct=-1;
	public boolean isBatteryCharging = false;
	boolean usbCharge = false;
	boolean acCharge = false;
	int batteryHealth = 0;
	int batteryChargingStatus = 0;
		

	boolean noNetworkInfoAvailable = false;
	int networkType = 0;
	boolean isConnected = false;
	boolean isRoaming=false;
	String networkTypeName;
	String networkSubtypeName;
	State networkState;
	int signalStrength= 0;  // signal strength meaning not an index but a number 100 - 0

	/**
	 * Starts true, so the report shows 1 if the GPS check fails before it sets this.
	 */
	boolean isGPSConnected = true;
	GpsStatus gpsStatus = null;
	/**
	 * -1 matches none of the LocationProvider constants, which leaves the gpsStatus element empty.
	 */
	int gpsStatusIndicator = -1;
	boolean hasDeviceNotMoved = false;
	int numSatellites = 0;
	
	Context context;
	
	public DeviceStatusReporter(Context context) {
		this.context = context;
	}
		
	
	public String getDeviceStatusReport() {

		StringBuilder sb = new StringBuilder();
		gatherDeviceInfo();
		
		return sb.toString();
	}
	
	private void gatherDeviceInfo() {
		getBatteryInfo();
		getConnectionInfo();
		getGPSInfo();	
	}
	
	public void getBatteryInfo() {
		
		try {

			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// A null receiver returns the current sticky battery intent without registering
			// anything. If none comes back, the NullPointerException is caught and the fields keep
			// their values.
			Intent batteryStatus = context.registerReceiver(null, ifilter);
	
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// The float cast avoids integer division, so level 45 of scale 100 gives 45.0 and
			// level 150 of 200 gives 75.0.
			batteryPct = (float)level / scale * 100;
					
			batteryChargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			
			// Any other plug value, including 0 for unplugged, sets both flags false.
			usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			
			batteryHealth = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);

		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * returns signal strength from 0 to 100, or -1 when no network info is available
	 */
	public int getConnectionInfo() {
		try {
			
	
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = cm.getActiveNetworkInfo();
			
			// With no active network this returns -1 and sets the flag so getConnectionXML writes
			// nonet; signalStrength and the other network fields keep their last values.
			if (network == null) {
				noNetworkInfoAvailable = true;
				return -1;
			}
			noNetworkInfoAvailable = false;
			
			isConnected = (network != null && network.isConnectedOrConnecting());
			networkType = network.getType();
			networkTypeName = network.getTypeName();
			networkSubtypeName = network.getSubtypeName();
			networkState = network.getState();
			isRoaming = network.isRoaming();
			// Throws ClassCastException unless the context is an AppService; the catch then keeps
			// the previous signalStrength, though the network fields above are already updated.
			int gsmIndex = ((AppService)context).currentGsmSignalStrength;
			
			if (gsmIndex == 99) // 99 means the signal strength is unknown
			{
	        	signalStrength = 0;
			} else {
				// Integer division, so index 15 gives 1500/31 = 48 and index 31 gives 100.
				signalStrength = gsmIndex*100/31; // signal strength is index in range 0 to 31 convert this to number from 0 to 100
			}
			
			
	
		} catch (Exception ex) {
			ex.getMessage();
		}
		
		// If an exception was caught, this is the value from the last successful call, or 0 at
		// first.
		return signalStrength;
	}

	
	private void getGPSInfo() {
		
		try {
			
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			isGPSConnected = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			gpsStatusIndicator = ((AppService)context).getGPSStatus();
			hasDeviceNotMoved = ((AppService)context).hasDeviceNotMovedForALongTime();
						
			// If this throws, numSatellites keeps its value from the previous sample, because the
			// reset below has not run yet.
			gpsStatus = locationManager.getGpsStatus(null);
								
			// Count the satellites in the list
			numSatellites = 0;
			// Counts every satellite the status lists, whether or not it is used in a fix.
			for(GpsSatellite sat : gpsStatus.getSatellites()) {
				sat.getSnr();
				numSatellites++;
			}
				
		} catch (Exception ex) {
		}		
	}

	public String toXML() {
		StringBuilder xml = new StringBuilder();
		gatherDeviceInfo();
		xml.append("<health>");
		
		// A number that does not start with 1 gets a leading 1, so 234 becomes 1234.
		String thisPhone = ((AppService)context).getMyPhoneNumber();
		if (thisPhone != null && !thisPhone.startsWith("1"))
			thisPhone = "1"+thisPhone;
		xml.append("<ph>").append(thisPhone).append("</ph>");
		xml.append("<pversion>").append(PledgeVariables.PLEDGE_VERSION).append("</pversion>");
		xml.append(getBatterXML());
		xml.append(getConnectionXML());
		xml.append(getGPSXML());
		
		OrganizationCustomization orgCustomize = ((AppService)context).getOrganizationCustomization();
		if (orgCustomize != null) {
			String xmlStr = orgCustomize.getOriginalXML();
			if (xmlStr != null&&xmlStr.length()>0) {
				// An XML declaration is only allowed at the very start of a document, so it is cut
				// off up to its first '>' before the block is nested inside health.
				if (xmlStr.startsWith("<?xml")) {
					int endOfTag = xmlStr.indexOf(">");
					xmlStr = xmlStr.substring(endOfTag+1);
				}
				xml.append(xmlStr);
			}
		}
		
		PledgeFeatures pledgeFeatures = ((AppService)context).getPledgeFeatures();
		if (pledgeFeatures != null) {
			String xmlStr = pledgeFeatures.getOriginalXML();
			if (xmlStr != null&&xmlStr.length()>0) {
				// The same declaration stripping as for the organization customization above.
				if (xmlStr.startsWith("<?xml")) {
					int endOfTag = xmlStr.indexOf(">");
					xmlStr = xmlStr.substring(endOfTag+1);
				}
				xml.append(xmlStr);
			}
		}			
				
		xml.append("</health>");
		
		return xml.toString();
	}
	
	private String getBatterXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<battery>");
		xml.append("<pct>").append(batteryPct).append("</pct>");
		// Charging and full are separate status values, so at most one of these two tags is
		// written.
		if (batteryChargingStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
			xml.append("<charge>1</charge>");
		}
		if (batteryChargingStatus == BatteryManager.BATTERY_STATUS_FULL) {
			xml.append("<full>1</full>");
		}
		if (usbCharge) {
			xml.append("<usb>1</usb>");
		}
		if (acCharge) {
			xml.append("<ac>1</ac>");
		}
		// Health values other than these four, such as cold or unknown, add no tag.
		switch(batteryHealth) {
		case BatteryManager.BATTERY_HEALTH_GOOD:
			xml.append("<good>1</good>");
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			xml.append("<dead>1</dead>");
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			xml.append("<overheat>1</overheat>");
			break;		
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			xml.append("<overvolt>1</overvolt>");
			break;	
		}		
		xml.append("</battery>");
		return xml.toString();
	}

	private String getConnectionXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<conn>");
		if (!noNetworkInfoAvailable) {
			if (isConnected) {
				xml.append("<connected>1</connected>");
			}
			// The four mobile variants share one tag; any other type, such as Ethernet, adds none.
			switch(networkType) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				xml.append("<typemobile>1</typemobile>");
				break;
			case ConnectivityManager.TYPE_WIFI:
				xml.append("<typewifi>1</typewifi>");
				break;
			case ConnectivityManager.TYPE_WIMAX:
				xml.append("<typewimax>1</typewimax>");
				break;		
			}
			
					
			xml.append("<type>").append(networkTypeName).append("</type>");
			xml.append("<subtype>").append(networkSubtypeName).append("</subtype>");
					
			// States map to codes 1 to 5, with disconnected and disconnecting both giving 3; a
			// null state writes no state element.
			if (networkState == State.CONNECTED) {
				xml.append("<state>1</state>");
			} else if (networkState == State.CONNECTING) {
				xml.append("<state>2</state>");
			} else if (networkState == State.DISCONNECTED || networkState == State.DISCONNECTING) {
				xml.append("<state>3</state>");
			} else if (networkState == State.SUSPENDED) {
				xml.append("<state>4</state>");
			} else if (networkState == State.UNKNOWN) {
				xml.append("<state>5</state>");
			}
			
			if (isRoaming) {
				xml.append("<roam>1</roam>");
			}
		} else {
			xml.append("<nonet>1</nonet>");
		}			
		// Written even when there is no network, holding the last value computed.
		xml.append("<signalStrength>").append(signalStrength).append("</signalStrength>");
		
		xml.append("</conn>");
		
		return xml.toString();
	}
	
	private String getGPSXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<gps>");

		xml.append("<gpsconn>").append(isGPSConnected ? "1":"0").append("</gpsconn>");
		
		xml.append("<gpsStatus>");
		// The platform values are remapped to 1 to 3; the initial -1 leaves the element empty.
		if (gpsStatusIndicator  == LocationProvider.AVAILABLE) {
			xml.append("1");
		} else if (gpsStatusIndicator == LocationProvider.OUT_OF_SERVICE) {
			xml.append("2");
		} else if (gpsStatusIndicator  == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			xml.append("3");
		}
		xml.append("</gpsStatus>");
		
		if (hasDeviceNotMoved) {
			// The flag is carried by the element being present; it has no content.
			xml.append("<notmoving></notmoving>");
		}
		xml.append("<numSatellites>").append(numSatellites).append("</numSatellites>");
		
		xml.append("</gps>");		
		
		return xml.toString();
	}
}
