/*
 * Builds a getDevice request for one device id, authorised by the session token, which Invoker
 * moves into a Cookie header.
 */
package com.fenvilix.torvoza.api.rpc;

public class GetDeviceRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @param deviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#deviceid
     */
    public GetDeviceRpc(String valtoken, String deviceid) {
        super("getDevice");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, deviceid);
    }

}
