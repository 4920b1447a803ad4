/*
 * Builds the LogIn call from the user's email and password and adds fixed values for Origin, AppID
 * and AppPassword.
 */
package com.fenvilix.torvoza.api.rpc;

public class LoginUserRpc extends Rpc {

	/**
	 * Any null argument throws; the email is sent under the UserName key.
	 */
	public LoginUserRpc(String email, String password) {
		super("LogIn");
		putMandatory(Param.UserName, email);
		putMandatory(Param.UserPassword, password);
		putMandatory(Param.Origin, "TORVOZA");
		putMandatory(Param.AppID,
				"YOUR_APP_ID");
		putMandatory(
				Param.AppPassword,
				"YOUR_APP_PASSWORD");
	}

	/**
	 * Optional; a null client id is skipped.
	 */
	public void setClinetId(String clientId) {
		put(Param.client_id, clientId);
	}
}
