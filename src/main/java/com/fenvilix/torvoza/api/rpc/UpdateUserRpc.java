/*
 * Builds the updateUser call, which sends a new screenname that must be non-null.
 */
package com.fenvilix.torvoza.api.rpc;

public class UpdateUserRpc extends Rpc {

	public UpdateUserRpc(String valtoken, String screenname) {
		super("updateUser");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.screenname, screenname);
	}

}
