// Replacement of the cloud service for runs and tests here (not the real service): an HTTP server
// on 127.0.0.1 answering the app's calls, file transfers, public links and go URLs.
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves "svc/{api,auth,print}/json/METHOD?..." calls (see {@link Api}), "svc/files/TOKEN/DEV/SVC/..."
 * transfers, "svc/pub/KEY" public links and "svc/go/KEY" go URLs.
 * Run: --port N (default 8765), --data DIR (default a new temp dir), --user EMAIL --password PW.
 */
public class CloudServer {

	/** An answer in the service's error form: {"HB-EXCEPTION":{"ecode":..,"message":..}}. */
	static class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static Store store;
	private static HttpServer http;
	private static ExecutorService pool;

	/** Starts in-process on 127.0.0.1 (port 0 picks a free one) and returns the port. */
	public static synchronized int start(int port, File dataDir) throws Exception {
		System.setProperty("java.awt.headless", "true");
		dataDir.mkdirs();
		store = Store.open(dataDir);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", CloudServer::handle);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.start();
		return http.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
		}
	}

	/** Makes an account unless one with that email exists. */
	public static void addUser(String email, String password) throws Exception {
		synchronized (store) {
			if (store.byEmail(email) == null) {
				store.createUser(email, password, null);
				store.save();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> o = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			o.put(args[i], args[i + 1]);
		File data = o.containsKey("--data") ? new File(o.get("--data"))
				: Files.createTempDirectory("cloud-data").toFile();
		int port = start(Integer.parseInt(o.getOrDefault("--port", "8765")), data);
		if (o.containsKey("--user"))
			addUser(o.get("--user"), o.getOrDefault("--password", ""));
		System.out.println("Cloud replacement on http://127.0.0.1:" + port + "/ data in " + data);
	}

	private static void handle(HttpExchange ex) {
		try (ex) {
			try {
				String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/");
				if (seg.length == 4 && seg[0].equals("svc") && seg[2].equals("json"))
					rpc(ex, seg[3]);
				else if (seg.length >= 6 && seg[0].equals("svc") && seg[1].equals("files"))
					files(ex, seg);
				else if (seg.length >= 3 && seg[0].equals("svc") && (seg[1].equals("pub") || seg[1].equals("go")))
					shared(ex, seg[1], seg[2]);
				else
					throw new Fail(804, "No such resource");
			} catch (Fail f) {
				error(ex, f.code, f.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				error(ex, 500, String.valueOf(e));
			}
		} catch (Exception ignored) {
			// the client went away
		}
	}

	private static void error(HttpExchange ex, int code, String message) throws Exception {
		JsonObject e = new JsonObject();
		e.addProperty("ecode", code);
		e.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("HB-EXCEPTION", e);
		send(ex, code == 500 ? 500 : 400, body);
	}

	private static void send(HttpExchange ex, int status, JsonObject body) throws Exception {
		byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	/** Percent-decoding that keeps '+' as it is. */
	static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	static String baseUrl(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
	}

	private static void rpc(HttpExchange ex, String method) throws Exception {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					p.put(kv.substring(0, eq), decode(kv.substring(eq + 1)));
			}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null)
			for (String c : cookie.split(";\\s*"))
				if (c.startsWith("valtoken="))
					p.put("valtoken", c.substring(9));
		JsonObject result;
		synchronized (store) {
			result = new Api(store, p, baseUrl(ex)).call(method);
			if (!method.matches("(get|list|search).*"))
				store.save();
		}
		send(ex, 200, result);
	}

	/** svc/files/TOKEN/DEV/SVC/ID[/dl|/NAME], .../tn/ID, .../pv/ID; PUT .../ID stores the body. */
	private static void files(HttpExchange ex, String[] seg) throws Exception {
		boolean put = ex.getRequestMethod().equals("PUT");
		String what = seg.length > 6 && (seg[5].equals("tn") || seg[5].equals("pv")) ? seg[5] : "";
		String id = what.isEmpty() ? seg[5] : seg[6];
		Store.Node node;
		File blob;
		synchronized (store) {
			Api api = new Api(store, Map.of("valtoken", seg[2], "deviceid", seg[3], "serviceid", seg[4], "fileid", id), baseUrl(ex));
			node = api.node(put);
			if (put && node.type != 0)
				throw new Fail(805, "Not a regular file");
			if (!put)
				node = store.content(node);
			blob = store.blob(node);
		}
		if (put) {
			File tmp = new File(blob.getPath() + ".part");
			try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(tmp)) {
				in.transferTo(out);
			}
			synchronized (store) {
				Files.move(tmp.toPath(), blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
				node.size = blob.length();
				Media.readTags(node, blob);
				store.save();
			}
			send(ex, 200, new JsonObject());
			return;
		}
		if (!what.isEmpty()) {
			byte[] img = Media.scaled(blob, what.equals("tn") ? 160 : 800);
			if (img == null)
				throw new Fail(804, "No image");
			ex.getResponseHeaders().set("Content-Type", "image/jpeg");
			ex.sendResponseHeaders(200, img.length);
			ex.getResponseBody().write(img);
		} else if (node.type == 1 || node.id == null)
			zip(ex, node);
		else
			content(ex, node, blob, seg.length > 6 && seg[6].equals("dl"));
	}

	private static void shared(HttpExchange ex, String kind, String key) throws Exception {
		Store.Node node = null;
		synchronized (store) {
			if (kind.equals("go"))
				node = store.goUrls.containsKey(key) ? store.nodes.get(store.goUrls.get(key)) : null;
			else
				for (Store.Node n : store.nodes.values())
					if (key.equals(n.publicKey))
						node = n;
			if (node == null)
				throw new Fail(804, "No such link");
			node = store.content(node);
		}
		if (node.type == 1 || Media.isCollection(node.type))
			zip(ex, node);
		else
			content(ex, node, store.blob(node), false);
	}

	/** The bytes of a file, honouring a "Range: bytes=a-[b]" request. */
	private static void content(HttpExchange ex, Store.Node n, File blob, boolean attachment) throws Exception {
		long len = blob.exists() ? blob.length() : 0, from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", n.mimetype.isEmpty() ? "application/octet-stream" : n.mimetype);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (attachment)
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + n.name + "\"");
		int status = 200;
		if (range != null && range.startsWith("bytes=") && len > 0) {
			String[] r = range.substring(6).split("-", 2);
			from = r[0].isEmpty() ? Math.max(0, len - Long.parseLong(r[1])) : Long.parseLong(r[0]);
			to = r[0].isEmpty() || r[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(r[1]));
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		long count = Math.max(0, to - from + 1);
		ex.sendResponseHeaders(status, count == 0 ? -1 : count);
		if (count == 0)
			return;
		try (RandomAccessFile f = new RandomAccessFile(blob, "r")) {
			f.seek(from);
			byte[] buf = new byte[65536];
			OutputStream out = ex.getResponseBody();
			for (int r; count > 0 && (r = f.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= r)
				out.write(buf, 0, r);
		}
	}

	/** A folder (or a service root) as a zip of everything below it; a collection as its files. */
	private static void zip(HttpExchange ex, Store.Node dir) throws Exception {
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.sendResponseHeaders(200, 0);
		try (ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody())) {
			synchronized (store) {
				String root = dir.id == null ? "0" : dir.id;
				boolean links = Media.isCollection(dir.type);
				for (Store.Node n : store.subtree(dir.owner, root)) {
					if (n == dir || (n.link != null) != links || Media.isVirtual(n.type))
						continue;
					StringBuilder path = new StringBuilder(n.name);
					for (Store.Node p = store.nodes.get(n.parent); p != null && p != dir; p = store.nodes.get(p.parent))
						path.insert(0, p.name + "/");
					zip.putNextEntry(new ZipEntry(n.type == 1 ? path + "/" : path.toString()));
					if (n.type != 1 && store.blob(store.content(n)).exists())
						try (InputStream in = new FileInputStream(store.blob(store.content(n)))) {
							in.transferTo(zip);
						}
					zip.closeEntry();
				}
			}
		}
	}
}
