/*
 * Builds the listAlbumShares call; a null token or album id throws during construction.
 */
package com.fenvilix.torvoza.api.rpc;

public class ListAlbumSharesRpc extends com.fenvilix.torvoza.api.rpc.Rpc {

	public ListAlbumSharesRpc(String valtoken, String albumid) {
		super("listAlbumShares");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.albumid, albumid);
	}
}
