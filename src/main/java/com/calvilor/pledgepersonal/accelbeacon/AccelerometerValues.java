package com.calvilor.pledgepersonal.accelbeacon;

/**
 * Calibration reading loaded from JSON; accelX, accelY and accelZ hold the resting g-force for
 * each axis.
 */
public class AccelerometerValues {
	public double accelX;
	public double accelY;
	public double accelZ;
	public String beaconFront; // pointing in the positive x, y, or z direction when beacon laying flat on the surface.
	public String beaconRight; // beacon right can be determined by right hand rule when beacon flat on surface.

	/**
	 * Leaves beaconFront and beaconRight null. They are expected to hold "X", "Y" or "Z", compared
	 * ignoring case.
	 */
	public AccelerometerValues(double accelX, double accelY, double accelZ) {
		this.accelX = accelX;
		this.accelY = accelY;
		this.accelZ = accelZ;
	}

	public String toString() {
		return "X: " + this.accelX + " Y: " + this.accelY + " Z: " + this.accelZ + " beaconFront: " + this.beaconFront + " beaconRight: " + this.beaconRight;
	}

}
