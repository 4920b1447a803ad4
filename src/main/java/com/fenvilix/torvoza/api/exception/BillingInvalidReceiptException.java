package com.fenvilix.torvoza.api.exception;

/**
 * The Class BillingInvalidReceiptException.
 */
public class BillingInvalidReceiptException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 8280395952724771718L;

	/**
	 * Instantiates a new billing invalid receipt exception.
	 * 
	 * @param id
	 *            the id
	 * @param exception
	 *            the exception
	 */
	public BillingInvalidReceiptException(int id, String exception) {
		// The text is passed unchanged, so the final message only gains the code prefix from
		// TorvozaException.
		super(id, exception);
	}
}
