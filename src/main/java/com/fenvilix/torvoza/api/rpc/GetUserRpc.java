/*
 * Builds a getUser request whose only parameter is the session token, which Invoker sends as a
 * cookie.
 */
package com.fenvilix.torvoza.api.rpc;

public class GetUserRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     */
    public GetUserRpc(String valtoken) {
        super("getUser");
        putMandatory(Param.valtoken, valtoken);
    }

}
