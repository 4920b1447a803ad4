package com.fenvilix.torvoza.api.exception;

/**
 * The Class AccountDisabledException.
 */
public class AccountDisabledException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -7786393838431713410L;

	/**
	 * Instantiates a new account disabled exception.
	 * 
	 * @param id
	 *            the id
	 * @param message
	 *            the message
	 * @param displayName
	 *            the display name
	 */
	public AccountDisabledException(int id, String message, String displayName) {
		// The display name is appended after a colon; a null display name appears as the text
		// null.
		super(id, message + ": " + displayName);
	}
}
