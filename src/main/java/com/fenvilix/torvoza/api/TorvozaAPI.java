package com.fenvilix.torvoza.api;

import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.rpc.CreateUserRpc;
import com.fenvilix.torvoza.api.rpc.GetUserRpc;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.LoginUserRpc;
import com.fenvilix.torvoza.api.user.User;
import com.fenvilix.torvoza.api.user.UserCreator;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Serializable;

/**
 * A user's session with the service: the token every call carries and the user it belongs to.
 * It is saved as a whole with Java serialization and loaded again at start-up.
 */
public class TorvozaAPI implements Serializable {

	private static final long serialVersionUID = 1L;

	private String valtoken;
	private final boolean cache;
	private User user;

	private TorvozaAPI(String valtoken, boolean cache) {
		this.valtoken = valtoken;
		this.cache = cache;
	}

	/**
	 * Logs in at the auth URL with the account's email and password, then loads the user as
	 * {@link #getUser(String, boolean)} does. The answer to LogIn is a JSON object holding the
	 * new token under "valtoken".
	 */
	public static TorvozaAPI login(String email, String password, boolean useCache) throws IOException, TorvozaException {
		Invoker invoker = new Invoker(HTTPUtils.getAuthApiBaseUrl(), Invoker.Output.json);
		String json = invoker.invoke(new LoginUserRpc(email, password));
		return getUser(readValtoken(json), useCache);
	}

	/**
	 * Opens a session from a token. With useCache the user is a UserCached, which loads its
	 * devices, albums and plans on init().
	 */
	public static TorvozaAPI getUser(String valtoken, boolean useCache) throws IOException, TorvozaException {
		TorvozaAPI api = new TorvozaAPI(valtoken, useCache);
		String json = Invoker.JSON_INVOKER.invoke(new GetUserRpc(valtoken));
		api.user = UserCreator.getUser(json, api);
		return api;
	}

	/**
	 * Creates an account and returns the token of its first session, read from "valtoken" of
	 * the answer. An email already taken gives a NotAvailableException.
	 */
	public static String createAccount(String email, String password) throws IOException, TorvozaException {
		String json = Invoker.JSON_INVOKER.invoke(new CreateUserRpc(email, password));
		return readValtoken(json);
	}

	private static String readValtoken(String json) throws IOException {
		JsonElement element = HTTPUtils.parser.parse(json);
		if (!element.isJsonObject())
			throw new IOException("Could not parse response");
		String valtoken = JsonObjectUtil.getAsString(element.getAsJsonObject().get("valtoken"), null);
		if (valtoken == null || valtoken.length() == 0)
			throw new IOException("No valtoken in response");
		return valtoken;
	}

	/**
	 * The service has no logout call, so this only forgets the token: the session can no longer
	 * be used for calls.
	 */
	public void logout() {
		valtoken = null;
	}

	public User getUser() {
		return user;
	}

	public String getValtoken() {
		return valtoken;
	}

	public boolean isCache() {
		return cache;
	}
}
