/*
 * Builds RPC requests for printing and for listing jobs, and sends them with an Invoker to the
 * print base URL using the current session's token. listJobs parses the response as an object,
 * takes its "jobs" array and maps each element through parseJobElement into a Job. print copies
 * the PrintingOptions and the entity's file URL onto a PrintFileRpc. The handler holds no state.
 */
package com.fenvilix.torvoza.api.printing;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.rpc.GetJobsRpc;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.PrintFileRpc;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

class PrinterHandler {

	public PrinterHandler() {

	}

	/**
	 * Only the exact string "1" maps to true; any other text, including "true", gives false, and a
	 * missing value stays null.
	 */
	private Boolean convertStringToBoolean(String value) {
		if (value == null)
			return null;
		return value.equals("1");
	}

	private Job parseJobElement(final JsonObject job_element) {
		// The three ids are required. getAsJsonPrimitive returns null for a missing key, so
		// getAsString here throws NullPointerException. The other fields are read through
		// JsonObjectUtil with null as the default.
		final String jobid = job_element.getAsJsonPrimitive("jobid").getAsString();
		final String deviceid = job_element.getAsJsonPrimitive("deviceid").getAsString();
		final String serviceid = job_element.getAsJsonPrimitive("serviceid").getAsString();

		final Long qtime = JsonObjectUtil.getAsLong(job_element.getAsJsonPrimitive("qtime"), null);
		// Kept as the raw integer; Job's constructor maps it to a Status.
		final Integer status = JsonObjectUtil.getAsInt(job_element.getAsJsonPrimitive("status"), null);
		final Long etime = JsonObjectUtil.getAsLong(job_element.getAsJsonPrimitive("etime"), null);

		final String mimetype = JsonObjectUtil.getAsString(job_element.getAsJsonPrimitive("mimetype"), null);
		final String title = JsonObjectUtil.getAsString(job_element.getAsJsonPrimitive("title"), null);
		final Integer copies = JsonObjectUtil.getAsInt(job_element.getAsJsonPrimitive("copies"), null);
		final Integer collated = JsonObjectUtil.getAsInt(job_element.getAsJsonPrimitive("collated"), null);
		final String papersize = JsonObjectUtil.getAsString(job_element.getAsJsonPrimitive("papersize"), null);
		final Integer orientation = JsonObjectUtil.getAsInt(job_element.getAsJsonPrimitive("orientation"), null);
		final String scale = JsonObjectUtil.getAsString(job_element.getAsJsonPrimitive("scale"), null);
		final Boolean fittopage = convertStringToBoolean(JsonObjectUtil.getAsString(
				job_element.getAsJsonPrimitive("fittopage"), null));
		final Boolean grayscale = convertStringToBoolean(JsonObjectUtil.getAsString(
				job_element.getAsJsonPrimitive("grayscale"), null));

		return new Job(jobid, deviceid, serviceid, qtime, status, etime, mimetype, title, copies, collated,
				papersize, orientation, scale, fittopage, grayscale);

	}

	/**
	 * Fails the whole list with an IOException if any element is not a JSON object, so one bad
	 * entry discards the jobs already parsed before it.
	 */
	private List<Job> parseJobsElement(final JsonArray jobs_element) throws IOException {
		final List<Job> jobsList = new LinkedList<Job>();

		for (final JsonElement jobElement : jobs_element) {
			if (jobElement.isJsonObject()) {
				final JsonObject jobObject = jobElement.getAsJsonObject();
				jobsList.add(parseJobElement(jobObject));
			} else {
				throw new IOException("Could not parse response");
			}
		}
		return jobsList;
	}

	/**
	 * Reads the device and service ids through getAsPrinter, which builds a new Printer on each of
	 * the two calls; only the ids are used.
	 */
	public List<Job> listJobs(final PrinterService printerObject) throws IOException, TorvozaException {
		final GetJobsRpc rpc = new GetJobsRpc(SessionProvider.getSession().getValtoken(), printerObject
				.getAsPrinter().getDeviceid(), printerObject.getAsPrinter().getServiceid());
		final Invoker invoker = new Invoker(HTTPUtils.getPrintBaseUrl(), Invoker.Output.json);
		final String rawOutput = invoker.invoke(rpc);
		final JsonElement responseElement = HTTPUtils.parser.parse(rawOutput);
		if (responseElement.isJsonObject()) {
			return parseJobsElement(responseElement.getAsJsonObject().getAsJsonArray("jobs"));
		} else {
			throw new IOException("Could not parse response");
		}
	}

	public void print(Printer printer, Entity entity, PrintingOptions options) throws IOException,
			TorvozaException {
		final PrintFileRpc rpc = new PrintFileRpc(SessionProvider.getSession().getValtoken(),
				printer.getDeviceid(), printer.getServiceid());
		// Runs before invoke, so an entity without PrintFeature fails with a RuntimeException and
		// no request is sent.
		rpc.setFiledurl(PrintFeature.Util.validateSupport(entity).getFiledurl());
		rpc.setNumcopies(options.getCopies());
		rpc.setPagerange(options.getPages());
		// Converts the enum by position plus 3: Portrait (ordinal 0) is sent as 3 and Landscape
		// (ordinal 1) as 4, so reordering Orientation changes the value sent. A null orientation
		// throws NullPointerException here.
		rpc.setPageOrientation(options.getOrientation().ordinal() + 3);
		rpc.setGrayscale(options.isGrayscale());
		rpc.setputFitToPage(options.isFitToPage());
		rpc.putPaperSize(options.getPaperSize());
		final Invoker invoker = new Invoker(HTTPUtils.getPrintBaseUrl(), Invoker.Output.json);
		// The returned output is discarded.
		invoker.invoke(rpc);

	}

}
