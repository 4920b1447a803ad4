/*
 * Talks to the server for shared files. It builds list and get-file RPCs with the session token
 * and its own device and service ids, sends them to an API URL, and parses the JSON replies into
 * SharedFile objects. getInstance makes a new handler on every call, and a handler holds only
 * those two ids. Parsing drops any entry whose stated device or service id differs from the
 * handler's, so a page may hold fewer files than expected. Returned files carry no album id, so
 * callers must set it.
 */
package com.fenvilix.torvoza.api.sharing;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FilesList;
import com.fenvilix.torvoza.api.rpc.GetFileRpc;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.ListFilesRpc;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SharedFileHandler {

	private final String deviceid;
	private final String serviceid;

	private SharedFileHandler(String deviceId, String serviceId) {
		this.deviceid = deviceId;
		this.serviceid = serviceId;
	}

	/**
	 * Expects an object with totalcount and files, where files may be one object, wrapped here
	 * into a one-element array, or an array. If files is absent, the list is empty but still
	 * reports totalcount. Example: {"totalcount":3,"files":{...}} gives at most one file with a
	 * total of 3. A reply that is not an object throws IOException.
	 */
	private FilesList listFiles(String response) throws IOException {
		JsonElement respElement = HTTPUtils.parser.parse(response);

		if (!respElement.isJsonObject()) {
			throw new IOException("Could not parse response");
		}
		JsonObject result = respElement.getAsJsonObject();
		int totalcount = JsonObjectUtil.getAsInt(result.get("totalcount"));

		FilesList fileList = new FilesList(totalcount);

		JsonElement filesElement = result.get("files");

		if (filesElement != null) {
			JsonArray fileArray = null;

			if (filesElement.isJsonObject()) {
				fileArray = new JsonArray();
				fileArray.add(filesElement);
			} else if (filesElement.isJsonArray()) {
				fileArray = filesElement.getAsJsonArray();
			}

			List<AbstractFile> files = listFiles(fileArray);

			fileList.addAll(files);
		}

		return fileList;
	}

	private FilesList listFiles(String apiURL, AbstractFile parentFile, Integer offset, Integer maxcount, SearchCriteria searchCrit, SortCriteria sortCrit, FilterCriteria filterCrit)
			throws IOException, TorvozaException {

		ListFilesRpc rpc = new ListFilesRpc(SessionProvider.getSession().getValtoken(), deviceid, serviceid);

		rpc.setParentid(parentFile == null ? null : parentFile.getId());
		rpc.setMaxcount(maxcount);
		rpc.setSortcrit(sortCrit == null ? null : sortCrit.toString());
		rpc.setFiltercrit(filterCrit == null ? null : filterCrit.toString());
		rpc.setOffset(offset);
		// The request is sent to the parent file's own API URL, and invoke returns the raw JSON
		// text that the string overload parses.
		Invoker invoker = new Invoker(parentFile.getApiURL(), Invoker.Output.json);
		String result = invoker.invoke(rpc);
		return listFiles(result);
	}

	private List<AbstractFile> listFiles(JsonArray filesElements) throws IOException {

		List<AbstractFile> files;
		if (filesElements == null) {
			files = new ArrayList<AbstractFile>();
		} else {
			files = new ArrayList<AbstractFile>();
			// Each element must be an object, and an element that wraps its data under a "file"
			// key is unwrapped first. Entries that parseFile rejects are skipped instead of
			// failing the whole list.
			for (JsonElement el : filesElements) {
				if (!el.isJsonObject()) {
					throw new IOException("Could not parse response");
				}
				if (el.getAsJsonObject().get("file") != null) {
					el = el.getAsJsonObject().get("file");
				}
				SharedFile file = parseFile(el);
				if (file != null) {
					files.add(file);
				}
			}
		}

		return files;
	}

	protected static SharedFileHandler getInstance(String deviceId, String serviceId) {
		return new SharedFileHandler(deviceId, serviceId);
	}

	/**
	 * The reply's file member goes through parseFile, so the result is null when the server
	 * reports a different device or service.
	 */
	protected SharedFile getFileByFileId(String apiURL, String fileId) throws IOException, TorvozaException {
		GetFileRpc rpc = GetFileRpc.buildByFileId(SessionProvider.getSession().getValtoken(), deviceid, serviceid, fileId);
		Invoker invoker = new Invoker(apiURL, Invoker.Output.json);
		String result = invoker.invoke(rpc);
		JsonElement parse = HTTPUtils.parser.parse(result);
		JsonElement respElement = parse.getAsJsonObject().get("file");
		return parseFile(respElement);
	}

	protected FilesList listFiles(AbstractFile parentFile, Integer offset, Integer maxcount, SearchCriteria searchCrit, SortCriteria sortCrit, FilterCriteria filterCrit) throws IOException,
			TorvozaException {
		return listFiles(null, parentFile, offset, maxcount, searchCrit, sortCrit, filterCrit);
	}

	private SharedFile parseFile(JsonElement el) {

		JsonObject fileDAO = el.getAsJsonObject();

		// A missing id defaults to the handler's own, so only an id that is present and different
		// drops the entry.
		String deviceId = JsonObjectUtil.getAsString(fileDAO.get("deviceid"), deviceid);
		String serviceId = JsonObjectUtil.getAsString(fileDAO.get("serviceid"), serviceid);

		if (!deviceid.equals(deviceId) || !serviceid.equals(serviceId)) {
			return null;
		}

		String name = JsonObjectUtil.getAsString(fileDAO.get("name"));
		String id = JsonObjectUtil.getAsString(fileDAO.get("fileid"));
		String pid = JsonObjectUtil.getAsString(fileDAO.get("parentid"));
		String mtype = JsonObjectUtil.getAsString(fileDAO.get("mimetype"));
		long mtime = JsonObjectUtil.getAsLong(fileDAO.get("mtime"));
		long otime = JsonObjectUtil.getAsLong(fileDAO.get("mtime"));
		long size = JsonObjectUtil.getAsLong(fileDAO.get("size"));
		String preview = JsonObjectUtil.getAsString(fileDAO.get("preview"));
		String thumbnail = JsonObjectUtil.getAsString(fileDAO.get("thumbnail"));
		// A missing type is read as Integer.MIN_VALUE before TYPE.get maps it. A missing xcstamp,
		// tnstamp, mdstamp or origtime becomes Long.MIN_VALUE.
		AbstractFile.TYPE type = AbstractFile.TYPE.get(JsonObjectUtil.getAsInt(fileDAO.get("type"), Integer.MIN_VALUE));
		String filename = JsonObjectUtil.getAsString(fileDAO.get("filename"));
		String stream = JsonObjectUtil.getAsString(fileDAO.get("stream"));
		String streamtype = JsonObjectUtil.getAsString(fileDAO.get("streamtype"));
		String livestream = JsonObjectUtil.getAsString(fileDAO.get("livestream"));
		String flvstream = JsonObjectUtil.getAsString(fileDAO.get("flvstream"));
		JsonObjectUtil.getAsString(fileDAO.get("spaceid"));
		long xcstamp = JsonObjectUtil.getAsLong(fileDAO.get("xcstamp"), Long.MIN_VALUE);
		long tnstamp = JsonObjectUtil.getAsLong(fileDAO.get("tnstamp"), Long.MIN_VALUE);
		long mdstamp = JsonObjectUtil.getAsLong(fileDAO.get("mdstamp"), Long.MIN_VALUE);
		long origTime = JsonObjectUtil.getAsLong(fileDAO.get("origtime"), Long.MIN_VALUE);
		// A null apiurl makes SharedFile.getApiURL fall back to the album root's URL or the base
		// URL.
		String apiurl = JsonObjectUtil.getAsString(fileDAO.get("apiurl"), null);
		
		
		return new SharedFile(deviceId, serviceId, size, mtime, type, id, filename, name, mtype, xcstamp, mdstamp, stream, streamtype, origTime, pid, livestream, flvstream, preview, tnstamp,
				thumbnail, otime,apiurl);
	}
}
