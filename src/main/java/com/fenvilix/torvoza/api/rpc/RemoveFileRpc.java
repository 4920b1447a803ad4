/*
 * Builds the removeFile call for one file id on a device and service.
 */
package com.fenvilix.torvoza.api.rpc;

public class RemoveFileRpc extends Rpc {

	public RemoveFileRpc(String valtoken, String deviceid, String serviceid, String fileid) {
		super("removeFile");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.deviceid, deviceid);
		putMandatory(Param.serviceid, serviceid);
		putMandatory(Param.fileid, fileid);
	}

	/**
	 * Adds recurse="1"; if this is never called the parameter is absent, and this class has no way
	 * to set "0".
	 */
	public void markRecurse() {
		put(Param.recurse, "1");
	}
}
