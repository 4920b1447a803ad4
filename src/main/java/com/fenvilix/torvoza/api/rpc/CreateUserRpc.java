/*
 * Builds a createUser request with email and password as mandatory parameters, plus optional
 * origin, purpose and screenname setters. It carries no session token, so Invoker sends it without
 * a Cookie header.
 */
package com.fenvilix.torvoza.api.rpc;

public class CreateUserRpc extends Rpc {

    /**
     * 
     * @param email
     * @param password
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#email
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#password
     */
    public CreateUserRpc(String email, String password) {
        super("createUser");
        putMandatory(Param.email, email);
        putMandatory(Param.password, password);
    }

    public void setOrigin(String origin) {
        put(Param.origin, origin);
    }

    public void setPurpose(String purpose) {
        put(Param.purpose, purpose);
    }

    public void setScreenname(String screenname) {
        put(Param.screenname, screenname);
    }

}
