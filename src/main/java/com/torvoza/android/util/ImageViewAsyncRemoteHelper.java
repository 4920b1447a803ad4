/*
 * Helper that loads a bitmap for a remote AbstractFile through BitmapLoader in the chosen Type, TN
 * unless given; equality compares only the class and the file, so two helpers differing only in
 * type count as equal.
 */
package com.torvoza.android.util;

import android.graphics.Bitmap;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.util.BitmapLoader.Type;
import com.torvoza.android.util.ImageViewAsyncNew.Helper;

import info.fastpace.utils.Loader;

public class ImageViewAsyncRemoteHelper extends Helper<AbstractFile> {

	private Type type;
	
	public ImageViewAsyncRemoteHelper(AbstractFile data) {
		this(data,Type.TN);
	}
	
	public ImageViewAsyncRemoteHelper(AbstractFile data,Type type) {
		super(data);
		
		this.type = type;
	}
	
	@Override
	public String toString() {
		return "Helper, Data: " + this.getData().getName() + ", Instance: " + Integer.toHexString(this.hashCode());
	}
	
	@Override
	protected Loader<Bitmap> createLoader() {
		return BitmapLoader.get().createLoader(this.getData(),this.type);
	}
}
