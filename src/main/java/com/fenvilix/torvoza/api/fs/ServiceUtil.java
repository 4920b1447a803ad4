package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;

import info.fastpace.utils.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Service util class
 * 
 *
 */
public class ServiceUtil {
	private static final String TEMP_FOLDER_NAME = ".temp";
	
	/**
	 * Returns the first listed service whose device reports isTorvozaCloud. Returns null when api
	 * is null, when listing fails, or when no such service exists.
	 */
	public static FileService getCloudService(TorvozaAPI api) {
		if (api != null) {
			List<FileService> services;
			try {
				services = api.getUser().listServices();
			} catch (Exception e) {
				/**
				 * Should never get here. If we do, we have bigger problems. 
				 */
				Config.getLog().e("Should not get here", e);
				return null;
			}
			for (FileService fs : services) {
				if (fs.getDevice().isTorvozaCloud()) {
					return fs;
				}
			}
		}
		return null;
	}

	/**
	 * Looks up the temp folder at the cloud root and creates it when the lookup reports it
	 * missing.
	 */
	public static AbstractFile  getCloudTempFolder () throws IOException, TorvozaException {
		
		FileService fs = getCloudService(SessionProvider.getSession());
		if (fs == null) {
			throw new IOException("Cloud service is not available");
		}
		AbstractFile af;
		try {
			af = fs.getFileByPath("/" + TEMP_FOLDER_NAME);
		} catch (IOException e) {
			throw e;
		} catch (TorvozaException e) {
			// Only this error code leads to creating the folder; every other TorvozaException is
			// rethrown unchanged.
			if (e.getCode() == 804) {
				// The file was not found. Should be created.
				af = fs.createFile("0", null, TEMP_FOLDER_NAME, AbstractFile.TYPE.DIRECTORY, null, null, System.currentTimeMillis());
			} else {
				throw e;
			}
		}
		return af;
	}
	
	public static FileService getCollectionsService(TorvozaAPI api) {
		return getCloudService(api);
	}

	public static List<FileService> getOnlineFileServices() {
		List<FileService> fileServices = new LinkedList<FileService>();
		
		try {
			// The list is copied into an ArrayList so offline entries can be removed through the
			// iterator. Any failure is logged and an empty list is returned.
			fileServices = new ArrayList<FileService>(SessionProvider.getSession().getUser().listServices());
		} catch (Exception e) {
			Config.getLog().e("", e);
			return fileServices;
		}
		
		Iterator<FileService> i = fileServices.iterator();
		for (; i.hasNext(); ) {
			if (!i.next().isOnline())
				i.remove();
		}
		return fileServices;
	}
	
	public static boolean isCollectionsSupported() {
		return getCollectionsService(SessionProvider.getSession()) != null;
	}
	
	/**
	 * Also returns true when listing devices fails or there are no devices, because only a
	 * non-cloud device returns false.
	 */
	public static boolean isOnlyCloudDeviceExists() {
		try {
			for (Device device : SessionProvider.getSession().getUser().listDevices()) {
				if (!device.isTorvozaCloud())
					return false;
			}
		} catch (Exception e) {
			Config.getLog().e("", e);
		}
		return true;
	}
}
