package com.fenvilix.torvoza.api.rpc;

public class EnableShareRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @param deviceid
     * @param service
     * @param fileid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#deviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#serviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#fileid
     */
    public EnableShareRpc(String valtoken, String deviceid, String service, String fileid) {
        // Same four values as DisableShareRpc; only the method differs.
        super("enableShare");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, deviceid);
        putMandatory(Param.serviceid, service);
        putMandatory(Param.fileid, fileid);
    }

}
