/*
 * Builds the updateFile call, which sends a properties string for one file; the token, device,
 * service, file id and properties are all required.
 */
package com.fenvilix.torvoza.api.rpc;

public class UpdateFileRpc extends Rpc {

	public UpdateFileRpc(String valtoken, String deviceid, String serviceid, String fileid, String properties) {
		super("updateFile");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.deviceid, deviceid);
		putMandatory(Param.serviceid, serviceid);
		putMandatory(Param.fileid, fileid);
		putMandatory(Param.properties, properties);
	}

}
