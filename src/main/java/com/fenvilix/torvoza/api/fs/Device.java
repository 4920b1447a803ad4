/*
 * Models one device of the current user and gives static lookups over the devices that the
 * session's user lists. DeviceCreator builds each instance from JSON and then sets its file
 * services, and a device counts as online only while that list is not empty. Static helpers filter
 * the user's devices by online state, id or cloud type. Some helpers log failures and return empty
 * or null, and others throw. As a FileAggregator it iterates its file services. Its Searchable
 * feature runs the same search on each online service and joins the results through a
 * CrossServiceIterator.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.Version;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityBase;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Searchable;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.iterator.CrossServiceIterator;
import com.fenvilix.torvoza.api.rpc.GetDeviceRpc;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.ListServicesRpc;
import com.fenvilix.torvoza.api.user.User;

import info.fastpace.utils.ComparatorDecorator;
import info.fastpace.utils.Config;
import info.fastpace.utils.ObservableList;
import info.fastpace.utils.iterator.DataList;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a Torvoza device.
 */
public class Device extends EntityBase implements Serializable, FileAggregator<FileService> {
	
	/**
	 * Serializable key for a device that keeps only the id string and rebuilds the Device on
	 * demand.
	 */
	public static class Id implements Entity.Id {
		private static final long serialVersionUID = 4337687327943540310L;
		private final String deviceid;
	 
		public Id(String deviceid) {
			this.deviceid = deviceid;
		}
		
		@Override
		public Device buildEntity() throws IOException, TorvozaException {
			// Throws TorvozaException when the current user's device list has no device with this
			// id.
			return Device.getOwnerDeviceByIdSafe(deviceid);
		}
		@Override
		public boolean equals(Object obj) {
			// Null ids are equal only to null ids, and instanceof lets subclasses of Id match too.
			boolean ans = true;
			if (this == obj) {
				return true;
			} else if (obj == null) {
				ans = false;
			} else if (!(obj instanceof Id)) {
				ans = false;
			} else {
				Id other = (Id) obj;
				if (deviceid == null) {
					if (other.deviceid != null) {
						ans = false;
					}
				} else if (!deviceid.equals(other.deviceid)) {
					ans = false;
				}
			}
			return ans;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Follows the usual 31-based scheme over the single id field, so a null id hashes to
			// 31.
			result = prime * result + ((deviceid == null) ? 0 : deviceid.hashCode());
			return result;
		}
	}
	/**
	 * License details parsed from the "sku" JSON object. Once built, the object cannot change.
	 */
	protected static class SKU implements Serializable {
		
		private static final long serialVersionUID = -8654042204017170710L;
		private final int id;
		private final int term;
		private final String oem;
		private final String name;
		private final String username;

		public SKU(int id, String oem, String name, String username, int term) {
			this.id = id;
			this.oem = oem;
			this.name = name;
			this.username = username;
			this.term = term;
		}
		public int getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public String getOem() {
			return oem;
		}
		public int getTerm() {
			return term;
		}
		public String getUsername() {
			return username;
		}
	}
	private static final long serialVersionUID = 7427269955284090414L;
	
	public static Device getDevice(String deviceId) throws IOException, TorvozaException {
		// Fetches one device by id from the server through the session's token, not from the
		// cached user list. DeviceCreator then parses the JSON answer.
		GetDeviceRpc rpc = new GetDeviceRpc(SessionProvider.getSession().getValtoken(), deviceId);
		return DeviceCreator.getDevice(Invoker.JSON_INVOKER.invoke(rpc));
	}
	
	public static List<Device> getDevices() {
		// Starts as an empty list so that no session, or a failed listing, gives an empty result
		// instead of null.
		List<Device> devices = new ArrayList<Device>();
		
		if(SessionProvider.getSession() != null) {
			try {
				devices = SessionProvider.getSession().getUser().listDevices();
			} catch (Exception e) {
				// Any exception is logged and swallowed, leaving the empty list in place.
				Config.getLog().e("Failed listing devices", e);
			}
		}
		return devices;
	}
	
	public static List<Device> getOfflineDevices() {
		List<Device> offlineDevices = new ArrayList<Device>();
		
		// Copies into a new list so removing online devices leaves the user's list untouched.
		offlineDevices.addAll(getDevices());
		for (Iterator<Device> iterator = offlineDevices.iterator(); iterator.hasNext();) {
			if(iterator.next().isOnline()) {
				iterator.remove();
			}
		}

		return offlineDevices;
	}

	public static List<Device> getOnlineDevices() {
		List<Device> onlineDevices = new ArrayList<Device>();
		
		// Works like getOfflineDevices but keeps only devices that have at least one file service.
		onlineDevices.addAll(getDevices());
		for (Iterator<Device> iterator = onlineDevices.iterator(); iterator.hasNext();) {
			if(!iterator.next().isOnline()) {
				iterator.remove();
			}
		}

		return onlineDevices;
	}

