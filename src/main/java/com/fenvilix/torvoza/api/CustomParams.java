package com.fenvilix.torvoza.api;

/**
 * Service URLs and flags of the library. The app's subclass may replace them from its settings
 * file; that must happen before any call is made, as the URLs are read once when the call
 * classes load.
 */
public class CustomParams {

	/**
	 * Base of the service; must end with "/".
	 */
	protected static String SERVICE_URL = "https://cloud.vendor.example/";

	/**
	 * Base of the login calls; null means SERVICE_URL + "svc/auth/".
	 */
	protected static String SERVICE_URL_AUTH = null;

	protected static String CLYNG_KEY = null;

	/**
	 * A token to use in place of the stored one; null means none.
	 */
	protected static String VALTOKEN = null;

	protected static boolean DOWNLOAD_DISTRIB = false;

	protected static boolean ALWAYS_SPRINT = false;

	protected static boolean MESSAGING_BACKUP_ENABLED = true;

	/**
	 * Sent as includelog with every call when not null.
	 */
	protected static String SERVER_LOG_LEVEL = null;

	public static String getServiceUrl() {
		return SERVICE_URL;
	}

	public static String getServiceUrlAuth() {
		return SERVICE_URL_AUTH != null ? SERVICE_URL_AUTH : SERVICE_URL + "svc/auth/";
	}

	public static String getSERVER_LOG_LEVEL() {
		return SERVER_LOG_LEVEL;
	}

	public static String getVALTOKEN() {
		return VALTOKEN;
	}

	public static boolean isMESSAGING_BACKUP_ENABLED() {
		return MESSAGING_BACKUP_ENABLED;
	}

	public static boolean isDOWNLOAD_DISTRIB() {
		return DOWNLOAD_DISTRIB;
	}

	public static boolean isALWAYS_SPRINT() {
		return ALWAYS_SPRINT;
	}

	public static String getClyngKey() {
		return CLYNG_KEY;
	}
}
