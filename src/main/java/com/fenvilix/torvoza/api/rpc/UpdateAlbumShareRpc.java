/*
 * Builds the updateAlbumShare call, which sets perms for an email on an album; any null argument
 * throws during construction.
 */
package com.fenvilix.torvoza.api.rpc;

public class UpdateAlbumShareRpc extends Rpc {

	public UpdateAlbumShareRpc(String valtoken, String albumid, String email,
			String perms) {
		super("updateAlbumShare");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.albumid, albumid);
		putMandatory(Param.email, email);
		putMandatory(Param.perms, perms);
	}

}
