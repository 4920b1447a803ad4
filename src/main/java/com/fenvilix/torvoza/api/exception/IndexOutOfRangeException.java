package com.fenvilix.torvoza.api.exception;

/**
 * The Class IndexOutOfRangeException.
 */
public class IndexOutOfRangeException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 2461704634461285372L;

	/**
	 * Instantiates a new index out of range exception.
	 * 
	 * @param id
	 *            the id
	 * @param message
	 *            the message
	 * @param displayName
	 *            the display name
	 */
	public IndexOutOfRangeException(int id, String message, String displayName) {
		// This is a checked TorvozaException, not java.lang.IndexOutOfBoundsException, so callers
		// must catch or declare it.
		super(id, message + ": " + displayName);
	}
}
