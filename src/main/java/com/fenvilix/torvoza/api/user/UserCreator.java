/*
 * Turns a user-info JSON response, which holds a "user" object, into a User. It builds a caching
 * UserCached when the session reports caching and a plain UserImpl otherwise. It then adds each
 * entry of the "emails" array.
 */
package com.fenvilix.torvoza.api.user;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Iterator;

public class UserCreator {

	public static User getUser(String json, TorvozaAPI session) throws IOException {

		// Throws IOException when the top level is not an object or "user" is missing or not an
		// object.
		JsonElement userinfoElement = HTTPUtils.parser.parse(json);
		if (!userinfoElement.isJsonObject())
			throw new IOException("Could not parse response");
		JsonElement userElement = userinfoElement.getAsJsonObject().get("user");
		if (userElement == null || !userElement.isJsonObject())
			throw new IOException("Could not parse response");
		JsonObject jobj = userElement.getAsJsonObject();

		// Get the id, screenname and email field
		String userid = jobj.get("userid").getAsString();
		String screenname = jobj.get("screenname").getAsString();
		// The screen name serves as the email when the "email" field is absent.
		String email = screenname;
		if (jobj.get("email") != null)
			email = jobj.get("email").getAsString();

		UserImpl user;
		if (session.isCache())
			user = new UserCached(userid, screenname, email, session);
		else
			user = new UserImpl(userid, screenname, email, session);

	
		// Entries that are not objects are skipped. Per entry, a missing address falls back to the
		// screen name, and "validated" and "default" mean true only when equal to 1.
		Iterator<JsonElement> accounts = userElement.getAsJsonObject().getAsJsonArray("emails").iterator();
		while (accounts.hasNext()) {
			JsonElement account = accounts.next();
			if (account.isJsonObject()) {
				JsonObject accountObj = account.getAsJsonObject();
				String accountemail = (accountObj.get("address") != null)?accountObj.get("address").getAsString(): screenname;
				boolean validated = (accountObj.get("validated").getAsInt() == 1);
				boolean is_default = (accountObj.get("default").getAsInt() == 1);
				user.addEmail(new User.Email(accountemail, is_default, validated));
			}
		}
		return user;
	}
}
