package com.fenvilix.torvoza.api;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted version number such as "3.2" or "4.5.1", compared part by part as numbers; a missing
 * part counts as 0. Null or text that does not start with a number gives a version lower than
 * any other.
 */
public class Version implements Comparable<Version>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern NUMBER = Pattern.compile("^\\d+(\\.\\d+)*");

	private final int[] parts;

	public Version(String version) {
		int[] parsed = null;
		if (version != null) {
			Matcher matcher = NUMBER.matcher(version.trim());
			if (matcher.find()) {
				String[] texts = matcher.group().split("\\.");
				parsed = new int[texts.length];
				for (int i = 0; i < texts.length; i++) {
					try {
						parsed[i] = Integer.parseInt(texts[i]);
					} catch (NumberFormatException e) {
						parsed[i] = Integer.MAX_VALUE;
					}
				}
			}
		}
		this.parts = parsed;
	}

	@Override
	public int compareTo(Version other) {
		if (parts == null || other.parts == null) {
			return (parts == null ? 0 : 1) - (other.parts == null ? 0 : 1);
		}
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int mine = i < parts.length ? parts[i] : 0;
			int theirs = i < other.parts.length ? other.parts[i] : 0;
			if (mine != theirs) {
				return mine < theirs ? -1 : 1;
			}
		}
		return 0;
	}
}
