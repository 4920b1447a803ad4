package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.exception.TorvozaException;

/**
 * Exception thrown when file id was not found
 */
public class NoSuchFileException extends TorvozaException {

	private static final long serialVersionUID = 5986160254301629761L;

	/**
	 * The id is appended to the message, e.g. "Not found" and "42" give "Not found: 42".
	 */
	public NoSuchFileException(int code, String message, String fileId) {
		super(code, message + ": " + fileId);
	}
}
