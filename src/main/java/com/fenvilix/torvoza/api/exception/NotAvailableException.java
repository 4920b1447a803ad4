package com.fenvilix.torvoza.api.exception;

/**
 * The Class NotAvailableException.
 */
public class NotAvailableException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -4157267251498379149L;

	/**
	 * Instantiates a new not available exception.
	 * 
	 * @param id
	 *            the id
	 * @param message
	 *            the message
	 * @param displayName
	 *            the display name
	 */
	public NotAvailableException(int id, String message, String displayName) {
		// The id becomes what getCode() returns; the display name survives only inside the message
		// text.
		super(id, message + ": " + displayName);
	}
}
