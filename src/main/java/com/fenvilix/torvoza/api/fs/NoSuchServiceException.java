/*
 * Exception for a service id that was not found; one constructor appends ": " and the id to the
 * message, and the other uses the message unchanged.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.exception.TorvozaException;

/**
 * Exception thrown when service id was not found
 */
public class NoSuchServiceException extends TorvozaException {

	private static final long serialVersionUID = -6572849473134393744L;

	public NoSuchServiceException(int code, String message, String serviceid) {
		super(code, message + ": " + serviceid);
	}

	public NoSuchServiceException(String message) {
		super(message);
	}
}
