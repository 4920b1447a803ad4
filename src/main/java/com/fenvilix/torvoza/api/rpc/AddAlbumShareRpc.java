/*
 * Builds an addAlbumShare request that grants one email a permission string on one album.
 */
package com.fenvilix.torvoza.api.rpc;

public class AddAlbumShareRpc extends Rpc {

    public AddAlbumShareRpc(String valtoken, String albumid, String email, String perms) {
        super("addAlbumShare");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.albumid, albumid);
        putMandatory(Param.email, email);
        putMandatory(Param.perms, perms);
    }

    /**
     * Adds the optional message through put. The constructor sets no message parameter.
     */
    public void setMessage(String message) {
        put(Param.message, message);
    }

}
