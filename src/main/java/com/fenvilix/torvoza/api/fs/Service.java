/*
 * Holds one service on a device as described by the server; ServiceCreator builds its FileService
 * subclass. Every field is final and set in the constructor, which also splits the "free/total"
 * space string into two longs.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.entity.EntityBase;

import java.io.Serializable;

public abstract class Service extends EntityBase implements Serializable {
	private static final long serialVersionUID = 1430143956076762705L;
	protected final Device device;
	protected final String id;
	protected final int sclass;
	protected final String type;
	protected final String name;
	protected final String version;
	protected final boolean online;
	protected final boolean onlan;
	protected final int msgpending;
	protected final String apiurl;
	/**
	 * freeSpace and totalSpace are parsed once and never refreshed on this object.
	 */
	protected final long freeSpace;
	protected final long totalSpace;
	protected final String flags;
	
	public Service(Device device, String id, int sclass, String type, String name, String version,
			boolean online, boolean onlan, int msgpending, String apiurl, String space, String flags) {
		super();
		this.device = device;
		this.id = id;
		this.sclass = sclass;
		this.type = type;
		this.name = name;
		this.version = version;
		this.online = online;
		this.onlan = onlan;
		this.msgpending = msgpending;
		this.apiurl = apiurl;
		// The space string must contain "/": "1024/4096" gives free 1024 and total 4096. Without a
		// slash indexOf is -1 and substring throws; a part that is not a number throws
		// NumberFormatException.
		String freeSpaceStr = space.substring(0, space.indexOf("/"));
		String totalSpaceStr = space.substring(space.indexOf("/")+1, space.length());
		this.freeSpace = Long.parseLong(freeSpaceStr);
		this.totalSpace = Long.parseLong(totalSpaceStr);
		this.flags = flags;
	}
	
	public Device getDevice() {
		return device;
	}
	public String getDeviceId() {
		// Requires a non-null device.
		return device.getId();
	}
	public String getId() {
		return id;
	}
	public int getSclass() {
		return sclass;
	}
	public String getType() {
		return type;
	}
	@Override
	public String getName() {
		return name;
	}
	public String getVersion() {
		return version;
	}
	public boolean isOnline() {
		return online;
	}
	public boolean isOnlan() {
		return onlan;
	}
	public int getMsgpending() {
		return msgpending;
	}
	public String getApiURL() {
		return apiurl;
	}
	public String getFlags() {
		return flags;
	}
	public long getFreeSpace() {
		return freeSpace;
	}
	public long getTotalSpace() {
		return totalSpace;
	}
	
	@Override
	public String toString() {
		return "[" + id + ", " + name + "]";
	}
	
	
}
