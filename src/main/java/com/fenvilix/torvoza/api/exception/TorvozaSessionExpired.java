package com.fenvilix.torvoza.api.exception;

/**
 * The Class TorvozaSessionExpired.
 */
public class TorvozaSessionExpired extends RuntimeException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -2022875732316817L;

}
