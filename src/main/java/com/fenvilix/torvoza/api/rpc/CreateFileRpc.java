/*
 * Builds a createFile request from the token, device, service and filename, with other attributes
 * added through optional setters. Each setter writes through put, and the numeric times and type
 * are converted to decimal strings. Setters must run before Invoker builds the URL, because it
 * reads the parameter map only at that point.
 */
package com.fenvilix.torvoza.api.rpc;

public class CreateFileRpc extends Rpc {

    /**
     * 
     * @param valtoken
     * @param deviceid
     * @param serviceid
     * @param filename
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#valtoken
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#deviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#serviceid
     * @see com.fenvilix.torvoza.api.rpc.Rpc.Param#filename
     */
    public CreateFileRpc(String valtoken, String deviceid, String serviceid, String filename) {
        super("createFile");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, deviceid);
        putMandatory(Param.serviceid, serviceid);
        putMandatory(Param.filename, filename);
    }

    public void setCtime(long ctime) {
        put(Param.ctime, Long.toString(ctime));
    }

    public void setMimetype(String mimetype) {
        put(Param.mimetype, mimetype);
    }

    public void setMtime(long mtime) {
        put(Param.mtime, Long.toString(mtime));
    }

    /**
     * Sets the name parameter, which is separate from the mandatory filename.
     */
    public void setName(String name) {
        put(Param.name, name);
    }

    public void setOrigin(String origin) {
        put(Param.origin, origin);
    }

    public void setOrigtime(long origtime) {
        put(Param.origtime, Long.toString(origtime));
    }

    public void setParentid(String parentid) {
        put(Param.parentid, parentid);
    }

    /**
     * The int type is sent as its decimal string, for example 3 becomes "3".
     */
    public void setType(int type) {
        put(Param.type, Integer.toString(type));
    }

}
