/*
 * Exposes CMClient push messaging to the app. init registers the device for C2DM push, sets up the
 * shared CMClient instance with server, customer key, the signed-in user's id and display options,
 * and then registers that user. sendEvent passes named events to the same instance, so init has to
 * run first. The enums hold the fixed strings used as event names, keys and values, and
 * getMobileCarrierValue supplies a carrier label that is never empty.
 */
package com.torvoza.android.messaging;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.clyng.mobile.CMClient;
import com.clyng.mobile.CMClientListener;
import com.torvoza.android.Application;
import com.torvoza.android.CustomParams;
import com.torvoza.android.pref.ui.PrivatePreferences;

import java.util.Map;

public class Clyng {
	
	public enum Param {
		Version("version"), DeviceOS("device"), Term("term"), MobileCarrier("mobile carrier"), Provider("provider");
		private final String key;
		private Param(String key) {
			this.key = key;
		}
		
		public String getKey() {
			return key;
		}
		
	}
	
	public enum SubscriptionType {
		Monthly("monthly"), Yearly("annual");
		private final String value;
		private SubscriptionType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
	}
	
	public enum Provider {
		Sprint("Sprint"), Google("Google");
		private final String value;
		private Provider(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
	}
	
	/**
	 * getName gives the string sent as the event name; for example, AppInstall is sent as "App
	 * install".
	 */
	public enum Event {
		
		EnableAutoUpload("Enable auto upload"),
		DisableAutoUpload("Disable auto upload"),
		EnablePush("Enable push"),
		DisablePush("Disable push"),
		CreateAccount("Account creation"),
		AppInstall("App install"),
		AppUpdate("App update"),
		IAPview("IAP view"),
		InAppPurchase("In app purchase"); 
		
		private final String name;
		private Event(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;			
		}
		
	}

	/**
	 * CMClient.init runs before any CMClient.instance() setter. registerUser comes last, so it
	 * runs after the customer key and any user id are set. Its result callbacks do nothing.
	 */
	public static void init(Context context) {
		Intent i = new Intent("com.google.android.c2dm.intent.REGISTER");
		i.putExtra("app", PendingIntent.getBroadcast(
				context, 0, new Intent(), 0));
		i.putExtra("sender", "YOUR_C2DM_SENDER_ID");
		context.startService(i);
		CMClient.init(context);
		CMClient.instance().setServerUrl("http://go.clyng.com");
		CMClient.instance().setCustomerKey(CustomParams.getClyngKey());
		TorvozaAPI session = SessionProvider.getSession();
		// Without a session no user id is set, and the user is registered without one.
		if (session != null) {
			String email = session.getUser().getUserid();
			CMClient.instance().setUserId(email);
		}
		CMClient.instance().setLocale("Default");
		CMClient.instance().setUseGps(false);
		CMClient.instance().setFullScreen(true);
		CMClient.instance().registerUser(new CMClientListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(Exception arg0) {
			}
		});
		
	}
	public static void sendEvent(Event event, Map<String, Object> data, final CMClientListener listener) {
		// While push notifications are off in PrivatePreferences, the event is dropped and the
		// listener is never called.
		if (PrivatePreferences.get().isPushNotificationsEnabled()) {
			try {
				CMClient.instance().sendEvent(event.getName(), data, listener);
			} catch (IllegalStateException ex) {
				Log.i("Clyng", "IllegalStateException" + ex.getMessage());
			} 
		}
	}
	
	public static final String getMobileCarrierValue()
    {
        String carrier = ((TelephonyManager) Application.get().getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkOperatorName();
        // A null, empty or all-whitespace operator name becomes "None"; for example, "  " returns
        // "None".
        if (carrier == null || carrier.trim().equals(""))
        {
            carrier = "None";
        }
        return carrier;
    }
}
