/*
 * Signals a missing file. It keeps the error code and builds the message as filename, colon, text,
 * so "a.txt" and "gone" give "a.txt: gone".
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.exception.TorvozaException;

public class FileDoesNotExistException extends TorvozaException {

	private static final long serialVersionUID = 8438971055993039528L;

	public FileDoesNotExistException(int code, String filename, String msg) {
		super(code, filename + ": " + msg);
	}

}
