/*
 * Builds a listFiles call for one device and service. The token, device id and service id are
 * required and checked in the constructor. The setters then add optional filter, paging, parent
 * and sort values, and each one skips a null argument.
 */
package com.fenvilix.torvoza.api.rpc;

public class ListFilesRpc extends Rpc {
	public ListFilesRpc(String valtoken, String deviceid, String serviceid) {
		super("listFiles");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.deviceid, deviceid);
		putMandatory(Param.serviceid, serviceid);
	}

	public void setFiltercrit(String filtercrit) {
		put(Param.filtercrit, filtercrit);
	}

	/**
	 * A null count leaves any earlier value in place because put skips nulls; 25 is stored as
	 * "25".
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
