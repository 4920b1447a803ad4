package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.exception.TorvozaException;

/**
 * Exception thrown when device id was not found
 */
public class NoSuchDeviceException extends TorvozaException {

	private static final long serialVersionUID = -3565990162757891706L;

	/**
	 * The id is appended to the message, e.g. "Not found" and "42" give "Not found: 42".
	 */
	public NoSuchDeviceException(int code, String message, String deviceId) {
		super(code, message + ": " + deviceId);
	}
}
