package com.fenvilix.torvoza.api.license;

import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.VerifyAuthCodeRpc;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * A Torvoza license
 * 
 */
public class License {

	private boolean inUse;
	private boolean valid;

	/**
	 * The factories produce only three states, and in use always comes with valid.
	 */
	private static License licenseInUse() {
		License l = new License();
		l.inUse = true;
		l.valid = true;
		return l;
	}
	
	private static License licenseNotInUse() {
		License l = new License();
		l.inUse = false;
		l.valid = true;
		return l;
	}
	
	private static License licenseNotValid() {
		License l = new License();
		l.inUse = false;
		l.valid = false;
		return l;
	}

	/**
	 * Determines if a code is valid and in use
	 * 
	 * @param code the auth code to verify
	 * @return a {@link License} describing the code; an invalid license if the server rejects the code,
	 * or null if the response is not a json object
	 */
	public static License verifyAuthCode(String code) throws IOException {
		VerifyAuthCodeRpc rpc = new VerifyAuthCodeRpc(code);
		Invoker invoker = new Invoker(HTTPUtils.getAuthApiBaseUrl(), Invoker.Output.json);
		
		String response;
		try {
			response = invoker.invoke(rpc);
		} catch (TorvozaException e) {
			// A TorvozaException from the call means the code is invalid. An IOException still
			// propagates to the caller.
			return licenseNotValid();
		}
		JsonElement el = HTTPUtils.parser.parse(response);
		if (el.isJsonObject()) {
			JsonObject json = el.getAsJsonObject();
			// An inuse value of 0 means not in use and any other value means in use. Both results
			// are valid licenses.
			if(JsonObjectUtil.getAsInt(json.get("inuse")) == 0) {
				return licenseNotInUse();
			} else {
				return licenseInUse();
			}
		}
		// A response that is not a JSON object yields null rather than a License, so callers must
		// check for it.
		return null;
	}

	/**
	 * @return true if a license is in use
	 */
	public boolean inUse() {
		return inUse;
	}

	/**
	 * @return if the code is valid
	 */
	public boolean valid() {
		return valid;
	}
}
