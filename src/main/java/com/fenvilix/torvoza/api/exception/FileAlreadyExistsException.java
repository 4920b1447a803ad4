package com.fenvilix.torvoza.api.exception;

/**
 * The Class FileAlreadyExistsException.
 */
public class FileAlreadyExistsException extends TorvozaException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 8280395952724771718L;

	/**
	 * Instantiates a new file already exists exception.
	 * 
	 * @param id
	 *            the id
	 * @param exception
	 *            the exception
	 */
	public FileAlreadyExistsException(int id, String exception) {
		// The id is kept as the code, so callers can branch on getCode() instead of parsing text.
		super(id, exception);
	}
}
