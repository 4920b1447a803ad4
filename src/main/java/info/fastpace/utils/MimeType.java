/*
 * Wraps a mime type string that may be null and sorts it into image, video or audio by a
 * case-insensitive prefix test. File names are mapped to types through a factory installed with
 * setMimeTypeFactory; while none is installed, a built-in extension table is used. Lookups return
 * a MimeType holding null rather than null itself, so callers test categories without null checks.
 */
package info.fastpace.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A mime type string, which may be null when the type is unknown.
 */
public class MimeType {

	public static final MimeType ALL = new MimeType("*/*");
	public static final MimeType IMAGES_ALL = new MimeType("image/*");
	public static final MimeType VIDEOS_ALL = new MimeType("video/*");
	public static final MimeType MUSIC_ALL = new MimeType("audio/*");

	/**
	 * Used while no factory is installed (e.g. outside Android).
	 */
	private static final Map<String, String> BUILT_IN = new HashMap<String, String>();
	static {
		// Extension and type pairs, read two at a time by the loop below, so the table must have
		// an even length.
		String[] table = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp", "heic", "image/heic", "mp4", "video/mp4",
				"3gp", "video/3gpp", "mov", "video/quicktime", "avi", "video/x-msvideo", "mkv", "video/x-matroska",
				"webm", "video/webm", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav",
				"ogg", "audio/ogg", "amr", "audio/amr", "flac", "audio/flac", "txt", "text/plain", "html", "text/html",
				"pdf", "application/pdf", "zip", "application/zip", "vcf", "text/x-vcard" };
		for (int i = 0; i < table.length; i += 2) {
			BUILT_IN.put(table[i], table[i + 1]);
		}
	}

	/**
	 * Volatile so that a factory set on one thread is seen by lookups on other threads.
	 */
	private static volatile MimeTypeFactory mimeTypeFactory;

	private final String mimetype;

	public MimeType(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getMimetype() {
		return mimetype;
	}

	public boolean isImage() {
		return hasPrefix("image/");
	}

	public boolean isVideo() {
		return hasPrefix("video/");
	}

	public boolean isAudio() {
		return hasPrefix("audio/");
	}

	private boolean hasPrefix(String prefix) {
		// regionMatches ignores case here, so "IMAGE/PNG" counts as an image, and a null type
		// belongs to no category.
		return mimetype != null && mimetype.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static void setMimeTypeFactory(MimeTypeFactory factory) {
		mimeTypeFactory = factory;
	}

	/**
	 * Never null. Uses the installed factory, or a small built-in table when none is installed.
	 */
	public static MimeType getMimeTypeFromFilename(String filename) {
		MimeTypeFactory factory = mimeTypeFactory;
		MimeType type = null;
		if (factory != null) {
			type = factory.getMimeTypeFromFilename(filename);
		} else if (filename != null) {
			int dot = filename.lastIndexOf('.');
			// The last dot must come after any slash: in "dir.v2/readme" the dot is at index 3 and
			// a '/' follows it, so no extension is taken.
			if (dot >= 0 && filename.indexOf('/', dot) < 0) {
				// The extension is lower-cased with Locale.US, so "PHOTO.JPG" finds "jpg", and an
				// unknown extension gives a MimeType holding null.
				type = new MimeType(BUILT_IN.get(filename.substring(dot + 1).toLowerCase(Locale.US)));
			}
		}
		return type == null ? new MimeType(null) : type;
	}

	/**
	 * True for image, video and audio files.
	 */
	public static boolean isMedia(String filename) {
		MimeType type = getMimeTypeFromFilename(filename);
		return type.isImage() || type.isVideo() || type.isAudio();
	}

	@Override
	public int hashCode() {
		return mimetype == null ? 0 : mimetype.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof MimeType)) return false;
		String other = ((MimeType) obj).mimetype;
		// Equal when both strings match exactly or both are null; case counts here, unlike in the
		// category tests.
		return mimetype == null ? other == null : mimetype.equals(other);
	}
}
