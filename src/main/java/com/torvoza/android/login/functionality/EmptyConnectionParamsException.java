/*
 * Checked exception ConnectionUtils.connect throws when neither a stored valtoken nor a password
 * is given.
 */
package com.torvoza.android.login.functionality;

public class EmptyConnectionParamsException extends Exception {
	private static final long serialVersionUID = -6205597664754166117L;

	public EmptyConnectionParamsException() {
		super("No valtoken exists and no password was passed");
	}
}
