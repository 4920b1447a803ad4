// Stand-in for com.webtrends.mobile.analytics.WebtrendsConfigurator of the Webtrends analytics SDK. Its
// servers can't be reached here; there is no configuration to read.
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {

	public static void ConfigureDC(Context context) {
	}
}
