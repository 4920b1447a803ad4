/*
 * Represents a printer reached as a service on a device. It forwards job listing and printing to a
 * lazily created PrinterHandler, and describes itself to the handler as a Printer built from its
 * device id, its id and its name.
 */
package com.fenvilix.torvoza.api.printing;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.Service;

import java.io.IOException;
import java.util.List;

public class PrinterService extends Service {

	private static final long serialVersionUID = 2519923665647312321L;
	public static final String TYPE = "xce:printer";

	/**
	 * Transient, so it is null after deserialization, and getPrinterHandler recreates it on first
	 * use.
	 */
	private transient PrinterHandler printerHandler;

	public PrinterService(Device device, String name, int state, String login, String cookie, String ipaddr,
			boolean hasChildren, boolean isRoot, int port, String sshFprint, String version, String hash) {
		super(device, name, state, login, cookie, ipaddr, hasChildren, isRoot, port, sshFprint, version, hash);
	}

	/**
	 * Creation is not synchronized, so concurrent first calls may each create a handler; handlers
	 * hold no fields.
	 */
	private PrinterHandler getPrinterHandler() {
		if (printerHandler == null)
			printerHandler = new PrinterHandler();
		return printerHandler;
	}

	/**
	 * Builds a new Printer on every call, passing getId() as the service id.
	 */
	public Printer getAsPrinter() {
		return new Printer(this.getDeviceId(), this.getId(), this.getName());
	}

	@Override
	public Entity.Id getEntityId() {
		return null;
	}

	public List<Job> listJobs() throws IOException, TorvozaException {
		return getPrinterHandler().listJobs(this);
	}

	/**
	 * Accepts an AbstractFile, but printing still fails with a RuntimeException unless that file
	 * carries a PrintFeature.
	 */
	public void print(AbstractFile entity, PrintingOptions options) throws IOException, TorvozaException {
		getPrinterHandler().print(this.getAsPrinter(), entity, options);

	}

}
