// Stand-in for com.webtrends.mobile.analytics.WebtrendsDataCollector of the Webtrends analytics SDK. Its
// servers can't be reached here, so events are accepted and sent nowhere.
package com.webtrends.mobile.analytics;

import java.util.Map;

public class WebtrendsDataCollector {

	private static final WebtrendsDataCollector INSTANCE = new WebtrendsDataCollector();

	public static WebtrendsDataCollector getInstance() {
		return INSTANCE;
	}

	public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData)
			throws IllegalWebtrendsParameterValueException {
	}
}
