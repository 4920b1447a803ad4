package com.torvoza.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerUtil {

	/**
	 * True when the device is plugged into AC, USB or a wireless charger, as the sticky battery
	 * broadcast reports it.
	 */
	public static boolean isConnected(Context context) {
		final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return false;
		}
		final int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
				|| plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
	}
}
