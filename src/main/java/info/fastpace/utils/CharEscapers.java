package info.fastpace.utils;

import java.nio.charset.StandardCharsets;

public final class CharEscapers {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private CharEscapers() {
	}

	/**
	 * Percent-encodes the UTF-8 bytes of everything but A-Z a-z 0-9 - . _ ~ (a space becomes %20).
	 *
	 * @return null for null
	 */
	public static String escapeUriQuery(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
					|| c == '_' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
			}
		}
		return sb.toString();
	}
}
