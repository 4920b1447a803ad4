/*
 * Builds the removeAlbumShare call; the token, album id and email are all required, and a null
 * throws.
 */
package com.fenvilix.torvoza.api.rpc;

public class RemoveAlbumShareRpc extends Rpc {

	public RemoveAlbumShareRpc(String valtoken, String albumid, String email) {
		super("removeAlbumShare");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.albumid, albumid);
		putMandatory(Param.email, email);
	}

}
