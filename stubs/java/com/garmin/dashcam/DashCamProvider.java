// Stand-in for the Garmin dash-cam SDK's DashCamProvider, which no registry serves. It plays the device's
// dash-cam service: bindService() connects one listener and tells it so on the main looper, as a bound
// service would; a second bind throws AlreadyBoundException; unbindService() disconnects and tells it so.
package com.garmin.dashcam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garmin.android.fleet.api.AlreadyBoundException;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.ServiceNotAvailableException;

public class DashCamProvider {

	private static DashCamProvider instance;
	private IConnectionListener<DashCamProvider> listener;
	private boolean connected;

	public static synchronized DashCamProvider getInstance() {
		if (instance == null) {
			instance = new DashCamProvider();
		}
		return instance;
	}

	public synchronized void bindService(Context context, IConnectionListener<DashCamProvider> listener)
			throws AlreadyBoundException, ServiceNotAvailableException {
		if (this.listener != null) {
			throw new AlreadyBoundException("Dash cam service is already bound");
		}
		this.listener = listener;
		new Handler(Looper.getMainLooper()).post(() -> {
			// skipped when unbound before the connection came up
			if (connect(listener)) listener.onServiceConnected(this);
		});
	}

	public synchronized void unbindService(Context context) {
		IConnectionListener<DashCamProvider> bound = listener;
		listener = null;
		if (connected) {
			connected = false;
			new Handler(Looper.getMainLooper()).post(() -> bound.onServiceDisconnected(this));
		}
	}

	private synchronized boolean connect(IConnectionListener<DashCamProvider> l) {
		connected = listener == l;
		return connected;
	}
}
