/*
 * Holds one print job as an immutable record of the values read from a job listing. Every field
 * may be null except the status, which the constructor turns from a raw integer into a Status
 * constant and which is never null.
 */
package com.fenvilix.torvoza.api.printing;

import info.fastpace.utils.Config;

public class Job {
	/**
	 * Constants are matched by position: the raw status integer is used as an index into values().
	 * Reordering or inserting constants changes how every incoming code is read.
	 */
	public enum Status {
		Unknown, //0
		Unknown1, //1
		Retrying, //2
		Waiting, //3
		Held, //4
		Printing, //5
		Stopped, //6
		Canceled, //7
		Error, //8
		Completed, //9
		Converting; //10
	}

	private final String jobid,
			deviceid,
			serviceid;
	/**
	 * Raw numeric times as received; no unit or conversion is applied here.
	 */
	private final Long qtime,
			etime;
	private final Integer copies,
			collated,
			orientation;
	private final Status status;
	private final String mimetype,
			title,
			papersize,
			scale;
	/**
	 * Null when the source value was absent; otherwise PrinterHandler sets true only for the
	 * string "1".
	 */
	private final Boolean fittopage,
			grayscale;

	public Job(String jobid, String deviceid, String serviceid, Long qtime, Integer status, Long etime,
			String mimetype, String title, Integer copies, Integer collated, String papersize,
			Integer orientation, String scale, Boolean fittopage, Boolean grayscale) {
		super();
		this.jobid = jobid;
		this.deviceid = deviceid;
		this.serviceid = serviceid;
		this.qtime = qtime;
		// Starts as Unknown so that a null status and an index outside 0..10 both end as Unknown.
		// For example 11 or -1 throws ArrayIndexOutOfBoundsException, a subclass of
		// IndexOutOfBoundsException, which is logged as a warning and not rethrown.
		Status parsedStatus = Status.Unknown;
		try {
			parsedStatus = status == null ? Status.Unknown : Status.values()[status];
		} catch (IndexOutOfBoundsException e) {
			Config.getLog().w("Wrong job status: " + status, e);
		}
		this.status = parsedStatus;
		this.etime = etime;
		this.mimetype = mimetype;
		this.title = title;
		this.copies = copies;
		this.collated = collated;
		this.papersize = papersize;
		this.orientation = orientation;
		this.scale = scale;
		this.fittopage = fittopage;
		this.grayscale = grayscale;
	}

	public Integer getCollated() {
		return collated;
	}

	public Integer getCopies() {
		return copies;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public Long getEtime() {
		return etime;
	}

	public Boolean getFittopage() {
		return fittopage;
	}

	public Boolean getGrayscale() {
		return grayscale;
	}

	public String getJobid() {
		return jobid;
	}

	public String getMimetype() {
		return mimetype;
	}

	public Integer getOrientation() {
		return orientation;
	}

	public String getPapersize() {
		return papersize;
	}

	public Long getQtime() {
		return qtime;
	}

	public String getScale() {
		return scale;
	}

	public String getServiceid() {
		return serviceid;
	}

	public Status getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

}
