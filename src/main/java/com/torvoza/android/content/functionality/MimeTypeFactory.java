/*
 * Maps a filename to a MimeType by lowercasing its extension and looking it up in Android's
 * MimeTypeMap; a missing or unknown extension yields a MimeType built from null.
 */
package com.torvoza.android.content.functionality;

import android.webkit.MimeTypeMap;

import info.fastpace.utils.MimeType;

import org.apache.commons.io.FilenameUtils;

public class MimeTypeFactory implements info.fastpace.utils.MimeTypeFactory
{
	@Override
	public MimeType getMimeTypeFromFilename(String filename) {
		String mimetypeString = null;
		String extension = FilenameUtils.getExtension(filename);
		if (null != extension) {
			extension = extension.toLowerCase();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimetypeString = mime.getMimeTypeFromExtension(extension);
		}
		return new MimeType(mimetypeString);
	}
}
