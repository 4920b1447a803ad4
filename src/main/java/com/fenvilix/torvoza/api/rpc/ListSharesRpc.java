/*
 * Builds the listShares call; a null token throws when the object is constructed.
 */
package com.fenvilix.torvoza.api.rpc;

public class ListSharesRpc extends Rpc {

	public ListSharesRpc(String valtoken) {
		super("listShares");
		putMandatory(Param.valtoken, valtoken);
	}

}
