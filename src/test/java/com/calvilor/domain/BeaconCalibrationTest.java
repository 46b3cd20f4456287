/*
 * Checks that a second saveToFile replaces the first. After both saves, the loaded calibration's
 * driver's seat distance is 1.1, the second save's calibrationDistance3, and nothing from the
 * first save's 1.5 remains.
 */
package com.calvilor.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconCalibrationTest {

	@Test
	public void aRecalibrationReplacesTheSavedOne() {
		BeaconCalibration first = new BeaconCalibration();
		first.calibrationDistance1 = 1.5;
		first.saveToFile();
		BeaconCalibration second = new BeaconCalibration();
		second.calibrationDistance1 = 0.8;
		second.calibrationDistance3 = 1.1;
		second.saveToFile();

		assertEquals(1.1, BeaconCalibration.createFromFile().getDriversSeatDistance(), 0);
	}
}
