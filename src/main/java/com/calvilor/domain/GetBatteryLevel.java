/*
 * Marker domain object; isGetBatteryLevel returning true identifies this message type.
 */
package com.calvilor.domain;

public class GetBatteryLevel extends DomainObject {

	public boolean isGetBatteryLevel() {
		return true;
	}
}
