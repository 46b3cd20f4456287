/*
 * Decodes accelerometer packets from a beacon's advertisement data into shared static g-force and
 * battery fields, then compares those readings with a saved calibration. parseAdRecord must run
 * first for each packet, because the movement, rollover and hard-driving checks read the static
 * fields it writes rather than taking readings as arguments. The hard-driving check uses the
 * calibration's front and right axis names to tell braking and acceleration apart from left and
 * right turns. Because this state is static, every caller in the process sees the same latest
 * reading.
 */
package com.calvilor.pledgepersonal.accelbeacon;

import com.calvilor.domain.DumpLogger;
import com.calvilor.domain.Trip;
import com.calvilor.sensors.AccelerationEventThresholds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccelBeacon {
	/**
	 * Latest decoded readings in g, overwritten by every accepted packet and read by the
	 * comparison methods; they stay 0 until the first packet is accepted.
	 */
	public static double xGForce;
	public static double yGForce;
	public static double zGForce;
	public static float batteryPercent;

    /**
     * Accepts only records whose length is 24 and whose byte 2 equals 0x42. Any other length,
     * including 30, returns false and leaves the static fields untouched.
     */
    public static boolean parseAdRecord(byte[] ba, int length) {
        boolean retVal;

        if (length == 30)
        {
            retVal = false;
        }
        else if (24 == length)
        {
            if ((ba[2] & 0xff)==0x42){
                // Each axis joins a full byte with a four-bit nibble of ba[21] in the top 12 bits
                // of an int. The arithmetic shift by 20 keeps the sign, giving -2048..2047, and
                // dividing by 256 gives g. Example: ba[18]=0x01 with nibble 0 gives 0x01000000 >>
                // 20 = 16, so 0.0625 g; ba[18]=0xFF with nibble 0xF gives -1, so about -0.0039 g.
                xGForce = ((( (ba[18] & 0xFF) << 24 | ((ba[21] & 0xF0) << 16)) >> 20) / 256.0);
                yGForce = ((( (ba[19] & 0xFF) << 24 | ((ba[21] & 0xF) << 20)) >> 20) / 256.0);
                zGForce = ((( (ba[20] & 0xFF) << 24 | ((ba[21] & 0xF0) << 16)) >> 20) / 256.0);
                // Byte 8 counts 10 mV steps above 1200 mV, so 180 gives 3000 mV (0%) and 240 gives
                // 3600 mV (100%).
                int batt = (((ba[8] & 0xFF)) & 0xFF) * 10;
                batt += 1200;
                batteryPercent = calculateBatteryPercent(batt);
                retVal = true;
            }else{
                retVal = false;
            }
        }
        else
        {
            retVal = false;
        }
        return retVal;
    }
	
	/**
	 * Maps 3000..3600 mV linearly onto 0..100; for example, 3300 mV gives 50. Readings below 3000
	 * mV clamp to 0, and readings above 3600 mV give more than 100.
	 */
	private static float calculateBatteryPercent(int battMV){
		int deltaVoltage = battMV - 3000;
		float percent = (deltaVoltage / 600f)*100f;
		if(percent < 0){
			percent = 0;
		}
		return percent;
	}
	/**
	 * Piecewise linear with integer division. For example, 2950 mV gives 100 - (50*58)/100 = 71,
	 * and anything at or below 2100 mV stays 0.
	 */
	private static float calculateBatteryPercent3VoltBatt(int battMV){
		int percent = 0;	
		if (battMV >=3000){
			percent = 100;
		}else if (battMV > 2900){
			// voltage 3V to 2.9V = 100% to 42%
			percent = 100 - ((3000-battMV)*58) / 100;
		}else if (battMV > 2740){
			// voltage 2.9V to 2.74V = 42% to 18%
			percent = 42 - ((2900-battMV)*24) / 160;	
		}else if (battMV > 2440){
			// voltage 2.74 to 2.44V = 18% to 6%
			percent = 18 - ((2740-battMV)*12) / 300;;
		}else if (battMV > 2100){
			// voltage 2.44 to 2.1V = 6% to 0%
			percent = 6 - ((2440-battMV)*6) / 340;
		}
		return percent;
	}

    /*
     * Original version of packet parsing
     *
     */
	public static void parseStreamOrig(byte[] ba, int length) {
		// Acts only on 23-byte records with the same byte-2 marker as parseAdRecord; any other
		// input falls through the two empty branches.
		if (23 != length) {
		} else if (0x0042 != (ba[2] & 0xff)) {
		}
		else {
			ArrayList<Integer> samples = new ArrayList<Integer>();
			int acquiredUpdateCounts = (ba[8] & 0xFF);
			int markerPosition = (ba[7] & 0xFF);
			// Each pass builds two unsigned 12-bit samples. Bytes 9, 11 and 13 take the high
			// nibble of bytes 15, 16 and 17 as bits 8-11, and bytes 10, 12 and 14 take the low
			// nibble, giving six values in 0..4095.
			for (int i = 0 ; i < 6 ; i += 2){
				int upper = (ba[i/2 +15] & 0xF0);
				upper = upper << 4;
			    int sample = upper;
			    int lower = ba[i+9] & 0xFF;
			    sample += lower;
			    samples.add(sample);
			    int lower2 = ba[i+10] & 0xFF;
			    upper = ba[i/2 + 15] & 0x0F;
			    upper = upper << 8;
			    int sample2 = upper;
			    sample2 += lower2;
			    samples.add(sample2);
			}  
			// Uses the same signed 12-bit layout as parseAdRecord, except that z takes its nibble
			// from ba[22]; the results stay raw counts and are not divided by 256.
			int xval = ((ba[18] & 0xFF) << 24) | ((ba[21] & 0xF0) << 16);
			int yval = ((ba[19] & 0xFF) << 24) | ((ba[21] & 0xF) << 20);
			int zval = ((ba[20] & 0xFF) << 24) | ((ba[22] & 0xF0) << 16);
			xval = xval >> 20;
			yval = yval >> 20;
			zval = zval >> 20;
			samples.add(xval);
			samples.add(yval);
			samples.add(zval);
			Integer [] sample = { samples.get(0), samples.get(1), samples.get(2),
					              samples.get(3), samples.get(4), samples.get(5)};
			List<Integer> sampleList = Arrays.asList(sample);
			int accelX = samples.get(6);
			int accelY = samples.get(7);
			int accelZ = samples.get(8);

		}
	}

	/**
	 * Returns true as soon as any axis differs from the calibrated value by at least tolerance,
	 * testing z, then x, then y. values must be non-null because its fields are read directly.
	 * Example: calibrated z 1.0, current z 0.85 and tolerance 0.10 give a difference of 0.15, so
	 * the result is true.
	 */
	public static boolean hasBeaconMovedFromRestingPosition(AccelerometerValues values, double tolerance) {
		boolean hasBeaconMoved = false;
		double diff = Math.abs(zGForce - values.accelZ);
		if (diff >= tolerance) {
			hasBeaconMoved = true;
		} else {
			diff = Math.abs(xGForce - values.accelX);
			if (diff >= tolerance) {
				hasBeaconMoved = true;
			} else {
				diff = Math.abs(yGForce - values.accelY);
				if (diff >= tolerance)
					hasBeaconMoved = true;
			}
		}
		return hasBeaconMoved;
	}

	/**
	 * Same per-axis test as hasBeaconMovedFromRestingPosition; only the tolerance the caller
	 * passes differs.
	 */
	public static boolean hasBeaconRolledOver(AccelerometerValues values, double tolerance) {
		boolean hasBeaconRolledOver = false;
		double diff = Math.abs(zGForce - values.accelZ);
		if (diff >= tolerance) {
			hasBeaconRolledOver = true;
		} else {
			diff = Math.abs(xGForce - values.accelX);
			if (diff >= tolerance) {
				hasBeaconRolledOver = true;
			} else {
				diff = Math.abs(yGForce - values.accelY);
				if (diff >= tolerance)
					hasBeaconRolledOver = true;
			}
		}
		return hasBeaconRolledOver;
	}

	/**
	 * Returns null when no threshold is passed; otherwise it returns one event whose GForce is the
	 * axis difference that triggered it. Without calibration it returns a hard-brake event without
	 * setting GForce.
	 */
	public static HardDrivingEvent detectHardDrivingEvent(
			AccelerometerValues currentAccelerometerValues, AccelerationEventThresholds accelThresholds) {
    	/*
    	 * Initially, detect the event strength in any one direction (X,Y,or Z). Takes into account the directions
    	 */

		if (currentAccelerometerValues == null) {
			DumpLogger.log("Motion Calibration is not done. This is required to get the GForce direction with the beacon.");
			HardDrivingEvent hardDrivingEvent = new HardDrivingEvent();
			hardDrivingEvent.hardDrivingEventType = Trip.EVENT_TYPE_HARD_BRAKE; // to do something safe, consider as hard brake.
			return hardDrivingEvent;
		}

		// The differences compare magnitudes, so a sign flip of equal size counts as no change:
		// calibrated 1.0 and current -1.0 give 0.
		double anyEventDiffZ = Math.abs(Math.abs(zGForce) - Math.abs(currentAccelerometerValues.accelZ));
		double anyEventDiffX = Math.abs(Math.abs(xGForce) - Math.abs(currentAccelerometerValues.accelX));
		double anyEventDiffY = Math.abs(Math.abs(yGForce) - Math.abs(currentAccelerometerValues.accelY));

		double hardEventDiff = Math.max(anyEventDiffX, anyEventDiffY);
		hardEventDiff = Math.max(hardEventDiff, anyEventDiffZ);
		HardDrivingEvent hardDrivingEvent = null;
		// This gate passes once the largest axis difference exceeds the smallest of the three
		// thresholds.
		if ((hardEventDiff > accelThresholds.brakeThresholdGForce)
				|| (hardEventDiff > accelThresholds.accelerateThresholdGForce)
	    		|| (hardEventDiff > accelThresholds.turnThresholdGForce)) {
			double  diffInHardEventDirection = 0;
			double currentGForceInTheDirectionOfTheHardEvent = 0;
			// An axis name that matches none of X, Y or Z leaves the difference at 0, so that
			// direction never produces an event.
			if ((currentAccelerometerValues.beaconFront.equalsIgnoreCase("Z")) == true) {
				diffInHardEventDirection = anyEventDiffZ;
				currentGForceInTheDirectionOfTheHardEvent = zGForce;
			} else if ((currentAccelerometerValues.beaconFront.equalsIgnoreCase("X")) == true) {
				diffInHardEventDirection = anyEventDiffX;
				currentGForceInTheDirectionOfTheHardEvent = xGForce;
			} else if ((currentAccelerometerValues.beaconFront.equalsIgnoreCase("Y")) == true) {
				diffInHardEventDirection = anyEventDiffY;
				currentGForceInTheDirectionOfTheHardEvent = yGForce;
			}

            // Front-axis events are tested before turns, so when both exceed their thresholds,
            // only braking or acceleration is reported.
            double diffInRightTurnAxis = 0;
            double currentGForceRightTurnAxis = 0;
            if ((currentAccelerometerValues.beaconRight.equalsIgnoreCase("Z")) == true) {
                diffInRightTurnAxis = anyEventDiffZ;
                currentGForceRightTurnAxis = zGForce;
            } else if ((currentAccelerometerValues.beaconRight.equalsIgnoreCase("X")) == true) {
                diffInRightTurnAxis = anyEventDiffX;
                currentGForceRightTurnAxis = xGForce;
            } else if ((currentAccelerometerValues.beaconRight.equalsIgnoreCase("Y")) == true) {
                diffInRightTurnAxis = anyEventDiffY;
                currentGForceRightTurnAxis = yGForce;
            }

            // Check for hard acceleration and braking.
    		if ((diffInHardEventDirection > accelThresholds.brakeThresholdGForce)
    				|| (diffInHardEventDirection > accelThresholds.accelerateThresholdGForce)) {
                /*
                 * determine the direction of the acceleration. If the G-Force in the positive direction of the
                 * beacon is negative then it is braking else it is acceleration.
    			 */
    			if (currentGForceInTheDirectionOfTheHardEvent < 0) {
                    // Example: front X, calibrated x 0.0, current x -0.4 and brake threshold 0.3
                    // give a difference of 0.4, and the negative reading makes this a hard brake
                    // with GForce 0.4.
                    hardDrivingEvent = new HardDrivingEvent();
                    hardDrivingEvent.hardDrivingEventType = Trip.EVENT_TYPE_HARD_BRAKE;
                    hardDrivingEvent.GForce = diffInHardEventDirection;
    			} else {
                    hardDrivingEvent = new HardDrivingEvent();
                    hardDrivingEvent.hardDrivingEventType = Trip.EVENT_TYPE_HARD_ACCEL;
                    hardDrivingEvent.GForce = diffInHardEventDirection;
    			}
    		} else if (diffInRightTurnAxis > accelThresholds.turnThresholdGForce) {
                // determine the direction of the turn. Left turn is negative and Right turn positive.
                if (currentGForceRightTurnAxis < 0) {
                    hardDrivingEvent = new HardDrivingEvent();
                    hardDrivingEvent.hardDrivingEventType = Trip.EVENT_TYPE_HARD_LEFT_TURN;
                    hardDrivingEvent.GForce = diffInRightTurnAxis;
                } else {
                    hardDrivingEvent = new HardDrivingEvent();
                    hardDrivingEvent.hardDrivingEventType = Trip.EVENT_TYPE_HARD_RIGHT_TURN;
                    hardDrivingEvent.GForce = diffInRightTurnAxis;
                }
    		}
    	}
		return hardDrivingEvent;
	}
}
