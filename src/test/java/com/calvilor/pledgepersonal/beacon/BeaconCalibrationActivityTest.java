package com.calvilor.pledgepersonal.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calvilor.domain.BeaconCalibration;
import com.calvilor.pledgepersonal.AppHost;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BeaconCalibrationActivityTest {

	static void ranged(double metres) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppService.BROADCAST_ACTION_DID_RANGE_BEACON)
				.putExtra(AppService.BROADCAST_EXTRA_BEACON_DISTANCE_METERS, metres));
		ShadowLooper.idleMainLooper();
	}

	static void pressOk(BeaconCalibrationActivity activity) {
		View ok = activity.findViewById(R.id.buttonOK);
		assertTrue(ok.isEnabled());
		ok.performClick();
	}

	@Test
	public void rangedDistancesTakeTheCalibrationToStep5AndItIsSaved() throws Exception {
		final BeaconCalibrationActivity activity = Robolectric.buildActivity(BeaconCalibrationActivity.class).setup().get();
		activity.startCountdown = 0; // the 15 s countdown of each step, shortened
		double[] metres = {0.2, 0.9, 1.3, 0.7, 1.1};
		for (int step = 0; step < 5; step++) {
			ranged(metres[step]);
			pressOk(activity);
			final int next = step + 1;
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return activity.currentStep == next;
				}
			});
		}
		assertEquals(BeaconCalibrationActivity.CALIBRATION_STEP_5, activity.currentStep);

		pressOk(activity); // save
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(AppService.BROADCAST_ACTION_NEW_BEACON_CALIBRATION, sent.get(sent.size() - 1).getAction());
		assertTrue(activity.isFinishing());
		BeaconCalibration saved = BeaconCalibration.createFromFile();
		assertEquals(0.2, saved.calibrationDistance0, 0);
		assertEquals(1.3, saved.getDriversSeatDistance(), 0);
	}
}
