package com.torvoza.android.content.functionality;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.fastpace.utils.CancelableTask;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;

/**
* Offload the loading of the image to bitmap off the main thread, and do it safely
*
*/
public class ImageDecoder extends CancelableTask {
	private File file;
	private Bitmap bm;
	/**
	 * Kept in a field so cancelImpl can close it from another thread and abort a decode in
	 * progress.
	 */
	private FileInputStream stream;

	public ImageDecoder(File file) {
		this.file = file;
	}

	/**
	 * Run the task and return the result, or throw an exception in case of error.
	 * 
	 * @return the decoded bitmap
	 * @throws Exception in case of error
	 */
	public Bitmap decode() throws Exception {
		runUnsafe();
		return bm;
	}

	@Override
	protected void runImpl() throws Exception {
		stream = new FileInputStream(file.getAbsolutePath());
		try {
			bm = BitmapFactory.decodeStream(stream, null, null);
		} catch (OutOfMemoryError e) {
			System.gc();
			throw new Exception("OutOfMemoryError", e);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	@Override
	protected void cancelImpl() {
		IOUtils.closeQuietly(stream);
	}

}
