/*
 * Builds the registerDevice call, which pairs the session token with a required device token.
 */
package com.fenvilix.torvoza.api.rpc;

public class RegisterDeviceRpc extends Rpc {

	public RegisterDeviceRpc(String valtoken, String devtoken) {
		super("registerDevice");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.devtoken, devtoken);
	}

}
