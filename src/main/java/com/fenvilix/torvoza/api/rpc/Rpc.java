/*
 * Base for every call builder: it holds the method name and a map of enum-keyed string values.
 * Subclasses fill the map through put and putMandatory, and callers read both the name and the map
 * for sending.
 */
package com.fenvilix.torvoza.api.rpc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Rpc {

	private final String method;
	private final Map<Param, String> params = new HashMap<Param, String>();

	/**
	 * Each constant carries a key string and a freeText flag, which callers read through getKey
	 * and isFreeText.
	 */
	public enum Param {
		valtoken,
		deviceid,
		serviceid,
		client_id,
		email(true),
		password(true),
		parentid,
		maxcount,
		sortcrit(true),
		filtercrit(true),
		offset,
		pageoffset,
		searchcrit(true),
		fileid,
		filename(true),
		name(true),
		type,
		origin(true),
		mimetype,
		mtime,
		ctime,
		origtime,
		recurse,
		dstdeviceid,
		dstserviceid,
		dstfileid,
		devtoken,
		product(true),
		sku(true),
		hwversion(true),
		fsversion(true),
		swversion(true),
		nid(true),
		authcode,
		progressid,
		albumid,
		fsize,
		mime,
		thumbnail,
		preview,
		albumtype,
		secure,
		perms,
		message(true),
		feature,
		command,
		tasktype,
		priority,
		screenname(true),
		purpose(true),
		filedurl,
		numcopies,
		pagerange,
		pageorientation,
		grayscale,
		fittopage,
		papersize,
		title(true),
		reference,
		plan,
		engine,
		mdn(true),
		smstoken(true),
		path(true),
		pathNoEscape("path", false),
		properties(true),
		UserName(true),
		UserPassword(true),
		Origin, 
		AppID,
		AppPassword,
		;
			

		/**
		 * This initializer sets the key to the constant's own name before any constructor body
		 * runs, so only the two-argument constructor changes it; for example, pathNoEscape gets
		 * "path".
		 */
		private String key = name();
		private final boolean freeText;

		Param() {
			this(false);
		}

		Param(String key, boolean freeText) {
			this.freeText = freeText;
			this.key = key;
		}

		Param(boolean freeText) {
			this.freeText = freeText;
		}

		public String getKey() {
			return key;
		}

		public boolean isFreeText() {
			return freeText;
		}
	}

	public Rpc(String method) {
		super();
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public Map<Rpc.Param, String> getParams() {
		return Collections.unmodifiableMap(params);
	}

	/**
	 * Null values are skipped rather than stored, so a later null never clears an earlier value; a
	 * repeated key overwrites the earlier value.
	 */
	protected void put(Param key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	/**
	 * Throws instead of dropping a null, and names both the key and the value in the message.
	 */
	protected void putMandatory(Param key, String value) {
		if(key == null || value == null) {
			throw new RuntimeException("Mandatory param is null: "+key+"="+value);
		}
		put(key, value);
	}
}
