/*
 * Builds a printFile call for a device and service, with setters for the file address, copies,
 * page range, orientation, paper size and two flags. Every value is stored as a string.
 */
package com.fenvilix.torvoza.api.rpc;

public class PrintFileRpc extends Rpc {

	public PrintFileRpc(String valtoken, String deviceid, String serviceid) {
		super("printFile");
		putMandatory(Param.valtoken, valtoken);
		putMandatory(Param.deviceid, deviceid);
		putMandatory(Param.serviceid, serviceid);
	}

	public void putPaperSize(String papersize) {
		put(Param.papersize, papersize);
	}

	public void setFiledurl(String filedurl) {
		put(Param.filedurl, filedurl);
	}

	/**
	 * Booleans are stored as "1" or "0", so passing false still adds the parameter.
	 */
	public void setGrayscale(boolean grayscale) {
		put(Param.grayscale, grayscale ? "1" : "0");
	}

	/**
	 * A primitive int cannot be null, so this always sets the parameter; for example, 3 becomes
	 * "3".
	 */
	public void setNumcopies(int numcopies) {
		put(Param.numcopies, Integer.toString(numcopies));
	}

	public void setPageOrientation(int pageOrientation) {
		put(Param.pageorientation, Integer.toString(pageOrientation));
	}

	public void setPagerange(String pagerange) {
		put(Param.pagerange, pagerange);
	}

	public void setputFitToPage(boolean fittopage) {
		put(Param.fittopage, fittopage ? "1" : "0");
	}

}
