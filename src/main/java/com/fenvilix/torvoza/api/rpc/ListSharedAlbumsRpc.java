/*
 * Builds the listSharedAlbums call, which needs only a non-null token.
 */
package com.fenvilix.torvoza.api.rpc;

public class ListSharedAlbumsRpc extends Rpc {

	public ListSharedAlbumsRpc(String valtoken) {
		super("listSharedAlbums");
		putMandatory(Param.valtoken, valtoken);
	}

}
