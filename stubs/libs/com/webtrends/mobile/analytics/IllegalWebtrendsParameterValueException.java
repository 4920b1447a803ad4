// Stand-in for com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException of the Webtrends
// analytics SDK: the checked error an event with a bad parameter would raise.
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {

	private static final long serialVersionUID = 1L;
}
