// Stand-in for the Garmin fleet SDK's ServiceNotAvailableException, which no registry serves: the Garmin
// service behind a provider cannot be reached.
package com.garmin.android.fleet.api;

public class ServiceNotAvailableException extends Exception {
	public ServiceNotAvailableException(String message) {
		super(message);
	}
}
