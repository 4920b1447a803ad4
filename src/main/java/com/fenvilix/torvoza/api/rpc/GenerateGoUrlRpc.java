/*
 * Sends the same path under Param.path or Param.pathNoEscape, depending on escape. Invoker escapes
 * a value only when its Param reports isFreeText.
 */
package com.fenvilix.torvoza.api.rpc;

public class GenerateGoUrlRpc extends Rpc {

    public GenerateGoUrlRpc(String valtoken, String path, boolean escape) {
        super("generateGoURL");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(escape ? Param.path : Rpc.Param.pathNoEscape, path);
    }

}
