// Stand-in for com.clyng.mobile.CMClient of the Clyng marketing SDK. Its servers can't be reached here: the
// settings go nowhere, nothing is sent, and every call answers its listener with onError.
package com.clyng.mobile;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

public class CMClient {

	private static CMClient instance;

	private CMClient() {
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new CMClient();
		}
	}

	/** @throws IllegalStateException before init. */
	public static synchronized CMClient instance() {
		if (instance == null) {
			throw new IllegalStateException("CMClient.init was not called");
		}
		return instance;
	}

	public void setServerUrl(String serverUrl) {
	}

	public void setCustomerKey(String customerKey) {
	}

	public void setUserId(String userId) {
	}

	public void setLocale(String locale) {
	}

	public void setUseGps(boolean useGps) {
	}

	public void setFullScreen(boolean fullScreen) {
	}

	public void registerUser(CMClientListener listener) {
		notAvailable(listener);
	}

	public void sendEvent(String name, Map<String, Object> data, CMClientListener listener) {
		notAvailable(listener);
	}

	private void notAvailable(CMClientListener listener) {
		if (listener != null) {
			listener.onError(new IOException("messaging service not available"));
		}
	}
}
