package com.torvoza.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.torvoza.android.CustomParams;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Locale;

/**
 * Facts about the device: storage, network, power, telephony and display.
 */
public class DeviceUtils {

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's cache folder on external storage, or null when that storage is not available.
	 */
	public static File getExternalCacheDir() {
		return Application.get().getExternalCacheDir();
	}

	/**
	 * Free space, in MB, on the volume that holds the folder.
	 */
	public static long getAvailableFolderSize(File folder) {
		return folder.getUsableSpace() / (1024L * 1024L);
	}

	/**
	 * Deletes everything inside the external cache folder; the folder itself stays.
	 */
	public static void clearExternalCacheFolder() {
		final File cacheDir = getExternalCacheDir();
		if (cacheDir != null && cacheDir.isDirectory()) {
			try {
				FileUtils.cleanDirectory(cacheDir);
			} catch (Exception e) {
				Log.w("Error clearing the external cache folder", e);
			}
		}
	}

	public static int convertToPixels(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * The local file behind a file:// uri, or behind a content:// uri whose provider reports a
	 * file path. Null when the uri does not resolve to a file path.
	 */
	public static File getFile(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String path = null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			path = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
			} catch (Exception e) {
				Log.w("Cannot resolve " + uri, e);
			} finally {
				CursorUtils.close(cursor);
			}
		}
		return path == null ? null : new File(path);
	}

	/**
	 * The Wi-Fi IPv4 address in dotted form, "0.0.0.0" when not on Wi-Fi.
	 */
	public static String getIp() {
		final WifiManager wifi = (WifiManager) Application.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final int ip = wifi.getConnectionInfo().getIpAddress();
		// The int holds the address in little-endian order: the low byte is the first part.
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	/**
	 * A stable id of this device (Settings.Secure.ANDROID_ID).
	 */
	public static String getPhoneId() {
		return Settings.Secure.getString(Application.get().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Whether the device has a mobile data radio at all.
	 */
	public static boolean is3gSupported() {
		return Application.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isConnectedToCharger() {
		return PowerUtil.isConnected(Application.get());
	}

	/**
	 * True on the Sprint network, or when the custom params file asks for it.
	 */
	public static boolean isSprint() {
		if (CustomParams.isALWAYS_SPRINT()) {
			return true;
		}
		final TelephonyManager telephony = (TelephonyManager) Application.get().getSystemService(Context.TELEPHONY_SERVICE);
		return telephony != null && "sprint".equalsIgnoreCase(telephony.getNetworkOperatorName());
	}
}
