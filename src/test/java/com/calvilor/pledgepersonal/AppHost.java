package com.calvilor.pledgepersonal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.calvilor.domain.OrganizationCustomization;
import com.calvilor.domain.PledgeFeatures;
import com.calvilor.domain.WhiteListPhoneNumbers;
import com.calvilor.pledgepersonal.service.AppService;
import com.calvilor.server.CompanyServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, which records service starts but runs nothing: starts the
 * services that the app asked Android to start, as the device would.
 */
public class AppHost {

	/**
	 * Ends the services started above, as Android does when the app stops (they hold ports and
	 * threads that later tests would meet).
	 */
	public static void stopServices() {
		for (ServiceController<? extends Service> service : running)
			try {
				service.destroy();
			} catch (IllegalArgumentException e) {
				// started in an earlier test, whose environment is gone
			}
		running.clear();
	}

	/**
	 * A newly installed app's AppService. The settings files keep the path of the first test's
	 * storage (their names are computed once), so what an earlier test saved is removed first.
	 */
	public static ServiceController<AppService> startAppService() {
		forgetSettings();
		ServiceController<AppService> service = Robolectric.buildService(AppService.class).create();
		running.add(service);
		return service;
	}

	static void forgetSettings() {
		new File(PledgeFeatures.PLEDGE_FEATURES_FILENAME).delete();
		new File(OrganizationCustomization.ORG_CUSTOMIZATION_FILENAME).delete();
		new File(WhiteListPhoneNumbers.WHITELIST_FILENAME).delete();
	}

	/**
	 * Starts the company-server stand-in on loopback with its shipped data file and points the
	 * app's server setting at it.
	 */
	public static CompanyServer startCompanyServer() throws Exception {
		forgetSettings();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// the data file names its pages on the README's port 8080
		File data = Files.createTempDirectory("server").toFile();
		Files.write(new File(data, "users.xml").toPath(), new String(Files.readAllBytes(Paths.get("stubs/server/users.xml")))
				.replace("127.0.0.1:8080/", "127.0.0.1:" + port + "/").getBytes());
		Files.copy(Paths.get("stubs/server/driving-policy.html"), new File(data, "driving-policy.html").toPath());
		CompanyServer server = new CompanyServer(port, new File(data, "users.xml"), new File(data, "uploads"));
		server.start();
		RuntimeEnvironment.getApplication().getSharedPreferences(AppService.PREFS, 0).edit()
				.putString(AppService.PREFS_SERVER_HOST, "127.0.0.1")
				.putString(AppService.PREFS_SERVER_PORT, String.valueOf(server.getPort())).commit();
		return server;
	}

	/**
	 * The app opened by a user who agreed to the EULA before, on a phone with this number, with
	 * the services it starts running.
	 */
	public static StartServiceActivity openApp(String phoneNumber) throws Exception {
		new File(StartServiceActivity.EULA_ACCEPTED).createNewFile();
		setPhoneNumber(phoneNumber);
		StartServiceActivity main = Robolectric.buildActivity(StartServiceActivity.class).setup().get();
		startRequestedServices();
		return main;
	}

	/**
	 * The phone's own number, as the SIM gives it.
	 */
	public static void setPhoneNumber(String number) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}

	/**
	 * Whether the app has sent a broadcast with this action (background threads send too, hence
	 * the copy).
	 */
	public static boolean sent(String action) {
		return new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
				.anyMatch(i -> action.equals(i.getAction()));
	}

	/**
	 * Runs the main looper until the condition holds (work of background threads posts to it), for
	 * at most ten seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	static final List<ServiceController<? extends Service>> running = new ArrayList<ServiceController<? extends Service>>();

	public static List<Service> startRequestedServices() throws ClassNotFoundException {
		ShadowLooper.idleMainLooper();
		List<Service> started = new ArrayList<Service>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() == null)
				continue; // a bindService to another app's service by action, which Robolectric lists here too
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
			running.add(service);
			started.add(service.get());
		}
		ShadowLooper.idleMainLooper();
		return started;
	}
}
