package com.fenvilix.torvoza.api.exception;

/**
 * The Class NoSuchUserException.
 */
public class NoSuchUserException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -5859195872190950858L;

	/**
	 * Instantiates a new no such user exception.
	 * 
	 * @param id
	 *            the id
	 * @param message
	 *            the message
	 * @param displayName
	 *            the display name
	 */
	public NoSuchUserException(int id, String message, String displayName) {
		// An empty display name still leaves the trailing colon and space, e.g. "Code:3. No user:
		// ".
		super(id, message + ": " + displayName);
	}
}
