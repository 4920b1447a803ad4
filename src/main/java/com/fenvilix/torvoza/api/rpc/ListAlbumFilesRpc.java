/*
 * Builds a listAlbumFiles request for one album id, authorised by the session token.
 */
package com.fenvilix.torvoza.api.rpc;

public class ListAlbumFilesRpc extends Rpc {

    public ListAlbumFilesRpc(String valtoken, String albumid) {
        super("listAlbumFiles");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.albumid, albumid);
    }

}
