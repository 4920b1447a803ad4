package com.fenvilix.torvoza.api.rpc;

public class BillingSubscribeRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @param planid
     * @param devserial
     * @param mdn
     * @param token
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#plan
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#engine
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#mdn
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#smstoken
     */
    public BillingSubscribeRpc(String valtoken, String planid, String devserial, String mdn, String token) {
        super("billingSubscribe");
        // The argument names differ from the keys sent: planid goes out as plan, devserial as
        // engine, and token as smstoken.
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.plan, planid);
        putMandatory(Param.engine, devserial);
        putMandatory(Param.mdn, mdn);
        put(Param.smstoken, token); // none on the first step: the server then asks for a code (839)
    }

}
