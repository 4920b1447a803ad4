// Replacement of the cloud service for runs and tests here (not the real service): the music and
// photo views it computes from stored files, and thumbnails scaled from uploaded images.
package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Virtual folders: albums (10), artists (11) and genres (12) from the audio files' tags, names or
 * folders, and images (20) / videos (30) by month of their capture time. Their ids are
 * "v&lt;type&gt;-&lt;hex of the name&gt;", so a listing needs no stored state.
 */
class Media {

	static boolean isVirtual(int type) {
		return type == 10 || type == 11 || type == 12 || type == 20 || type == 30;
	}

	/** A playlist, photo album or file collection: a folder of links. */
	static boolean isCollection(int type) {
		return type == 13 || type == 21 || type == 101;
	}

	private static String major(Store.Node n) {
		int slash = n.mimetype.indexOf('/');
		return n.type == 0 && n.link == null && slash > 0 ? n.mimetype.substring(0, slash) : "";
	}

	/** The name of the virtual folder of this type that the file belongs to, or null. */
	static String group(Store store, Store.Node n, int type) {
		String major = major(n);
		if (type == 20 || type == 30)
			return major.equals(type == 20 ? "image" : "video")
					? new SimpleDateFormat("yyyy-MM").format(new Date(n.origtime > 0 ? n.origtime : n.mtime)) : null;
		if (!major.equals("audio"))
			return null;
		String key = type == 10 ? "album" : type == 11 ? "artist" : "genre", v = n.props.get(key);
		if (v != null && !v.isEmpty())
			return v;
		int dash = n.name.indexOf(" - ");
		Store.Node parent = store.nodes.get(n.parent);
		if (type == 11 && dash > 0)
			return n.name.substring(0, dash).trim();
		if (type == 10 && parent != null)
			return parent.name;
		return type == 10 ? "Unknown Album" : type == 11 ? "Unknown Artist" : "Unknown Genre";
	}

	private static Store.Node dir(Store.User owner, int type, String name) {
		Store.Node d = new Store.Node();
		d.id = "v" + type + "-" + hex(name);
		d.owner = owner.id;
		d.parent = "0";
		d.name = name;
		d.type = type;
		return d;
	}

	/** All virtual folders of the user, each with the newest time and some tags of its members. */
	static List<Store.Node> dirs(Store store, Store.User owner) {
		Map<String, Store.Node> dirs = new LinkedHashMap<>();
		for (Store.Node n : store.nodes.values())
			if (n.owner.equals(owner.id))
				for (int type : new int[] { 10, 11, 12, 20, 30 }) {
					String name = group(store, n, type);
					if (name == null)
						continue;
					Store.Node d = dirs.computeIfAbsent(type + name, k -> dir(owner, type, name));
					d.mtime = Math.max(d.mtime, n.mtime);
					d.origtime = Math.max(d.origtime, n.origtime);
					if (type == 10)
						d.props.putIfAbsent("artist", group(store, n, 11));
				}
		return new ArrayList<>(dirs.values());
	}

	/** The virtual folder with this id, or null. */
	static Store.Node find(Store store, Store.User owner, String id) {
		for (Store.Node d : dirs(store, owner))
			if (d.id.equals(id))
				return d;
		return null;
	}

	static List<Store.Node> members(Store store, Store.Node dir) {
		List<Store.Node> result = new ArrayList<>();
		for (Store.Node n : store.nodes.values())
			if (n.owner.equals(dir.owner) && dir.name.equals(group(store, n, dir.type)))
				result.add(n);
		return result;
	}

	private static String hex(String s) {
		StringBuilder b = new StringBuilder();
		for (byte x : s.getBytes(StandardCharsets.UTF_8))
			b.append(String.format("%02x", x));
		return b.toString();
	}

	/** Reads artist, album and genre from an ID3v2 tag at the start of the file into the properties. */
	static void readTags(Store.Node n, File blob) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(blob))) {
			byte[] h = new byte[10];
			in.readFully(h);
			if (h[0] != 'I' || h[1] != 'D' || h[2] != '3')
				return;
			int version = h[3], idLen = version == 2 ? 3 : 4;
			byte[] tag = new byte[syncsafe(h, 6)];
			in.readFully(tag);
			for (int i = 0; i + idLen * 2 + 2 <= tag.length;) {
				String id = new String(tag, i, idLen, StandardCharsets.ISO_8859_1);
				int size = version == 2 ? (tag[i + 3] & 0xff) << 16 | (tag[i + 4] & 0xff) << 8 | tag[i + 5] & 0xff
						: version == 4 ? syncsafe(tag, i + 4)
						: (tag[i + 4] & 0xff) << 24 | (tag[i + 5] & 0xff) << 16 | (tag[i + 6] & 0xff) << 8 | tag[i + 7] & 0xff;
				i += version == 2 ? 6 : 10;
				if (id.charAt(0) == 0 || size <= 0 || i + size > tag.length)
					break;
				String key = id.matches("TPE1|TP1") ? "artist" : id.matches("TALB|TAL") ? "album"
						: id.matches("TCON|TCO") ? "genre" : null;
				if (key != null && size > 1) {
					int enc = tag[i];
					String v = new String(tag, i + 1, size - 1, enc == 0 ? StandardCharsets.ISO_8859_1
							: enc == 1 ? StandardCharsets.UTF_16 : enc == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
					v = v.replace("\0", "").replaceFirst("^\\(\\d+\\)(?=.)", "").trim();
					if (!v.isEmpty())
						n.props.put(key, v);
				}
				i += size;
			}
		} catch (Exception e) {
			// not a tagged audio file
		}
	}

	private static int syncsafe(byte[] b, int at) {
		return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | b[at + 3] & 0x7f;
	}

	/** The image scaled to fit in max x max pixels, as JPEG, or null when the bytes are no image. */
	static byte[] scaled(File blob, int max) throws Exception {
		BufferedImage src = blob.exists() ? ImageIO.read(blob) : null;
		if (src == null)
			return null;
		double f = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) (src.getWidth() * f)), h = Math.max(1, (int) (src.getHeight() * f));
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, java.awt.Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "jpg", out);
		return out.toByteArray();
	}
}
