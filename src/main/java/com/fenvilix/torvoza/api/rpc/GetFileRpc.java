package com.fenvilix.torvoza.api.rpc;

public class GetFileRpc extends Rpc {

    /**
     * Private, so every request names its file either by path or by id through the two factories
     * below.
     */
    private GetFileRpc(String valtoken, String deviceid, String serviceid) {
        super("getFile");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, deviceid);
        putMandatory(Param.serviceid, serviceid);
    }

    /**
     * 
     * @param valtoken
     * @param deviceid
     * @param serviceid
     * @param filename
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#deviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#serviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#filename
     */
    public static GetFileRpc buildByFilePath(String valtoken, String deviceid, String serviceid, String filename) {
        GetFileRpc getfile = new GetFileRpc(valtoken, deviceid, serviceid);
        // Path variant: the file is found by filename within the device and service.
        getfile.putMandatory(Param.filename, filename);
        return getfile;
    }

    /**
     * 
     * @param valtoken
     * @param deviceid
     * @param serviceid
     * @param fileid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#deviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#serviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#fileid
     */
    public static GetFileRpc buildByFileId(String valtoken, String deviceid, String serviceid, String fileid) {
        GetFileRpc getfile = new GetFileRpc(valtoken, deviceid, serviceid);
        // Id variant: the file is found by fileid.
        getfile.putMandatory(Param.fileid, fileid);
        return getfile;
    }

    /**
     * parentid is optional and can be added to either variant.
     */
    public void setParentid(String parentid) {
        put(Param.parentid, parentid);
    }

}
