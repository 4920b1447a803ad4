/*
 * Builds a createAlbum request. The filename argument is sent as name, omit as albumtype and
 * original as secure, with each int converted to a decimal string.
 */
package com.fenvilix.torvoza.api.rpc;

public class CreateAlbumRpc extends Rpc {

    public CreateAlbumRpc(String valtoken, int type, String filename, int omit, int original) {
        super("createAlbum");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.type, Integer.toString(type));
        putMandatory(Param.name, filename);
        putMandatory(Param.albumtype, Integer.toString(omit));
        putMandatory(Param.secure, Integer.toString(original));
    }
    
}
