package com.torvoza.android.util;

/**
 * Identifies one cached bitmap: a file by name and length, at one resolution. Used as a map key,
 * so all three fields take part in equals and hashCode.
 */
public class FileKey {

	private final String name;
	private final long length;
	private final BitmapLoader.Type type;

	public FileKey(String name, long length, BitmapLoader.Type type) {
		this.name = name;
		this.length = length;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public long getLength() {
		return length;
	}

	public BitmapLoader.Type getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FileKey)) {
			return false;
		}
		final FileKey other = (FileKey) o;
		return length == other.length && type == other.type
				&& (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public int hashCode() {
		int result = name == null ? 0 : name.hashCode();
		result = 31 * result + (int) (length ^ (length >>> 32));
		result = 31 * result + (type == null ? 0 : type.hashCode());
		return result;
	}
}
