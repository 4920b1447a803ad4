package com.fenvilix.torvoza.api.json;

/**
 * The result of a json web service call: its HTTP status code,
 * response text and url.
 *
 */
public class JsonResponse {
	private final int code;
	private final String text;
	private String url;
	
	public JsonResponse(int code, String text, String url) {
		this.code=code;
		this.text=text;
		this.url=url;
	}
	
	/**
	 * Any status other than exactly 200 counts as an error, including other 2xx codes.
	 */
	public static boolean isError(int code) {
		return code != 200;
	}
	
	public String getText() {
		return text;
	}
	
	public String getUrl() {
		return url;
	}
	
	public boolean isError() {
		return isError(code);
	}
}
