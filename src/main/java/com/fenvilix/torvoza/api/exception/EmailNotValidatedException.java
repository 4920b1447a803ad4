package com.fenvilix.torvoza.api.exception;

/**
 * The Class EmailNotValidatedException.
 */
public class EmailNotValidatedException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -9000474802953227905L;

	/**
	 * Instantiates a new email not validated exception.
	 * 
	 * @param id
	 *            the id
	 * @param message
	 *            the message
	 * @param displayName
	 *            the display name
	 */
	public EmailNotValidatedException(int id, String message, String displayName) {
		// For id 7, message "Email not validated" and name "x", getMessage() gives "Code:7. Email
		// not validated: x".
		super(id, message + ": " + displayName);
	}
}
