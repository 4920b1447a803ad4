package com.fenvilix.torvoza.api.rpc;

public class EjectServiceRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @param deviceid
     * @param serviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#deviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#serviceid
     */
    public EjectServiceRpc(String valtoken, String deviceid, String serviceid) {
        // Names one service on one device; both ids are needed to address it.
        super("ejectService");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, deviceid);
        putMandatory(Param.serviceid, serviceid);
    }

}
