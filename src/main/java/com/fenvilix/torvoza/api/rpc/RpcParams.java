/*
 * Collects request parameters under plain string keys in insertion order, and keeps the session
 * token apart from them. Each named putter writes one key. Putters for free text, such as names,
 * emails, paths and messages, store the value after passing it through
 * CharEscapers.escapeUriQuery. Null values are dropped, so the map holds only what was set, and
 * the copy constructor lets a caller branch one parameter set into another.
 */
package com.fenvilix.torvoza.api.rpc;

import info.fastpace.utils.CharEscapers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RpcParams {

	/**
	 * LinkedHashMap keeps keys in first-insert order, and overwriting a key keeps its original
	 * position; for example, putting deviceid, then fileid, then deviceid again still iterates
	 * deviceid, fileid.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();
	/**
	 * Kept outside the map, so getParams never includes it; it is read through getValtoken.
	 */
	private String valtoken;

	public RpcParams() {
	}

	/**
	 * Copies the token and every entry into this object's own map, so later puts on either object
	 * do not show up in the other.
	 */
	public RpcParams(RpcParams that) {
		this.valtoken = that.valtoken;
		this.params.putAll(that.getParams());
	}

	/**
	 * Skips null values, so a null never adds or clears a key.
	 */
	private void put(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	/**
	 * Returns a read-only view of the live map: later puts show through it, but callers cannot
	 * modify it.
	 */
	public Map<String, String> getParams() {
		return Collections.unmodifiableMap(params);
	}

	public String getValtoken() {
		return valtoken;
	}

	public void putAlbumid(String albumid) {
		put("albumid", albumid);
	}

	public void putAlbumtype(String albumtype) {
		put("albumtype", albumtype);
	}

	public void putAuthcode(String authcode) {
		put("authcode", authcode);
	}

	public void putClientId(String clientId) {
		put("client_id", clientId);
	}

	public void putCommand(String command) {
		put("command", command);
	}

	public void putCtime(String ctime) {
		put("ctime", ctime);
	}

	public void putDeviceid(String deviceid) {
		put("deviceid", deviceid);
	}

	public void putDevtoken(String devtoken) {
		put("devtoken", devtoken);
	}

	public void putDstdeviceid(String dstdeviceid) {
		put("dstdeviceid", dstdeviceid);
	}

	public void putDstfileid(String dstfileid) {
		put("dstfileid", dstfileid);
	}

	public void putDstserviceid(String dstserviceid) {
		put("dstserviceid", dstserviceid);
	}

	/**
	 * Stores the escaped form, so callers pass raw text.
	 */
	public void putEmail(String email) {
		put("email", CharEscapers.escapeUriQuery(email));
	}

	public void putEngine(String engine) {
		put("engine", engine);
	}

	public void putFeature(String feature) {
		put("feature", feature);
	}

	public void putFiledurl(String filedurl) {
		put("filedurl", filedurl);
	}

	public void putFileid(String fileid) {
		put("fileid", fileid);
	}

	public void putFilename(String filename) {
		put("filename", CharEscapers.escapeUriQuery(filename));
	}

	public void putFiltercrit(String filtercrit) {
		put("filtercrit", filtercrit);
	}

	public void putFitToPage(String fittopage) {
		put("fittopage", fittopage);
	}

	public void putFsize(String fsize) {
		put("fsize", fsize);
	}

	public void putFsversion(String fsversion) {
		put("fsversion", fsversion);
	}

	public void putGrayscale(String grayscale) {
		put("grayscale", grayscale);
	}

	public void putHwversion(String hwversion) {
		put("hwversion", hwversion);
	}

	public void putMaxcount(String maxcount) {
		put("maxcount", maxcount);
	}

	public void putMdn(String mdn) {
		put("mdn", CharEscapers.escapeUriQuery(mdn));
	}

	public void putMdstamp(String mdstamp) {
		put("mdstamp", mdstamp);
	}

	public void putMessage(String message) {
		put("message", CharEscapers.escapeUriQuery(message));
	}

	public void putMime(String mime) {
		put("mime", mime);
	}

	public void putMimetype(String mimetype) {
		put("mimetype", mimetype);
	}

	public void putMtime(String mtime) {
		put("mtime", mtime);
	}

	public void putName(String name) {
		put("name", CharEscapers.escapeUriQuery(name));
	}

	public void putNid(String nid) {
		put("nid", nid);
	}

	public void putNumcopies(String numcopies) {
		put("numcopies", numcopies);
	}

	/**
	 * A flag with no argument: it always stores "1", and this class has no way to remove it.
	 */
	public void putOnlynew() {
		put("onlynew", "1");
	}

	public void putOrigin(String origin) {
		put("origin", CharEscapers.escapeUriQuery(origin));
	}

	public void putOrigtime(String origtime) {
		put("origtime", origtime);
	}

	public void putPageOrientation(String pageorientation) {
		put("pageorientation", pageorientation);
	}

	public void putPageoffset(String pageoffset) {
		put("pageoffset", pageoffset);
	}

	public void putPagerange(String pagerange) {
		put("pagerange", pagerange);
	}

	public void putPaperSize(String papersize) {
		put("papersize", papersize);
	}

	public void putParentid(String parentid) {
		put("parentid", parentid);
	}

	public void putPassword(String password) {
		put("password", CharEscapers.escapeUriQuery(password));
	}

	public void putPath(String path) {
		put("path", CharEscapers.escapeUriQuery(path));
	}

	public void putPerms(String perms) {
		put("perms", perms);
	}

	public void putPlan(String plan) {
		put("plan", plan);
	}

	public void putPreview(String preview) {
		put("preview", preview);
	}

	public void putPriority(String priority) {
		put("priority", priority);
	}

	public void putProduct(String product) {
		put("product", product);
	}

	public void putProgressid(String progressid) {
		put("progressid", progressid);
	}

	public void putPurpose(String purpose) {
		put("purpose", CharEscapers.escapeUriQuery(purpose));
	}

	/**
	 * Unlike putOnlynew, this takes the recurse value from the caller as given.
	 */
	public void putRecurse(String recurse) {
		put("recurse", recurse);
	}

	public void putReference(String reference) {
		put("reference", reference);
	}

	public void putScreenname(String screenname) {
		put("screenname", CharEscapers.escapeUriQuery(screenname));
	}

	public void putSearchcrit(String searchcrit) {
		put("searchcrit", searchcrit);
	}

	public void putSecure(String secure) {
		put("secure", secure);
	}

	public void putServiceid(String serviceid) {
		put("serviceid", serviceid);
	}

	public void putSku(String sku) {
		put("sku", sku);
	}

	public void putSmstoken(String smstoken) {
		put("smstoken", CharEscapers.escapeUriQuery(smstoken));
	}

	public void putSortcrit(String sortcrit) {
		put("sortcrit", sortcrit);
	}

	/**
	 * spaceid is escaped, unlike identifiers such as deviceid or fileid.
	 */
	public void putSpaceid(String spaceid) {
		put("spaceid", CharEscapers.escapeUriQuery(spaceid));
	}

	public void putSwversion(String swversion) {
		put("swversion", swversion);
	}

	public void putTasktype(String tasktype) {
		put("tasktype", tasktype);
	}

	public void putThumbnail(String thumbnail) {
		put("thumbnail", thumbnail);
	}

	public void putTitle(String title) {
		put("title", CharEscapers.escapeUriQuery(title));
	}

	public void putTnstamp(String tnstamp) {
		put("tnstamp", tnstamp);
	}

	public void putType(String type) {
		put("type", type);
	}

	/**
	 * Writes the "email" key, the same one putEmail uses, so whichever is called last wins while
	 * the key keeps its first position.
	 */
	public void putUsername(String username) {
		put("email", CharEscapers.escapeUriQuery(username));
	}

	/**
	 * Calling this again replaces the token, and a null is stored as given, unlike map values.
	 */
	public void putValtoken(String valtoken) {
		this.valtoken = valtoken;
	}

	/**
	 * Stored unescaped, as are mdstamp and tnstamp.
	 */
	public void putXcstamp(String xcstamp) {
		put("xcstamp", xcstamp);
	}
}
