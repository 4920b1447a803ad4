package com.fenvilix.torvoza.api.rpc;

public class CopyFileRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @param deviceid
     * @param serviceid
     * @param fileid
     * @param dstdeviceid
     * @param dstserviceid
     * @param dstparentid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#deviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#serviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#fileid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#dstdeviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#dstserviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#dstfileid
     */
    public CopyFileRpc(String valtoken, String deviceid, String serviceid, String fileid,
                       String dstdeviceid, String dstserviceid, String dstparentid) {
        // The source is named by device, service and file id. The destination is named by device,
        // service and parent id.
        super("copyFile");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, deviceid);
        putMandatory(Param.serviceid, serviceid);
        putMandatory(Param.fileid, fileid);
        putMandatory(Param.dstdeviceid, dstdeviceid);
        putMandatory(Param.dstserviceid, dstserviceid);
        // The destination parent id is sent under the dstfileid key, matching the @see above.
        // Changing the key changes what the server receives.
        putMandatory(Param.dstfileid, dstparentid);
    }

}
