/*
 * Checked exception ConnectionUtils.connect throws before any login when no connected network is
 * active.
 */
package com.torvoza.android.login.functionality;

public class InetNotAvailableException extends Exception {
	private static final long serialVersionUID = 2190741311326063081L;
	
	public InetNotAvailableException() {
		super("Internet not available");
	}
}
