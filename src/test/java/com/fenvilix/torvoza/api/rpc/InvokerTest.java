/*
 * Each test points an Invoker at a fresh RecordingServer and inspects the raw path, raw query and
 * headers of the request it sent. query() splits the raw query without decoding, so a test can see
 * which values were escaped; decode() undoes escaping where a test compares text.
 * invokeFull(...).getUrl() checks the exact URL string, including the order of its parameters.
 */
package com.fenvilix.torvoza.api.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fenvilix.torvoza.api.CustomParams;
import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * How Invoker turns an Rpc into the GET request the server sees.
 */
public class InvokerTest {

	/**
	 * Made anew before each test and stopped after it, so recorded fields never carry over from
	 * one test to the next.
	 */
	private RecordingServer server;

	@Before
	public void setUp() throws Exception {
		server = new RecordingServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		// Only the first '=' splits a pair, so a value holding a raw '=' keeps it. A pair with no
		// '=' makes indexOf return -1, and substring then throws.
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	/** Percent-decoding that keeps '+' as it is, as the server must. */
	private static String decode(String value) throws Exception {
		// Example: "a+b%26c" becomes "a%2Bb%26c" and decodes to "a+b&c", where a plain decode
		// would give "a b&c".
		return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
	}

	@Test
	public void methodGoesUnderJsonOfTheBase() throws Exception {
		// Bases with and without a trailing slash must give the same path, with exactly one slash
		// before json/ and the method name.
		new Invoker(server.url("/svc/api"), Invoker.Output.json).invoke(new ListDevicesRpc("t"));
		assertEquals("/svc/api/json/listDevices", server.path);
		new Invoker(server.url("/svc/auth/"), Invoker.Output.json).invoke(new ListDevicesRpc("t"));
		assertEquals("/svc/auth/json/listDevices", server.path);
		// With a null base, the URL starts from HTTPUtils' API base.
		assertEquals(HTTPUtils.getApiBaseUrl() + "json/", Invoker.Output.json.buildUrl(null));
	}

	@Test
	public void freeTextIsEscapedOtherValuesGoRawAndNullsAreLeftOut() throws Exception {
		ListFilesRpc rpc = new ListFilesRpc("t", "dev-1", "svc-1");
		rpc.setParentid("f_9");
		rpc.setOffset(250);
		// A null value must leave its key out entirely rather than send it empty.
		rpc.setMaxcount(null);
		rpc.setSortcrit(SortCriteria.Descending.ORIG_TIME.toString());
		// Holds each character that has a meaning in a query: space, '&', '=', '+', '#' and '%'.
		String name = "a b&c=d+e#f%";
		rpc.setFiltercrit(FilterCriteria.NAME.equals(name).toString());
		new Invoker(server.url("/svc/api/"), Invoker.Output.json).invoke(rpc);

		Map<String, String> params = query(server.rawQuery);
		// Counting the pairs also catches a null value that was sent as an empty key.
		assertEquals(6, params.size());
		// Ids and numbers are compared raw because they are sent unescaped; sortcrit and
		// filtercrit are free text and only match after decode().
		assertEquals("dev-1", params.get("deviceid"));
		assertEquals("f_9", params.get("parentid"));
		assertEquals("250", params.get("offset"));
		assertFalse(params.containsKey("maxcount"));
		assertEquals(SortCriteria.Descending.ORIG_TIME.toString(), decode(params.get("sortcrit")));
		assertEquals(FilterCriteria.NAME.equals(name).toString(), decode(params.get("filtercrit")));

		CreateFileRpc create = new CreateFileRpc("t", "d", "s", "x.svg");
		create.setMimetype("image/svg+xml");
		new Invoker(server.url("/svc/api/"), Invoker.Output.json).invoke(create);
		// Compared raw: mimetype is not escaped, so its '+' reaches the server as '+'.
		assertEquals("image/svg+xml", query(server.rawQuery).get("mimetype"));

		// pathNoEscape goes raw under the key "path"; path is escaped.
		new Invoker(server.url("/"), Invoker.Output.json).invoke(new GenerateGoUrlRpc("t", "/svc/files/a+b", false));
		// With false, the path arrives unescaped and its '+' is read straight from the raw query.
		// With true below, the '&' must be escaped, or query() would cut the value at it.
		assertEquals("/svc/files/a+b", query(server.rawQuery).get("path"));
		new Invoker(server.url("/"), Invoker.Output.json).invoke(new GenerateGoUrlRpc("t", "/svc/files/a&b", true));
		assertEquals("/svc/files/a&b", decode(query(server.rawQuery).get("path")));
	}

	@Test
	public void tokenAndAppCredentialsTravelAsHeadersNotInTheQuery() throws Exception {
		Invoker invoker = new Invoker(server.url("/svc/api/"), Invoker.Output.json);
		invoker.invoke(new GetUserRpc("tok_1"));
		// The token travels in a Cookie header as valtoken=…; with no other parameter, the request
		// has no query at all, so rawQuery is null.
		assertEquals("valtoken=tok_1", server.headers.getFirst("Cookie"));
		assertNull(server.rawQuery);

		invoker.invoke(new LoginUserRpc("me@x.example", "p w"));
		// Sign-in sends no Cookie but sends the app's ID and password headers. The user name and
		// password go in the query, escaped, with Origin as a third, raw pair.
		assertNull(server.headers.getFirst("Cookie"));
		assertEquals("YOUR_APP_ID", server.headers.getFirst("AppID"));
		assertEquals("YOUR_APP_PASSWORD", server.headers.getFirst("AppPassword"));
		Map<String, String> params = query(server.rawQuery);
		assertEquals(3, params.size());
		assertEquals("me@x.example", decode(params.get("UserName")));
		assertEquals("p w", decode(params.get("UserPassword")));
		assertEquals("TORVOZA", params.get("Origin"));

		// the skipped token does not take the '?'
		String url = invoker.invokeFull(new ListDevicesRpc("t")).getUrl();
		// getUrl() is compared whole: no trailing '?' when no parameter is left, and
		// '?deviceid=d1' when one remains.
		assertEquals(server.url("/svc/api/json/listDevices"), url);
		url = invoker.invokeFull(new GetDeviceRpc("t", "d1")).getUrl();
		assertEquals(server.url("/svc/api/json/getDevice?deviceid=d1"), url);
	}

	@Test
	public void includelogComesLastWhenALogLevelIsSet() throws Exception {
		Invoker invoker = new Invoker(server.url("/svc/api/"), Invoker.Output.json);
		// SERVER_LOG_LEVEL is static, so the finally block resets it to keep it out of other
		// tests.
		LogLevel.set("debug");
		try {
			// includelog is added even when there is no other parameter, and after all the others
			// when there are some.
			assertEquals(server.url("/svc/api/json/listDevices?includelog=debug"),
					invoker.invokeFull(new ListDevicesRpc("t")).getUrl());
			assertEquals(server.url("/svc/api/json/getDevice?deviceid=d1&includelog=debug"),
					invoker.invokeFull(new GetDeviceRpc("t", "d1")).getUrl());
		} finally {
			LogLevel.set(null);
		}
	}

	/**
	 * A subclass used only to set CustomParams.SERVER_LOG_LEVEL from the tests.
	 */
	private static class LogLevel extends CustomParams {
		static void set(String level) {
			SERVER_LOG_LEVEL = level;
		}
	}
}
