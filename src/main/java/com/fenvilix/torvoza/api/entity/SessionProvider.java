package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.TorvozaAPI;

/**
 * Holds the current API session for code that has no session passed to it
 */
public class SessionProvider {

	/**
	 * Volatile, so a session set on one thread is seen by others. It is null until setSession is
	 * called.
	 */
	private static volatile TorvozaAPI SESSION = null;

	public static TorvozaAPI getSession() {
		return SESSION;
	}

	public static void setSession(TorvozaAPI session) {
		SESSION = session;
	}
}
