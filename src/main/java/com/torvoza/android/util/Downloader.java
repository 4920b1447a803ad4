/*
 * Streams an HTTP response body into a local file as a cancelable task and reports percent
 * progress from the bytes written so far. runImpl applies the stored request headers, connects,
 * fills in an unknown size from Content-Length and checks free space, then copies the body; any
 * exception deletes the partial file and is rethrown. cancelImpl closes the response stream that
 * runImpl stores, and getProgress reads the counting stream that runImpl opens.
 */
package com.torvoza.android.util;

import com.torvoza.android.upload.functionality.StorageFullException;

import info.fastpace.utils.CancelableTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

public class Downloader extends CancelableTask {

	private final String url;
	private final File to;
	/**
	 * Zero means unknown: runImpl may fill it from Content-Length, and getProgress leaves progress
	 * unchanged while it stays zero.
	 */
	private long fileSize;
	private volatile HttpURLConnection conn;
	private volatile InputStream connis;
	private volatile CountingOutputStream os;
	
	private Map<String, String> header = new HashMap<String, String>();
	
	public Downloader(String url, long fileSize, File to) {
		this.url = url;
		this.to = to;
		this.fileSize = fileSize;
	}
	
	public Downloader(String url, File to) {
		this(url, 0, to);
	}
	
	public void download() throws Exception {
		runUnsafe();
	}
	
	@Override
	protected void runImpl() throws Exception {
		InputStream is = null;
		
		try {
			URL aURL = new URL(url);
			
			conn = (HttpURLConnection) aURL.openConnection();
			conn.setUseCaches(true);
			
			for (Map.Entry<String, String> entry : header.entrySet()) {
				conn.addRequestProperty(entry.getKey(), entry.getValue());
			}
			conn.connect();
			
			if (isCanceled()) return;
			
			if (fileSize == 0) {
				String length = conn.getHeaderField("Content-Length");
				if (length != null) {
					fileSize = Long.parseLong(length);
					
					// Needs 10 MB beyond the body size free in the target's directory, e.g. a 50
					// MB body needs 60 MB free; a non-numeric Content-Length throws just above and
					// also lands in the catch.
					if (fileSize + MemSize.Unit.MB.create(10).convert(MemSize.Unit.B).getSize() > to.getParentFile().getFreeSpace()) {
						throw new StorageFullException();
					}
				}
			}
			connis = conn.getInputStream();
			
			if (isCanceled()) return;
			
			is = new BufferedInputStream(connis, 8192);
			
			this.os = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(to)));
			
			IOUtils.copy(is, this.os);		
		} catch (Exception e) {
			to.delete();
			throw e;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
	
	@Override
	protected void cancelImpl() {
		try {
			IOUtils.closeQuietly(connis);
		} catch (Exception e) {
			Log.i("", e);
		}
	}
	
	@Override
	public int getProgress() {
		if (os != null && fileSize != 0) {
			long size = os.getByteCount();
			// Example: 2,500,000 of 10,000,000 bytes gives 25.
			int percent = (int) ((100 * size) / fileSize);
			progress.compareAndSet(progress.get(), percent);
		}
		
		return super.getProgress();
	}
	
	public void putHeader(String key, String value) {
		this.header.put(key, value);
	}
	
	public HttpURLConnection getConn() {
		return conn;
	}
}
