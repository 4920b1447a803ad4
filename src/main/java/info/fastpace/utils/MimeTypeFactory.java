package info.fastpace.utils;

/**
 * Maps a file name to its mime type. Installed with {@link MimeType#setMimeTypeFactory}.
 */
public interface MimeTypeFactory {

	/**
	 * Never null; an unknown type is a MimeType holding null.
	 */
	MimeType getMimeTypeFromFilename(String filename);
}
