/*
 * Builds the listDevices call, whose only parameter is the required session token.
 */
package com.fenvilix.torvoza.api.rpc;

public class ListDevicesRpc extends Rpc {

	public ListDevicesRpc(String valtoken) {
		super("listDevices");
		putMandatory(Param.valtoken, valtoken);
	}

}
