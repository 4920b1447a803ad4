/*
 * Parses server JSON into Device objects, setting each one's file services from the services array
 * in the same object. getDevice reads a response that wraps one device under "device". listDevices
 * reads a "devices" array, keeps only online devices and skips, with a log entry, any entry that
 * fails to parse. Fields read through JsonObjectUtil go through its helpers, while deviceid and
 * the SKU's id, oem, name and username are read directly, so a missing value throws.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.fastpace.utils.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeviceCreator {

    static Device createDevice(JsonElement jsonElement) throws IOException {
    	
    	// A non-object element is rejected with an IOException before any field is read.
    	if(!jsonElement.isJsonObject()) throw new IOException("Could not parse response");
        JsonObject json = jsonElement.getAsJsonObject();

        // Read directly, so a missing or null deviceid throws and the device cannot be built.
        String id         = json.get("deviceid").getAsString();
        String name       = JsonObjectUtil.getAsString(json.get("name"));
        // Version is the only field given an explicit null default, and getVersionCode accepts
        // null.
        String version    = JsonObjectUtil.getAsString(json.get("version"), null);
        String flags      = JsonObjectUtil.getAsString(json.get("flags"));
        String ownerid    = JsonObjectUtil.getAsString(json.get("ownerid"));
        String type       = JsonObjectUtil.getAsString(json.get("type"));
        int    terms      = JsonObjectUtil.getAsInt(json.get("terms"));
        long   valstart   = JsonObjectUtil.getAsLong(json.get("valstart"));
        int    valend     = JsonObjectUtil.getAsInt(json.get("valend"));
        int    provflags  = JsonObjectUtil.getAsInt(json.get("provisionflags"));
        int    authorized = JsonObjectUtil.getAsInt(json.get("authorized"));
        Device.SKU sku    = parseSku(json.getAsJsonObject("sku"));
        
        // No owner User is passed, so getOwner returns null for devices built here.
        Device device = new Device(id, name, version, flags, ownerid, null, type, 
        		terms, valstart, valend, provflags, sku, authorized);
        
        // The device is created first so its services can be parsed with a reference to it. The
        // list is then narrowed to FileService instances before being set.
        List<Service> services = ServiceCreator.listServices(json.getAsJsonArray("services"), 
        		device);
		device.setFileServices(extractFileServices(services));

        return device;
    }
    
    
    private static List<FileService> extractFileServices(List<Service> services) {
    	LinkedList<FileService> ans = new LinkedList<FileService>();
    	for (Service service : services) {
    		// Services of other kinds are dropped, so only file services make a device online.
    		if(service instanceof FileService) {
    			ans.add((FileService)service);
    		}
    	}
		return ans;
	}


	static Device getDevice(String deviceJson) throws IOException {
	   	JsonElement jsonElement = HTTPUtils.parser.parse(deviceJson);
    	if(!jsonElement.isJsonObject()) throw new IOException("Could not parse response");
    	JsonObject object = jsonElement.getAsJsonObject();
        // The device object sits under the "device" key; if that key is absent, null reaches
        // createDevice.
        return createDevice(object.getAsJsonObject("device"));
    }
    
    /**
     * list devices.
     * 
     * @param response
     *            the session response.
     * @param api
     *            the {@link TorvozaAPI} instance.
     * @return the list of online devices.
     * @throws IOException 
     */
    public static List<Device> listDevices(String response, TorvozaAPI api) throws IOException {
        List<Device> list = new ArrayList<Device>();

    	JsonElement jsonElement = HTTPUtils.parser.parse(response);
    	// Only the top level is checked. A missing "devices" array is not handled here.
    	if(!jsonElement.isJsonObject()) throw new IOException("Could not parse response");
    	
        JsonObject json = jsonElement.getAsJsonObject();
        JsonArray array = json.getAsJsonArray("devices");
        
    	for (JsonElement deviceJsonElement : array) {
			try {
				Device device = DeviceCreator.createDevice(deviceJsonElement);
				// Devices without file services are dropped, so the result holds only online
				// devices.
				if(device.isOnline()) {
					list.add(device);
				}
			} catch (Exception e) {
				Config.getLog().e("Error parsing device: " + deviceJsonElement.toString(), e);
			}
		}
        
        return list;
    }    
	
    private static Device.SKU parseSku(JsonObject json) {
    	Device.SKU ans;
		// A missing "sku" object gives a null SKU instead of an error.
		if(json == null) {
    		ans = null;
    	} else {
			int id = json.get("id").getAsInt();
			String oem = json.get("oem").getAsString();
			String name = json.get("name").getAsString();
			String username = json.get("username").getAsString();
			// Terms is the only SKU field read through the helper; the others throw when absent.
			int term = JsonObjectUtil.getAsInt(json.get("terms"));
			ans = new Device.SKU(id, oem, name, username, term);
    	}
		return ans;
	}
}
