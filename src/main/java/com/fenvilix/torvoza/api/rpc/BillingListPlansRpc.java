/*
 * Builds a billingListPlans request whose only parameter is the session token, which Invoker sends
 * as a cookie rather than in the query.
 */
package com.fenvilix.torvoza.api.rpc;

public class BillingListPlansRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     */
    public BillingListPlansRpc(String valtoken) {
        super("billingListPlans");
        putMandatory(Param.valtoken, valtoken);
    }

}
