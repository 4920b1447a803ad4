/*
 * Identifies a printer by device id and service id, and sends print requests for it through a
 * fresh PrinterHandler.
 */
package com.fenvilix.torvoza.api.printing;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;

public class Printer {
	private final String deviceid, serviceid;


	protected final String name;

	public Printer(String deviceid, String serviceid, String name) {
		super();
		this.deviceid = deviceid;
		this.serviceid = serviceid;
		this.name = name;
	}

	/**
	 * Equality compares only deviceid and serviceid, treating nulls as equal to each other; the
	 * name is ignored. Two printers with different names but the same ids are therefore equal,
	 * consistent with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Printer other = (Printer) obj;
		if (deviceid == null) {
			if (other.deviceid != null)
				return false;
		} else if (!deviceid.equals(other.deviceid))
			return false;
		if (serviceid == null) {
			if (other.serviceid != null)
				return false;
		} else if (!serviceid.equals(other.serviceid))
			return false;
		return true;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public String getName() {
		return name;
	}

	public String getServiceid() {
		return serviceid;
	}

	/**
	 * Combines the same two ids as equals, counting null as 0. For example, both ids null gives
	 * 31*(31*1+0)+0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((deviceid == null) ? 0 : deviceid.hashCode());
		result = prime * result + ((serviceid == null) ? 0 : serviceid.hashCode());
		return result;
	}

	/**
	 * Each call creates a new handler; the handler keeps no fields, so nothing is shared between
	 * calls.
	 */
	public void print(Entity file, PrintingOptions options) throws IOException, TorvozaException {
		new PrinterHandler().print(this, file, options);

	}

}
