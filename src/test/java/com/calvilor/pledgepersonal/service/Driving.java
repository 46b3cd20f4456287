package com.calvilor.pledgepersonal.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * AppService driven over and under the org's speed limit, and what it sent and started.
 */
class Driving {

	/** Over the limit: AppService blocks. */
	static void speeding(AppService service) {
		service.speedChanged(service.anOrganizationCustomization.speedLimit + 10);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Below the limit for the org's stop-light time: AppService releases the phone. It times that by
	 * the wall clock, which Robolectric does not move, so the time is 0 here.
	 */
	static void stopped(AppService service) {
		service.anOrganizationCustomization.stopLightTime = 0;
		service.speedChanged(0);
		ShadowLooper.idleMainLooper();
	}

	/** The activities started since the last call. */
	static List<Intent> startedActivities() {
		List<Intent> started = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			started.add(intent);
		return started;
	}
}
