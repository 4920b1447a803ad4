/*
 * Builds the transferProgress call, which looks up one transfer by progress id on a device and
 * service; all four values are required.
 */
package com.fenvilix.torvoza.api.rpc;

public class TransferProgressRpc extends Rpc {

	public TransferProgressRpc(String valtoken, String deviceid, String serviceid, String progressid) {
		super("transferProgress");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.deviceid, deviceid);
		putMandatory(Param.serviceid, serviceid);
		putMandatory(Param.progressid, progressid);
	}
}
