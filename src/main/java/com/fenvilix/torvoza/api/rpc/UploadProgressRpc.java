/*
 * Builds the uploadProgress call for one file on a device and service; all four values must be
 * non-null.
 */
package com.fenvilix.torvoza.api.rpc;

public class UploadProgressRpc extends Rpc {

	public UploadProgressRpc(String valtoken, String deviceid, String serviceid, String fileid) {
		super("uploadProgress");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.deviceid, deviceid);
		putMandatory(Param.serviceid, serviceid);
		putMandatory(Param.fileid, fileid);
	}
}
