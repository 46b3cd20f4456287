package com.calvilor.transaction;

/**
 * Thrown when a server exchange or a value from it fails; the message says why.
 */
public class ErrorMessageException extends Exception {

	public ErrorMessageException(String message) {
		super(message);
	}
}
