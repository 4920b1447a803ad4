/*
 * Builds a searchFiles call with a required token, device, service and search text. Optional
 * setters add paging, parent and sort values, and each one skips a null.
 */
package com.fenvilix.torvoza.api.rpc;

public class SearchFilesRpc extends Rpc {

	public SearchFilesRpc(String valtoken, String deviceid, String serviceid, String searchcrit) {
		super("searchFiles");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.deviceid, deviceid);
		putMandatory(Param.serviceid, serviceid);
		putMandatory(Param.searchcrit, searchcrit);
	}

	/**
	 * The integer is stored as decimal text; a null leaves any value set earlier unchanged.
	 */
	public void setMaxcount(Integer maxcount) {
		put(Param.maxcount, maxcount == null ? null : maxcount.toString());
	}

	public void setOffset(Integer offset) {
		put(Param.offset, offset == null ? null : offset.toString());
	}

	public void setParentid(String parentid) {
		put(Param.parentid, parentid);
	}

	public void setSortcrit(String sortcrit) {
		put(Param.sortcrit, sortcrit);
	}
}
