package com.fenvilix.torvoza.api.rpc;

public class CheckUpgradeRpc extends Rpc {

    /**
     * 
     * @param product
     * @param sku
     * @param hwversion
     * @param fsversion
     * @param swversion
     * @param nid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#product
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#sku
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#hwversion
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#fsversion
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#swversion
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#nid
     */
    public CheckUpgradeRpc(String product, String sku, String hwversion, String fsversion, String swversion, String nid) {
        // No valtoken is put here, so all six values go in the query string and Invoker adds no
        // Cookie header.
        super("checkUpgrade");
        putMandatory(Param.product, product);
        putMandatory(Param.sku, sku);
        putMandatory(Param.hwversion, hwversion);
        putMandatory(Param.fsversion, fsversion);
        putMandatory(Param.swversion, swversion);
        putMandatory(Param.nid, nid);
    }

}
