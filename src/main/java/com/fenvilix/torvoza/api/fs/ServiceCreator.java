/*
 * Turns the JSON service list from the server into Service objects bound to devices already known.
 * The string overloads parse the response and take its "services" array; the array overload walks
 * the entries, skipping non-objects and logging and dropping any entry whose parse throws, so one
 * bad entry does not fail the list. parseService matches each entry's deviceid against the given
 * devices and builds a FileService only for types starting with "xce:plugfs"; otherwise it returns
 * null and the entry is dropped.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.fastpace.utils.Config;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceCreator {
	
	
	public static List<Service> listServices(JsonArray jServices, Device device) throws IOException {
		// A single device is wrapped as a one-element list.
		return listServices(jServices, Arrays.asList(device));
	}
	
	private static List<Service> listServices(JsonArray jServices, List<Device> discoveredDevices) throws IOException {
		List<Service> services = new ArrayList<Service>();
		for(JsonElement jelem : jServices) {
			if(!jelem.isJsonObject()) {
				Config.getLog().e("Cannot parse service. Not a json object:" + jelem.toString());
				continue;
			}
			try {
				Service service = parseService(jelem, discoveredDevices);
				if(service != null) {
					services.add(service);
				}
			} catch (Exception ex) {
				Config.getLog().e("Error parsing service", ex);
			}
		}
		return services;
	}
	
	protected static List<Service> listServices(String response, Device device) throws IOException {
		return listServices(response, Arrays.asList(device));
	}
	
	public static List<Service> listServices(String response, List<Device> discoveredDevices) throws IOException {
		// The top-level JSON must be an object, else IOException.
		JsonElement response2jsonElem = HTTPUtils.parser.parse(response);
		if(response2jsonElem.isJsonObject()) {
			JsonObject jobj = response2jsonElem.getAsJsonObject();
			return listServices(jobj.getAsJsonArray("services"), discoveredDevices);
		} else {
			throw new IOException("Could not parse response");
		}		
	}
	
	private static Service parseService(JsonElement jelem, List<Device> discoveredDevices) throws MalformedURLException {
		Service service = null;
		JsonObject jobj = jelem.getAsJsonObject();
		// serviceid, deviceid and type must be present; a missing one throws, and the caller logs
		// it and drops the entry.
		String serviceid = jobj.get("serviceid").getAsString();
		String deviceid = jobj.get("deviceid").getAsString();
		int sclass = JsonObjectUtil.getAsInt(jobj.get("sclass"));
		String type = jobj.get("type").getAsString();
			// Defaults: name "Unnamed", online and onlan false unless the value is 1, apiurl the
			// global base URL.
			String name = JsonObjectUtil.getAsString(jobj.get("name"), "Unnamed");
			String version = JsonObjectUtil.getAsString(jobj.get("version"));
			boolean online = JsonObjectUtil.getAsInt(jobj.get("online"), 0) == 1;
			int msgpending = JsonObjectUtil.getAsInt(jobj.get("msgpending"));
			String apiurl = JsonObjectUtil.getAsString(jobj.get("apiurl"), HTTPUtils.getApiBaseUrl());
			// Passed on raw; the Service constructor splits it at "/".
			String spaceStr = JsonObjectUtil.getAsString(jobj.get("space"));
			String flags = JsonObjectUtil.getAsString(jobj.get("flags"));
			boolean onlan = JsonObjectUtil.getAsInt(jobj.get("onlan"), 0) == 1;
			Device device = null;
			// The first device with an equal id wins.
			for(Device d : discoveredDevices) {
				if(deviceid.equals(d.getId())) {
					device = d;
					break;
				}
			}
			// With no matching device, or an unrecognized type below, the result stays null and
			// the caller skips it.
			if(device == null) {
				Config.getLog().e("Service exists without matching device. serviceid:" + serviceid + " ; name:" + name);
			} else {
				if(type.startsWith("xce:plugfs")) {
					service = new FileService(device, serviceid, sclass, type, name, version, online, onlan, msgpending, apiurl, spaceStr, flags);
				} else {
					Config.getLog().e("Service exists with unrecognized type:" + type);
				}
			}
		return service;
	}
}