	/**
	 * Linear search by id that logs and returns null on any failure, including no session. Use
	 * getOwnerDeviceByIdSafe to get an exception instead.
	 */
	public static Device getOwnerDeviceById(String deviceId) {
		Device device = null;
		
		try {
			List<Device> devices = SessionProvider.getSession().getUser().listDevices();

			for (Device iDevice : devices) {
				if (iDevice.getId().equals(deviceId)) {
					device = iDevice;
					break;
				}
			}
		} catch (Exception e) {
			Config.getLog().w("Could not find device with id: " + deviceId, e);
		}
		
		return device;
	}
	public static Device getOwnerDeviceByIdSafe(String deviceId) throws IOException,
			TorvozaException {
		Device device = null;
		
		// Unlike getOwnerDeviceById, exceptions from the listing propagate to the caller.
		List<Device> devices = SessionProvider.getSession().getUser().listDevices();

		for (Device iDevice : devices) {
			if (iDevice.getId().equals(deviceId)) {
				device = iDevice;
				break;
			}
		}

		// Not finding the id is turned into an exception, so callers never get null.
		if(device == null) {
			throw new TorvozaException("Could not find device with id: " + deviceId);
		}
		return device;
	}

	public String getName() {
		return name;
	}
	public String getId() {
		return id;
	}

	public String getOwnerID() {
		return ownerID;
	}

