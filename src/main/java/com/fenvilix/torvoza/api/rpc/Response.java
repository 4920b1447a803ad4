/*
 * Holds one reply's status code, body text and URL; only status 200 counts as success.
 */
package com.fenvilix.torvoza.api.rpc;

public class Response {

	private final String text;
	private final int code;
	private String url;

	public Response(int code, String text, String url) {
		this.code = code;
		this.text = text;
		this.url = url;
	}

	/**
	 * For example, 201 and 404 both return true.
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
