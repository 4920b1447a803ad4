/*
 * Builds a verifyAuthCode RPC that carries the given authcode as a mandatory parameter.
 */
package com.fenvilix.torvoza.api.rpc;

public class VerifyAuthCodeRpc extends Rpc{
	public VerifyAuthCodeRpc(String authcode) {
		super("verifyAuthCode");
		this.putMandatory(Param.authcode, authcode);
	}
	
}
