package com.calvilor.garmin;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import com.garmin.android.fleet.api.AlreadyBoundException;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.ServiceNotAvailableException;
import com.garmin.dashcam.DashCamProvider;

import java.util.ArrayList;

/**
 * class to handle binding connection and disconnection to the Dash Cam API
 */
public class DashCamBinder implements IConnectionListener<DashCamProvider>
{
	private static final boolean DEBUG = true;
	private static final String TAG = DashCamBinder.class.getSimpleName();

	private static DashCamBinder mDashCamBinder = null;
	private static Handler mHandler = null;
	private static HandlerThread mHandlerThread = null;
	private Context context;

	static ArrayList<IConnectionListener> mListeners = new ArrayList<IConnectionListener>();

	private static boolean isBound = false;
	private static boolean isConnectedToApi = false;	// Indicating we are connected to Dash Cam API service

	// static class meant to be instantiated a single time
	public static DashCamBinder getInstance(Context currentContext) {
		if (mDashCamBinder == null) {
			mDashCamBinder = new DashCamBinder(currentContext);
		}

		return mDashCamBinder;
	}

	private DashCamBinder(Context context) {
		isBound = false;
		this.context = context;
	}

	public static Handler getHandler() {
		if (mHandler == null) {
			mHandlerThread = new HandlerThread("Dash Cam Binder Handler");
			mHandlerThread.start();
			mHandler = new Handler(mHandlerThread.getLooper());
		}

		return mHandler;
	}

	public static boolean isBound() {
		return isBound;
	}
	public static boolean isConnected() {
		return isConnectedToApi;
	}

	public static void addConnectionListener(IConnectionListener<DashCamProvider> listener) {
		mListeners.add(listener);
	}
	public static void removeConnectionListener(IConnectionListener<DashCamProvider> listener) {
		mListeners.remove(listener);
	}

	/**
	 * BIND to DASH CAM API
	 * Establishes a connection with the service.  
	 * Once connected, our {@code onServiceConnected()} callback will be called.
	 */
	public void doBindService() {
		if (!isBound) {
			try {
				Log.d(TAG, "doBindService() attempting to bind ...");
				DashCamProvider.getInstance().bindService(context, this);
				isBound = true;
			} catch (AlreadyBoundException | ServiceNotAvailableException | SecurityException e) {
				Log.w(TAG, "Exception inside doBindService()", e);
				e.printStackTrace();

				Toast.makeText(context, "Exception binding to Dash Cam API service:\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/** Detaches our existing connection to the Dash Cam API **/
	public void doUnbindService() {
		Log.d(TAG, "doUnbindService() called");
		if (isBound) {
			DashCamProvider.getInstance().unbindService(context);
			isBound = false;
		}
	}


	/**
	 * Handles when the service has established a connection to the DASH CAM API.
	 * 
	 * The param object is an instance of {@code DashCamProvider}.
	 */
	@Override
	public void onServiceConnected(DashCamProvider dashCamProvider) {
		Log.d(TAG, "onServiceConnected() called");
		isConnectedToApi = true;

		// Call each ConnectionListeners `onServiceConnected` when we make the connection
		for (IConnectionListener listener : mListeners) {
			listener.onServiceConnected(dashCamProvider);
		}
	}

	/** Handles when the service has disconnected from the Dash Cam API */
	@SuppressWarnings("rawtypes")
	@Override
	public void onServiceDisconnected(DashCamProvider dashCamProvider) {
		Log.d(TAG, "onServiceDisconnected() called");
		isConnectedToApi = false;

		// Call each ConnectionListeners `onServiceDisconnected` when we loose the connection
		for (IConnectionListener listener : mListeners) {
			listener.onServiceDisconnected(dashCamProvider);
		}
	}
}
