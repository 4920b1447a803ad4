/*
 * Helper that loads the TN bitmap for a local file through BitmapLoader.get(); equality comes from
 * the base class and compares the file, so rebinding the same file does nothing.
 */
package com.torvoza.android.util;

import android.graphics.Bitmap;

import com.torvoza.android.util.BitmapLoader.Type;
import com.torvoza.android.util.ImageViewAsyncNew.Helper;

import info.fastpace.utils.Loader;

import java.io.File;

public class ImageViewAsyncLocalHelper extends Helper<File> {

	public ImageViewAsyncLocalHelper(File data) {
		super(data);
	}
	
	@Override
	public String toString() {
		return "Helper, Data: " + this.getData().getName() + ", Instance: " + Integer.toHexString(this.hashCode());
	}
	
	@Override
	protected Loader<Bitmap> createLoader() {
		return BitmapLoader.get().createLoader(this.getData(),Type.TN);
	}
}
