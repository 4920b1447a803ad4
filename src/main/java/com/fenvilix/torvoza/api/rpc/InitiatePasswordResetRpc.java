/*
 * Builds an initiatePasswordReset request from an email alone. It carries no token, so Invoker
 * sets no Cookie header.
 */
package com.fenvilix.torvoza.api.rpc;

public class InitiatePasswordResetRpc extends Rpc {

    /**
     * 
     * @param email
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#email
     */
    public InitiatePasswordResetRpc(String email) {
        super("initiatePasswordReset");
        putMandatory(Param.email, email);
    }

}
