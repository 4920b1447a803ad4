/*
 * Reads a photo's EXIF DateTime as epoch milliseconds, interpreting the stored date text in the
 * device's default time zone. getCreationTime uses that value for files whose name maps to an
 * image type, and falls back to the file's last-modified time for other files or when reading
 * fails.
 */
package com.torvoza.android.util;

import android.annotation.SuppressLint;

import info.fastpace.utils.MimeType;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExifInterface extends android.media.ExifInterface {
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	private static final SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	private static final SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	
	static{
		    String timezoneID = TimeZone.getDefault().getID(); 
		     System.out.println("String timezoneID = TimeZone.getDefault().getID();" +timezoneID);
		}
	TimeZone GMT_TZ = TimeZone.getTimeZone("UTC"); // gives instance of GMT
	TimeZone localetz = TimeZone.getTimeZone(TimeZone.getDefault().getID()); 
	
	public ExifInterface(String filename) throws IOException {
		super(filename);
	}
	
	/**
	 * Parses the DateTime attribute with the shared year:month:day hour:minute:second pattern; a
	 * missing or malformed value ends in an exception, which getCreationTime catches.
	 */
	public long getExifDateTime() throws Exception {

		String timezoneID = TimeZone.getDefault().getID(); 
		String dateTime = getAttribute(TAG_DATETIME);
		System.out.println("dateTimeString "+dateTime);

		inputFormatter.setTimeZone(TimeZone.getTimeZone(timezoneID));
		Date input = inputFormatter.parse(dateTime);
		System.out.println("input date "+input.toString());
		
		if (dateTime == null) throw new Exception("No " + TAG_DATETIME + " Exif attribute");		
		
		
		ParsePosition pos = new ParsePosition(0);		
		return input.getTime();
	}
	
	public static final long getCreationTime(File f) {
		long result = f.lastModified();
		
		MimeType simpleMimeType = MimeType.getMimeTypeFromFilename(f.getName());
		if (simpleMimeType.isImage()) {
			ExifInterface iface;
			try {
				iface = new ExifInterface(f.getPath());
				result = iface.getExifDateTime();
			} catch (Exception e) {
				Log.w("", e);
			}
		}
		
		return result;
	}
}
