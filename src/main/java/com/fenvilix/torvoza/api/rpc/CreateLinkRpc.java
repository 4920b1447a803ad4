package com.fenvilix.torvoza.api.rpc;

public class CreateLinkRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @param deviceid
     * @param serviceid
     * @param parentid
     * @param mimetype
     * @param filename
     * @param name
     * @param reference
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#deviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#serviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#parentid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#filename
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#title
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#reference
     */
    public CreateLinkRpc(String valtoken, String deviceid, String serviceid, String parentid, String mimetype, String filename, String name, String reference) {
        super("createLink");
        // Here parentid is mandatory, unlike in CreateFileRpc.
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, deviceid);
        putMandatory(Param.serviceid, serviceid);
        putMandatory(Param.parentid, parentid);
        putMandatory(Param.filename, filename);
        // name is sent under the title key, not name.
        putMandatory(Param.title, name);
        putMandatory(Param.reference, reference);
    }

}
