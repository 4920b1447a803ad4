package com.fenvilix.torvoza.api.rpc;

public class DisableShareRpc extends Rpc {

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
    public DisableShareRpc(String valtoken, String deviceid, String service, String fileid) {
        // Same four values as EnableShareRpc; only the method differs. The argument service is
        // sent as serviceid.
        super("disableShare");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, deviceid);
        putMandatory(Param.serviceid, service);
        putMandatory(Param.fileid, fileid);
    }

}
