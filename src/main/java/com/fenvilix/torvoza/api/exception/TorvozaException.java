package com.fenvilix.torvoza.api.exception;

/**
 * The Class TorvozaException.
 */
public class TorvozaException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 2992482381677719442L;

	/** The code. */
	private int code;

	/**
	 * Instantiates a new torvoza exception.
	 * 
	 * @param id
	 *            the id
	 * @param message
	 *            the message
	 */
	public TorvozaException(int id, String message) {
		// The code prefix is built here: id 5 and "Denied" give "Code:5. Denied".
		super("Code:" + id + ". " + message);
		code = id;
	}

	/**
	 * Instantiates a new torvoza exception.
	 * 
	 * @param message
	 *            the message
	 */
	public TorvozaException(String message) {
		// No prefix is added and code stays 0, so getCode() cannot tell this apart from id 0.
		super(message);
	}

	/**
	 * Gets the code.
	 * 
	 * @return the code
	 */
	public int getCode() {
		return code;
	}
}
