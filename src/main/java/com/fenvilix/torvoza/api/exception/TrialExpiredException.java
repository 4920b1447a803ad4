package com.fenvilix.torvoza.api.exception;

/**
 * The Class TrialExpiredException.
 */
public class TrialExpiredException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -6889122358369647342L;

	/**
	 * Instantiates a new trial expired exception.
	 * 
	 * @param id
	 *            the id
	 * @param exception
	 *            the exception
	 */
	public TrialExpiredException(int id, String exception) {
		// A checked exception; getMessage() returns "Code:", the id, a period and space, then this
		// text.
		super(id, exception);
	}
}
