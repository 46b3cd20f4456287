// Stand-in for the Garmin fleet SDK's AlreadyBoundException, which no registry serves: bindService on a
// provider that is already bound.
package com.garmin.android.fleet.api;

public class AlreadyBoundException extends Exception {
	public AlreadyBoundException(String message) {
		super(message);
	}
}
