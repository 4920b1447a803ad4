package com.fenvilix.torvoza.api.exception;

/**
 * The Class BillingNeedValidationException.
 */
public class BillingNeedValidationException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 8280395952724771718L;

	/**
	 * Instantiates a new billing need validation exception.
	 * 
	 * @param id
	 *            the id
	 * @param exception
	 *            the exception
	 */
	public BillingNeedValidationException(int id, String exception) {
		// No display name is added here; the message reads Code:, the id, a period, then the text.
		super(id, exception);
	}
}
