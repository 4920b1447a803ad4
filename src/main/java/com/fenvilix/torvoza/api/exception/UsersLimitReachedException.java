package com.fenvilix.torvoza.api.exception;

/**
 * The Class UsersLimitReachedException.
 */
public class UsersLimitReachedException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -5318331964575868159L;

	/**
	 * Instantiates a new users limit reached exception.
	 * 
	 * @param id
	 *            the id
	 * @param message
	 *            the message
	 * @param displayName
	 *            the display name
	 */
	public UsersLimitReachedException(int id, String message, String displayName) {
		// The message is Code:, id, period, message, colon, display name; getCode() returns the
		// id.
		super(id, message + ": " + displayName);
	}
}
