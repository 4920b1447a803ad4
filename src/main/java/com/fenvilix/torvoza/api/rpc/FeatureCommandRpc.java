/*
 * Builds a featureCommand request that names a feature and a command. Further parameters of any
 * kind are attached with setParam before the request is invoked.
 */
package com.fenvilix.torvoza.api.rpc;

public class FeatureCommandRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @param feature
     * @param command
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#feature
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#command
     */
    public FeatureCommandRpc(String valtoken, String feature, String command) {
        super("featureCommand");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.feature, feature);
        putMandatory(Param.command, command);
    }

    /**
     * Accepts any Param. Invoker escapes its value in the URL only when that Param reports
     * isFreeText.
     */
    public void setParam(Param param, String paramvalue) {
        put(param, paramvalue);
    }

}
