package com.calvilor.pledgepersonal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric, which records service starts but runs nothing: starts the
 * services that the app asked Android to start, as the device would.
 */
public class AppHost {

	public static List<Service> startRequestedServices() throws ClassNotFoundException {
		ShadowLooper.idleMainLooper();
		List<Service> started = new ArrayList<Service>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			started.add(Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get());
		}
		ShadowLooper.idleMainLooper();
		return started;
	}
}
