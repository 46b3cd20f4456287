// Stand-in for the Garmin fleet SDK's IConnectionListener, which no registry serves: told when a Garmin
// provider (here DashCamProvider) is connected to or disconnected from the app.
package com.garmin.android.fleet.api;

public interface IConnectionListener<T> {
	void onServiceConnected(T provider);
	void onServiceDisconnected(T provider);
}
