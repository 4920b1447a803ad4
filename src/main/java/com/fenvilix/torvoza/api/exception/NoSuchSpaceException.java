package com.fenvilix.torvoza.api.exception;

/**
 * The Class NoSuchSpaceException.
 */
public class NoSuchSpaceException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -3389737126855603767L;

	/**
	 * Instantiates a new no such space exception.
	 * 
	 * @param id
	 *            the id
	 * @param message
	 *            the message
	 * @param displayName
	 *            the display name
	 */
	public NoSuchSpaceException(int id, String message, String displayName) {
		// Message and display name are joined first, so the base class puts its code prefix before
		// both.
		super(id, message + ": " + displayName);
	}
}
