/*
 * Builds a deleteAlbum request for one album id. The token travels as a cookie, and albumid goes
 * in the query.
 */
package com.fenvilix.torvoza.api.rpc;

public class DeleteAlbumRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @param albumid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#albumid
     */
    public DeleteAlbumRpc(String valtoken, String albumid) {
        super("deleteAlbum");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.albumid, albumid);
    }

}
