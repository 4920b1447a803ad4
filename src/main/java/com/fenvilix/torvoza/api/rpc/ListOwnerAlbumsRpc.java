/*
 * Builds the listOwnerAlbums call, which needs only a non-null token.
 */
package com.fenvilix.torvoza.api.rpc;

public class ListOwnerAlbumsRpc extends Rpc {

	public ListOwnerAlbumsRpc(String valtoken) {
		super("listOwnerAlbums");
		putMandatory(Param.valtoken, valtoken);
	}

}
