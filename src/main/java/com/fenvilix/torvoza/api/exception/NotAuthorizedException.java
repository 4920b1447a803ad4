package com.fenvilix.torvoza.api.exception;

/**
 * The Class NotAuthorizedException.
 */
public class NotAuthorizedException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1205680626855050041L;

	/**
	 * Instantiates a new not authorized exception.
	 * 
	 * @param id
	 *            the id
	 * @param message
	 *            the message
	 * @param displayName
	 *            the display name
	 */
	public NotAuthorizedException(int id, String message, String displayName) {
		// Only the joined text is stored; the display name cannot be read back separately from
		// this exception.
		super(id, message + ": " + displayName);
	}

}
