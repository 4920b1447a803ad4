/*
 * Checked TorvozaException that keeps a numeric code and joins the message with a display name.
 */
package com.fenvilix.torvoza.api.exception;

public class InsufficientPermissiosException extends TorvozaException {

	private static final long serialVersionUID = -539143382791923897L;

	public InsufficientPermissiosException(int id, String message, String displayName) {
		// With id 3, message "Denied" and name "X", getMessage() returns "Code:3. Denied: X".
		super(id, message + ": " + displayName);
	}
}
