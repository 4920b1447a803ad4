/*
 * Builds a getJobs request; did and sid are sent as the deviceid and serviceid parameters.
 */
package com.fenvilix.torvoza.api.rpc;

public class GetJobsRpc extends Rpc {

    public GetJobsRpc(String valtoken, String did, String sid) {
        super("getJobs");
        putMandatory(Param.valtoken, valtoken);
        putMandatory(Param.deviceid, did);
        putMandatory(Param.serviceid, sid);
    }
}
