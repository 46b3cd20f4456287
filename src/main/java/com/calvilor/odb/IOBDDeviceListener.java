/*
 * Callbacks OBDDevice uses to report connection, polling outcomes and vehicle speed.
 */
package com.calvilor.odb;

public interface IOBDDeviceListener {

	void onDeviceConnected();
	
	void onDeviceNotFound();
	
	void onCommunicationException();
	
	void onNoData();

	void onVehicleSpeed(int speedInMPH, double latitude, double longitude);
}
