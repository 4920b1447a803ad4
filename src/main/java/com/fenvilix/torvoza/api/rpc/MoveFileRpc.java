/*
 * Builds a moveFile call for one file on a given device and service. The optional setters supply a
 * new name, file name or parent, and each one skips a null argument.
 */
package com.fenvilix.torvoza.api.rpc;

public class MoveFileRpc extends Rpc {

	public MoveFileRpc(String valtoken, String deviceid, String serviceid, String fileid) {
		super("moveFile");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.deviceid, deviceid);
		putMandatory(Param.serviceid, serviceid);
		putMandatory(Param.fileid, fileid);
	}

	public void setFilename(String filename) {
		put(Param.filename, filename);
	}

	public void setName(String name) {
		put(Param.name, name);
	}

	public void setParentid(String parentid) {
		put(Param.parentid, parentid);
	}

}
