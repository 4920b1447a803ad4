/*
 * Builds an addAlbumFile request in which every argument is a mandatory parameter. The type, fsize
 * and mtime numbers are converted to decimal strings, because each parameter value is held as a
 * String. The file is named by device, service and fileid, with album, naming, MIME and image
 * fields set alongside.
 */
package com.fenvilix.torvoza.api.rpc;

public class AddAlbumFileRpc extends Rpc {

    public AddAlbumFileRpc(String valtoken, String deviceid, String serviceid, String fileid, String name, String albumid, String filename, int type, long fsize, String mime, long mtime, String thumbnail, String preview) {
        super("addAlbumFile");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, deviceid);
        putMandatory(Param.serviceid, serviceid);
        putMandatory(Param.fileid, fileid);
        putMandatory(Param.name, name);
        putMandatory(Param.albumid, albumid);
        putMandatory(Param.filename, filename);
        putMandatory(Param.type, Integer.toString(type));
        putMandatory(Param.fsize, Long.toString(fsize));
        putMandatory(Param.mime, mime);
        putMandatory(Param.mtime, Long.toString(mtime));
        putMandatory(Param.thumbnail, thumbnail);
        putMandatory(Param.preview, preview);
    }
}
