/*
 * Builds Webtrends custom events. sendEvent fills a map of WT.* keys with the event, the current
 * local date and time, fixed app, action and channel values, the stage description and code, error
 * flags and the stored email. It then hands the map to the WebtrendsDataCollector singleton.
 * getType and getContainerType turn an AbstractFile into short label strings.
 */
package com.torvoza.android.messaging;

import android.annotation.SuppressLint;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.Log;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Webtrends {

	@SuppressLint("SimpleDateFormat")
	public static void sendEvent(String event, String desc, int code, String errorMsg, String fileType) {
		Map<String, String> eventData = new HashMap<String, String>();
		eventData.put("WT.ev", event);
		Date date = Calendar.getInstance().getTime();
		// The date is day first, then month, then a four-digit year; the time uses the 24-hour
		// clock.
		eventData.put("WT.tpd", new SimpleDateFormat("dd/MM/yyyy").format(date));
		eventData.put("WT.tpt", new SimpleDateFormat("HH:mm:ss").format(date));
		eventData.put("WT.appid_av", "Bcloud");
		eventData.put("WT.TI", "Bcloud");
		eventData.put("WT.action", "application");
		eventData.put("WT.stage_desc", desc);
		eventData.put("WT.stageCode", Integer.toString(code));
		// The two flags are opposites. If errorMsg is null, the status is "1" and WT.errorMsg is
		// "0". If errorMsg is "timeout", the status is "0", WT.errorMsg is "1", and "timeout" goes
		// into WT.errormsg_desc.
		eventData.put("WT.stage_status", errorMsg == null ? "1" : "0");
		eventData.put("WT.errorMsg", errorMsg == null ? "0" : "1");
		if (errorMsg != null) {
			eventData.put("WT.errormsg_desc", errorMsg);
		}
		if (fileType != null) {
			eventData.put("WT.x-param", fileType);
		}
		eventData.put("wt.channel", "App");
		eventData.put("WT.id_number", PrivatePreferences.get().getEmail());
		try {
			WebtrendsDataCollector.getInstance().onCustomEvent(
					Webtrends.class.getName(), "", eventData);
		} catch (IllegalWebtrendsParameterValueException e) {
			Log.e("", e);
		}

	}
	
	public static String getType(AbstractFile file) {
		// Categories other than Music, Image and Video stay "file".
		String type = "file";
		switch (file.getCategory()) {
		case Music : {
			type = "song"; 
			break;
		}
		case Image : {
			type = "photo"; 
			break;
		}
		case Video : {
			type = "video"; 
			break;
		}
		}
		return type; 
	}
	
	public static String getContainerType(AbstractFile file) {
		AbstractFile.TYPE type = file.getType();
		// Only FILE_COLLECTION gives "multi files"; every other type reports "folder".
		return type.equals(AbstractFile.TYPE.FILE_COLLECTION) ? "multi files" : "folder"; 
	}
}
