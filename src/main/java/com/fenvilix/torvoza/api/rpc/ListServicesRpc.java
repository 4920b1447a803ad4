/*
 * Builds the listServices call from a required token; the device id is optional and is skipped
 * when null.
 */
package com.fenvilix.torvoza.api.rpc;

public class ListServicesRpc extends Rpc {

	public ListServicesRpc(String valtoken) {
		super("listServices");
		putMandatory(Param.valtoken, valtoken);
	}

	public void setDeviceId(String deviceid) {
		put(Param.deviceid, deviceid);
	}

}
