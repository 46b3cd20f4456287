package com.calvilor.pledgepersonal.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceIntentServiceTest {

	/**
	 * The intent Google Play services sends to the geofences' PendingIntent when the phone crosses
	 * one: the transition and the triggering geofences, each as parcel bytes.
	 */
	public static Intent geofenceTransition(int transition, String circleKey) {
		Geofence geofence = new Geofence.Builder().setRequestId(circleKey).setCircularRegion(55.7558, 37.6173, 500)
				.setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
		Parcel parcel = Parcel.obtain();
		((Parcelable) geofence).writeToParcel(parcel, 0);
		ArrayList<byte[]> geofences = new ArrayList<byte[]>();
		geofences.add(parcel.marshall());
		parcel.recycle();
		return new Intent(RuntimeEnvironment.getApplication(), GeofenceIntentService.class)
				.putExtra("com.google.android.location.intent.extra.transition", transition)
				.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
	}

	@Test
	public void enterAndExitAreBroadcastWithTheCircleKey() {
		GeofenceIntentService service = Robolectric.buildService(GeofenceIntentService.class).create().get();
		service.onHandleIntent(geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "moscow"));
		service.onHandleIntent(geofenceTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "moscow"));
		ShadowLooper.idleMainLooper();

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(GeofenceIntentService.BROADCAST_ACTION_GEOFENCE_ENTER, sent.get(sent.size() - 2).getAction());
		assertEquals(GeofenceIntentService.BROADCAST_ACTION_GEOFENCE_EXIT, sent.get(sent.size() - 1).getAction());
		assertEquals("moscow", sent.get(sent.size() - 1).getStringExtra(GeofenceIntentService.EXTRA_SECURITY_CIRCLE_KEY));
	}
}