	public User getOwner() {
		return owner;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public Version getVersionNumber() {
		return versionNumber;
	}
	public String getFlags() {
		return flags;
	}
	private final String version;
	private final String flags;
	private final String ownerID;
	private final String type;
	/**
	 * Kept from the JSON but not read by the code below. Of the license fields, only authorized is
	 * used, in isPayedLicense.
	 */
	private final int terms;
	private final long valstart;
	private final int valend;
	private int authorized;
	private final int provisionflags;
	private final SKU sku;
	private final User owner;
	private final String id;
	private final String name;
	protected final Version versionNumber;
	/**
	 * Starts empty so isOnline is false until setFileServices runs. It is replaced, not copied, by
	 * setFileServices.
	 */
	private List<FileService> fileServices = new ArrayList<FileService>();

	public List<FileService> getFileServices() {
		return fileServices;
	}
	Device(String id, String name, String version, String flags, String ownerid,
			User owner, String type, int terms, long valstart, int valend, int provisionflags, 
			SKU sku, int authorized) {
		this.id = id;
		this.name = name;
		this.version = version; 
		// Derived from the text after the last "- " in version. For "Agent - 2.1" it receives
		// "2.1", and a version with no "- " gives null.
		this.versionNumber = new Version(getVersionCode(version));
		this.flags = flags; 
		this.ownerID = ownerid; 
		this.owner = owner; 
		this.type = type; 
		this.terms = terms;
		this.valstart = valstart;
		this.valend = valend;
		this.provisionflags = provisionflags;
		this.sku = sku;
		this.authorized = authorized;
		
		// Logs the license state once, on each construction.
		Config.getLog().i("Device isPayedLicense: " + isPayedLicense());
	}
	/**
	 * Extracts the version code from a version string of the form "[name] - [code]".
	 * 
	 * @param version	the full version string, may be null.
	 * @return	the text after the last "- ", or null if there is none.
	 */
	private static String getVersionCode(String version) {
		String ans = null;
		if(version != null) {
			// lastIndexOf picks the final separator. "a - b - 3" gives idx 5 and returns "3".
			int idx = version.lastIndexOf("- ");
			if(idx != -1) {
				ans = version.substring(idx+2);
			}
		}
		return ans;
	}
	List<Service> listServicesRpc() throws IOException, TorvozaException {
		// Asks the server for this device's services, using the current session token and this
		// device's id.
		ListServicesRpc rpc = new ListServicesRpc(SessionProvider.getSession().getValtoken());
		rpc.setDeviceId(id);
		return ServiceCreator.listServices(Invoker.JSON_INVOKER.invoke(rpc), this);
	}
	/**
	 * Sets the device drive list.
	 */
	void setFileServices(List<FileService> fileServices) {
		// The given list is stored by reference, so later changes to it change isOnline and
		// iteration.
		this.fileServices = fileServices;
	}
	/**
	 * @return true if the device has at least one file service.
	 */
	public boolean isOnline() {
		return !fileServices.isEmpty();
	}
	@Override
	public Id getEntityId() {
		return new Id(id);
	}
	@Override
	public Feature getFeature(Class<? extends Feature> featureClass) {
		Feature ans;
		// Only the Searchable feature is built here; every other feature class goes to EntityBase.
		if(Searchable.Util.equals(featureClass)) {
			ans = new Searchable.Util.SearchableImpl<AbstractFile>() {
				@Override
				public Iterator<AbstractFile> createFileIterator() {
					return new CrossServiceIterator<AbstractFile>() {
						@Override
						protected Comparator<AbstractFile> createComparator() {
							// The merged iterator gets a comparator that reverses the entity-name
							// ordering.
							return new ComparatorDecorator.Util.ComparatorReverse<AbstractFile>(new Entity.Util.EntityNameComparator<AbstractFile>());
						}
						
						@Override
						protected Iterator<AbstractFile> createIterator(FileService service) {
							// Each service runs its own search with the criteria and sort held by
							// the enclosing SearchableImpl.
							return service.createSearch(searchCriteria, getSortCriteria()).iterator();
						}
						@Override
						protected List<Iterator<AbstractFile>> createIterators() {
							// Filters a copy, so offline services are dropped for this search
							// without touching the device's list.
							List<FileService> services = new ArrayList<FileService>(Device.this.fileServices);
							for (Iterator<FileService> iterator = services.iterator(); iterator.hasNext();) {
								FileService fileService = iterator.next();
								if(!fileService.isOnline()) {
									iterator.remove();
								}
							}
							// Makes one search iterator per online service, in the order of the
							// device's list. No online service gives an empty list.
							LinkedList<Iterator<AbstractFile>> ans = new LinkedList<Iterator<AbstractFile>>();
							for (Iterator<FileService> iterator = services.iterator(); iterator.hasNext();) {
								Iterator<AbstractFile> it = createIterator(iterator.next());
								ans.add(it);
							}
							return ans;
						}
					};
				}
			};
		} else {
			ans = super.getFeature(featureClass);
		}
		return ans;
	}
	@Override
	public boolean isSortCriteriaSupported() {
		// Sort and filter criteria are not supported: both setters below ignore their argument.
		return false;
	}
	@Override
	public void setSortCriteria(SortCriteria criteria) {
	}
	@Override
	public void setFilterCriteria(FilterCriteria criteria) {
	}
	@Override
	public Iterator<FileService> createFileIterator() {
		// Iterates the live list, so it reflects the latest setFileServices call.
		return getFileServices().iterator();
	}
	@Override
	public boolean isNewIterableRefreshesData() {
		return false;
	}
	@Override
	public ObservableList<FileService> createObservableList() {
		// Wraps a fresh iterator over the current file services; isNewIterableRefreshesData
		// returns false, so the data is not refetched.
		return new DataList<FileService>(createFileIterator());
	}
	public boolean isTorvozaPC() {
		// Exact, case-sensitive comparison of the type string from the device JSON.
		return type.equals("xce:pppc");
	}
	public boolean isTorvozaCloud() {
		return type.equals("xce:cloud");
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean ans = true;
		if (this == obj) {
			return true;
		} else if (obj == null) {
			ans = false;
		} else if (getClass() != obj.getClass()) {
			// getClass comparison means a subclass instance never equals a plain Device with the
			// same id.
			ans = false;
		} else {
			Device other = (Device) obj;
			if (id == null) {
				if (other.id != null) {
					ans = false;
				}
			} else if (!id.equals(other.id)) {
				ans = false;
			}
		}
		return ans;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Same scheme as Id.hashCode, so a Device and its Id hash alike.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	
	public String toString() {
		return "[" + id + ", " + name + "]";
	}
	public static boolean isDevicesExist() {
		// Goes through getDevices, so no session or a failed listing reads as no devices.
		return !Device.getDevices().isEmpty();
	}
	/**
	 * @return true if the user has at least one device that is not a Torvoza Cloud device.
	 */
	public static boolean isNonCloudExist(TorvozaAPI torvozaAPI) {
		// Reads devices through torvozaAPI but checks SessionProvider for a session. Returns true
		// at the first non-cloud device; on errors it logs and returns false.
		boolean ans = false;
		
		if(SessionProvider.getSession() != null) {
			try {
				List<Device> devices = torvozaAPI.getUser().listDevices();
				for (Device device : devices) {
					if(!device.isTorvozaCloud()) {
						return true;
					}
				}
			} catch (Exception e) {
				Config.getLog().e("Failed listing devices", e);
			}
		}
		
		return ans;
	}
	public boolean isPhisycal() {
		// A device is physical when its type matches neither the PC nor the cloud string.
		return !isTorvozaPC() && !isTorvozaCloud();
	}
	public boolean isPayedLicense() {
		// Only PC devices are checked. They are paid only when authorized is exactly 1, so 0 or 2
		// gives false, and all other types give true.
		boolean ans = true;
		if(isTorvozaPC()) {
			ans = authorized == 1;
		}
		return ans;
	}

	
}
