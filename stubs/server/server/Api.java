// Replacement of the cloud service for runs and tests here (not the real service): the JSON calls
// the app makes, answered from the server's own state.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.CloudServer.Fail;

/**
 * One call: its params (the valtoken cookie included) and the answer as a JSON object. Errors are
 * thrown as {@link Fail} with the codes the client maps (606 bad session, 800 no user, 801/802 no
 * device/service, 804 no file, 805 no permission, 806 email taken, 808 name taken, 825 share limit,
 * 838 unpaid, 839 billing code needed).
 */
class Api {
	private final Store s;
	private final Map<String, String> p;
	private final String base;

	Api(Store s, Map<String, String> p, String base) {
		this.s = s;
		this.p = p;
		this.base = base;
	}

	private String req(String key) throws Fail {
		String v = p.get(key);
		if (v == null)
			throw new Fail(400, "Missing parameter " + key);
		return v;
	}

	private long num(String key, long def) {
		try {
			return Long.parseLong(p.get(key));
		} catch (Exception e) {
			return def;
		}
	}

	Store.User me() throws Fail {
		String id = s.tokens.get(String.valueOf(p.get("valtoken")));
		if (id == null || !s.users.containsKey(id))
			throw new Fail(606, "Not signed in");
		return s.users.get(id);
	}

	/** The owner of the service with these ids. */
	private Store.User owner(String dev, String svc) throws Fail {
		Store.User o = s.byService(svc);
		if (o == null)
			throw new Fail(802, "No such service");
		if (!o.deviceId.equals(dev))
			throw new Fail(801, "No such device");
		return o;
	}

	private Store.Node root(Store.User o) {
		Store.Node r = new Store.Node();
		r.owner = o.id;
		r.parent = "";
		r.name = "My Cloud";
		r.type = 1;
		return r;
	}

	/** The file named by deviceid, serviceid and the given id ("0" = root, "v…" = virtual). */
	private Store.Node node(String dev, String svc, String id, boolean write) throws Fail {
		Store.User me = me(), o = owner(dev, svc);
		Store.Node n = id.equals("0") ? root(o) : id.startsWith("v") ? Media.find(s, o, id) : s.nodes.get(id);
		if (n == null || !n.owner.equals(o.id))
			throw new Fail(804, "No such file");
		if (n.owner.equals(me.id))
			return n;
		for (Store.Album a : s.albums.values()) {
			Integer perm = a.shares.get(me.email.toLowerCase());
			if (perm != null && a.root != null && n.id != null && s.isUnder(n, a.root) && (!write || perm == 1))
				return n;
		}
		throw new Fail(805, "No permission");
	}

	private Store.Node node(String id, boolean write) throws Fail {
		return node(req("deviceid"), req("serviceid"), id, write);
	}

	Store.Node node(boolean write) throws Fail {
		return node(req("fileid"), write);
	}

	/** What a folder entry stands for: a link's target (a stored file or a music or photo view). */
	private Store.Node target(Store.Node n) {
		Store.Node v = n.link != null && n.link.startsWith("v") ? Media.find(s, s.users.get(n.owner), n.link) : null;
		return v != null ? v : s.content(n);
	}

	JsonObject call(String method) throws Exception {
		JsonObject r = new JsonObject();
		switch (method) {
		case "LogIn": {
			Store.User u = s.byEmail(req("UserName"));
			if (u == null)
				throw new Fail(800, "No such user");
			if (!u.password.equals(req("UserPassword")))
				throw new Fail(606, "Wrong password");
			r.addProperty("valtoken", s.newToken(u));
			return r;
		}
		case "createUser": {
			String email = req("email").trim();
			if (email.isEmpty() || s.byEmail(email) != null)
				throw new Fail(806, "Email is not available");
			r.addProperty("valtoken", s.newToken(s.createUser(email, req("password"), p.get("screenname"))));
			return r;
		}
		case "initiatePasswordReset":
			if (s.byEmail(req("email")) == null)
				throw new Fail(800, "No such user");
			return r;
		case "verifyAuthCode":
			throw new Fail(400, "Unknown auth code");
		case "checkUpgrade":
			r.addProperty("upgurl", "");
			return r;
		case "getUser": {
			Store.User u = me();
			JsonObject user = new JsonObject(), mail = new JsonObject();
			user.addProperty("userid", u.id);
			user.addProperty("screenname", u.screenname);
			user.addProperty("email", u.email);
			mail.addProperty("address", u.email);
			mail.addProperty("validated", 1);
			mail.addProperty("default", 1);
			user.add("emails", array(mail));
			r.add("user", user);
			return r;
		}
		case "updateUser":
			me().screenname = req("screenname");
			return r;
		case "registerDevice":
			if (!me().devtokens.contains(req("devtoken")))
				me().devtokens.add(req("devtoken"));
			return r;
		case "listDevices":
			r.add("devices", me().noDevice ? new JsonArray() : array(device(me())));
			return r;
		case "getDevice":
			me();
			for (Store.User o : s.users.values())
				if (o.deviceId.equals(req("deviceid"))) {
					r.add("device", device(o));
					return r;
				}
			throw new Fail(801, "No such device");
		case "listServices": {
			Store.User o = p.containsKey("deviceid") ? null : me();
			for (Store.User u : s.users.values())
				if (u.deviceId.equals(p.get("deviceid")))
					o = u;
			if (o == null)
				throw new Fail(801, "No such device");
			me();
			r.add("services", array(service(o)));
			return r;
		}
		case "ejectService":
			owner(req("deviceid"), req("serviceid"));
			throw new Fail(805, "The cloud service cannot be ejected");
		case "getFile": {
			if (p.containsKey("fileid")) {
				r.add("file", file(node(false)));
				return r;
			}
			Store.Node n = node("0", false);
			for (String part : req("filename").split("/"))
				if (!part.isEmpty())
					n = child(n, part);
			if (n == null)
				throw new Fail(804, "No such file");
			r.add("file", file(n));
			return r;
		}
		case "listFiles":
		case "searchFiles":
		case "listAlbumFiles":
			return list(method);
		case "createFile": {
			Store.Node parent = node(p.getOrDefault("parentid", "0"), true);
			String name = req("filename").trim();
			Store.Node n = child(parent, name);
			if (n == null) {
				long mtime = num("mtime", System.currentTimeMillis());
				n = add(parent, name, (int) num("type", 0));
				n.mimetype = p.getOrDefault("mimetype", "");
				n.origin = p.get("origin");
				n.mtime = mtime;
				n.origtime = num("origtime", mtime);
			}
			r.add("file", file(n));
			return r;
		}
		case "createLink": {
			Store.Node parent = node(req("parentid"), true);
			String ref = req("reference");
			String[] t = ref.replaceFirst("^xcepp://", "").split(":");
			Store.Node target = null;
			for (Store.Node n : s.nodes.values())
				if (ref.equals(n.props.get("linkref")) && n.link != null)
					target = s.nodes.get(n.link);
			if (target == null && t.length == 3)
				target = node(t[0], t[1], t[2], false);
			if (target == null)
				throw new Fail(804, "No such file");
			Store.Node n = child(parent, req("filename"));
			if (n == null) {
				n = add(parent, req("filename"), target.type);
				n.link = target.id;
				n.mimetype = target.mimetype;
				n.mtime = n.origtime = System.currentTimeMillis();
				n.props.put("linkref", ref);
				n.props.put("title", req("title"));
			}
			r.add("file", file(n));
			return r;
		}
		case "moveFile": {
			Store.Node n = node(true);
			Store.Node parent = p.containsKey("parentid") ? node(p.get("parentid"), true)
					: n.parent.equals("0") ? root(s.users.get(n.owner)) : s.nodes.get(n.parent);
			String name = p.getOrDefault("name", p.getOrDefault("filename", n.name)).trim();
			Store.Node clash = child(parent, name);
			if (clash != null && clash != n)
				throw new Fail(808, "A file with this name exists");
			if (parent.id != null && s.isUnder(parent, n.id))
				throw new Fail(805, "A folder cannot move into itself");
			n.name = name;
			n.parent = parent.id == null ? "0" : parent.id;
			r.add("file", file(n));
			return r;
		}
		case "copyFile": {
			Store.Node src = node(false);
			Store.Node dst = node(req("dstdeviceid"), req("dstserviceid"), req("dstfileid"), true);
			if (child(dst, src.name) != null)
				throw new Fail(808, "A file with this name exists");
			long[] count = new long[2];
			copy(src, dst, count);
			String id = s.nextId();
			s.goUrls.put("progress" + id, count[0] + "/" + count[1]);
			r.addProperty("progressid", id);
			return r;
		}
		case "transferProgress": {
			owner(req("deviceid"), req("serviceid"));
			String[] c = s.goUrls.getOrDefault("progress" + req("progressid"), "0/0").split("/");
			r.addProperty("fileindex", Long.parseLong(c[0]));
			r.addProperty("filecount", Long.parseLong(c[0]));
			r.addProperty("name", "");
			r.addProperty("offset", Long.parseLong(c[1]));
			r.addProperty("length", Long.parseLong(c[1]));
			r.addProperty("copiedsize", Long.parseLong(c[1]));
			r.addProperty("totalsize", Long.parseLong(c[1]));
			r.addProperty("done", 1);
			return r;
		}
		case "removeFile": {
			Store.Node n = node(true);
			if (n.id == null || n.id.startsWith("v"))
				throw new Fail(805, "This cannot be removed");
			if (!"1".equals(p.get("recurse")) && !s.children(n.owner, n.id).isEmpty())
				throw new Fail(805, "The folder is not empty");
			s.delete(n);
			return r;
		}
		case "updateFile": {
			Store.Node n = node(true);
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(req("properties")).getAsJsonObject().entrySet())
				n.props.put(e.getKey(), e.getValue().getAsString());
			r.add("file", file(n));
			return r;
		}
		case "uploadProgress":
			r.addProperty("offset", node(false).size);
			return r;
		case "enableShare": {
			Store.Node n = node(false);
			if (n.id == null || n.id.startsWith("v") || !n.owner.equals(me().id))
				throw new Fail(805, "Only the owner can share this");
			if (n.publicKey == null)
				n.publicKey = Store.key();
			r.addProperty("url", base + "svc/pub/" + n.publicKey + "/"
					+ URLEncoder.encode(n.name, StandardCharsets.UTF_8).replace("+", "%20"));
			return r;
		}
		case "disableShare": // the client also calls this after removing the file
			if (s.nodes.containsKey(req("fileid")))
				node(false).publicKey = null;
			return r;
		case "listShares": {
			JsonArray shares = new JsonArray();
			for (Store.Node n : s.nodes.values())
				if (n.owner.equals(me().id) && n.publicKey != null)
					shares.add(file(n));
			r.add("shares", shares);
			return r;
		}
		case "createAlbum": {
			Store.Album a = new Store.Album();
			a.id = s.nextId();
			a.owner = me().id;
			a.name = req("name");
			a.albumtype = (int) num("albumtype", 1);
			a.secure = (int) num("secure", 0);
			s.albums.put(a.id, a);
			r.add("album", album(a));
			return r;
		}
		case "addAlbumFile": {
			Store.Album a = album(true);
			Store.Node n = node(false);
			if (n.id == null || !n.owner.equals(me().id))
				throw new Fail(805, "Only the owner can share this");
			a.root = n.id;
			return r;
		}
		case "addAlbumShare":
		case "updateAlbumShare": {
			Store.Album a = album(true);
			for (String email : req("email").split("[;,]")) {
				String e = email.trim().toLowerCase();
				if (!e.isEmpty() && !a.shares.containsKey(e) && a.shares.size() >= Store.SHARE_LIMIT)
					throw new Fail(825, "This folder is shared with as many people as it can be");
				if (!e.isEmpty())
					a.shares.put(e, "upload".equals(req("perms")) ? 1 : 0);
			}
			return r;
		}
		case "removeAlbumShare": {
			Store.Album a = album(false);
			for (String email : req("email").split("[;,]"))
				if (a.owner.equals(me().id) || me().email.equalsIgnoreCase(email.trim()))
					a.shares.remove(email.trim().toLowerCase());
			return r;
		}
		case "listAlbumShares": {
			JsonArray shares = new JsonArray();
			for (Map.Entry<String, Integer> e : album(false).shares.entrySet()) {
				JsonObject share = new JsonObject(), user = new JsonObject();
				share.addProperty("perms", e.getValue());
				user.addProperty("email", e.getKey());
				share.add("user", user);
				shares.add(share);
			}
			r.add("shares", shares);
			return r;
		}
		case "deleteAlbum": // the client also calls this after removing the album's root
			if (me() != null && s.albums.containsKey(req("albumid")))
				s.albums.remove(album(true).id);
			return r;
		case "listOwnerAlbums":
		case "listSharedAlbums": {
			JsonArray albums = new JsonArray();
			Store.User me = me();
			for (Store.Album a : s.albums.values())
				if (method.equals("listOwnerAlbums") ? a.owner.equals(me.id) : a.shares.containsKey(me.email.toLowerCase()))
					albums.add(album(a));
			r.add("albums", albums);
			return r;
		}
		case "billingListPlans": {
			JsonArray active = new JsonArray(), avail = new JsonArray(), engines = new JsonArray();
			Map<String, Long> plans = s.plans(me());
			plans.forEach((name, termdate) -> {
				JsonObject plan = new JsonObject();
				plan.addProperty("name", name);
				plan.addProperty("termdate", termdate);
				active.add(plan);
			});
			if (!plans.containsKey("POGOPLAN-MCLOUD")) {
				JsonObject paid = new JsonObject(), rate = new JsonObject();
				rate.addProperty("currency", "USD");
				rate.addProperty("rate", 4.99f);
				rate.addProperty("term", "monthly");
				paid.addProperty("name", "POGOPLAN-MCLOUD");
				paid.add("rates", array(rate));
				avail.add(paid);
			}
			engines.add("sprint");
			r.add("active", active);
			r.add("avail", avail);
			r.add("engines", engines);
			return r;
		}
		case "billingSubscribe": // carrier billing: a code is asked for first, then nothing is paid
			me();
			req("plan");
			if (!"sprint".equals(req("engine")) || req("mdn").isBlank())
				throw new Fail(400, "Unknown billing engine or phone number");
			if (!p.containsKey("smstoken"))
				throw new Fail(839, "Enter the validation code sent to the phone");
			throw new Fail(838, "Unpaid: this service takes no payments, so nothing was bought");
		case "featureCommand":
			me();
			if ("addQueue".equals(req("command")))
				node(false);
			return r;
		case "generateGoURL": {
			String[] seg = req("path").replaceFirst("^/", "").split("/");
			if (seg.length < 5)
				throw new Fail(804, "No such file");
			Store.Node n = node(seg[2], seg[3], seg[4], false);
			String key = Store.key();
			s.goUrls.put(key, n.id);
			r.addProperty("gourl", base + "svc/go/" + key);
			return r;
		}
		case "printFile": { // queued for the printer named by deviceid/serviceid; none is attached here
			req("deviceid");
			req("serviceid");
			String[] t = req("filedurl").replaceFirst("^pp://", "").split(":");
			Store.Node n = t.length == 3 ? node(t[0], t[1], t[2], false) : null;
			if (n == null || n.type != 0)
				throw new Fail(804, "No such file");
			Map<String, String> job = new HashMap<>();
			job.put("owner", me().id);
			job.put("jobid", s.nextId());
			for (String k : new String[] { "deviceid", "serviceid", "papersize", "fittopage", "grayscale" })
				if (p.containsKey(k))
					job.put(k, p.get(k));
			job.put("qtime", String.valueOf(System.currentTimeMillis()));
			job.put("status", "3"); // waiting
			job.put("etime", "0");
			job.put("copies", p.getOrDefault("numcopies", "1"));
			job.put("collated", "0");
			job.put("orientation", p.getOrDefault("pageorientation", "3"));
			job.put("mimetype", n.mimetype);
			job.put("title", n.name);
			s.jobs.add(job);
			return r;
		}
		case "getJobs": {
			JsonArray jobs = new JsonArray();
			for (Map<String, String> job : s.jobs)
				if (job.get("owner").equals(me().id) && job.get("deviceid").equals(req("deviceid"))
						&& job.get("serviceid").equals(req("serviceid"))) {
					JsonObject j = new JsonObject();
					for (Map.Entry<String, String> e : job.entrySet())
						if (Set.of("qtime", "status", "etime", "copies", "collated", "orientation").contains(e.getKey()))
							j.addProperty(e.getKey(), Long.parseLong(e.getValue()));
						else if (!e.getKey().equals("owner"))
							j.addProperty(e.getKey(), e.getValue());
					jobs.add(j);
				}
			r.add("jobs", jobs);
			return r;
		}
		default:
			throw new Fail(400, "Unknown method " + method);
		}
	}

	/** listFiles, searchFiles and listAlbumFiles: {"totalcount":n,"files":[…]} with criteria and paging. */
	private JsonObject list(String method) throws Fail {
		List<Store.Node> found = new ArrayList<>();
		JsonElement crit = null;
		if (method.equals("listAlbumFiles")) {
			Store.Album a = album(false);
			Store.Node root = a.root == null ? null : s.nodes.get(a.root);
			if (root != null)
				found.addAll(root.type == 1 ? s.children(root.owner, root.id) : List.of(root));
		} else {
			Store.Node parent = node(p.getOrDefault("parentid", "0"), false);
			Store.Node in = target(parent);
			String id = in.id == null ? "0" : in.id;
			if (method.equals("listFiles")) {
				crit = parse("filtercrit");
				for (Store.Node n : Media.isVirtual(in.type) ? Media.members(s, in) : s.children(in.owner, id))
					if (n.type != 13 && n.type != 21 && n.type != 101) // collections are found by searchFiles
						found.add(n);
			} else {
				crit = parse("searchcrit");
				for (Store.Node n : s.subtree(in.owner, id))
					if (n != in && n.link == null)
						found.add(n);
				if (id.equals("0"))
					found.addAll(Media.dirs(s, s.users.get(in.owner)));
			}
		}
		List<JsonObject> files = new ArrayList<>();
		for (Store.Node n : found) {
			JsonObject f = file(n);
			if (crit == null || matches(crit.getAsJsonObject(), f))
				files.add(f);
		}
		JsonElement sort = parse("sortcrit");
		if (sort != null) {
			String field = sort.getAsJsonObject().get("f").getAsString();
			Comparator<JsonObject> c = field.equals("name")
					? Comparator.comparing(f -> f.get("name").getAsString(), String.CASE_INSENSITIVE_ORDER)
					: Comparator.comparingLong(f -> f.get(field).getAsLong());
			files.sort("desc".equals(sort.getAsJsonObject().get("dir").getAsString()) ? c.reversed() : c);
		}
		int offset = (int) Math.min(files.size(), Math.max(0, num("offset", 0)));
		int end = (int) Math.min(files.size(), offset + num("maxcount", Integer.MAX_VALUE));
		JsonArray page = new JsonArray();
		files.subList(offset, end).forEach(page::add);
		JsonObject r = new JsonObject();
		r.addProperty("totalcount", files.size());
		r.add("files", page);
		return r;
	}

	private JsonElement parse(String key) {
		String v = p.get(key);
		return v == null || v.isEmpty() ? null : JsonParser.parseString(v);
	}

	/** The criteria: {"f":..,"op":..,"v":..}, {"and":[..]}, {"or":[..]} on a file's JSON. */
	private static boolean matches(JsonObject c, JsonObject f) {
		if (c.has("and") || c.has("or")) {
			boolean and = c.has("and");
			for (JsonElement e : c.getAsJsonArray(and ? "and" : "or"))
				if (matches(e.getAsJsonObject(), f) != and)
					return !and;
			return and;
		}
		String field = c.get("f").getAsString(), op = c.get("op").getAsString();
		JsonElement v = c.get("v");
		switch (field) {
		case "name":
			String name = f.get("name").getAsString();
			return op.equals("contains") ? name.toLowerCase().contains(v.getAsString().toLowerCase())
					: name.equals(v.getAsString());
		case "mediatype":
			return f.get("type").getAsInt() == 0 && f.get("mimetype").getAsString().startsWith(v.getAsString() + "/");
		case "type":
			return f.get("type").getAsInt() == v.getAsInt();
		default:
			long x = f.get(field.equals("ctime") ? "mtime" : field).getAsLong(), y = v.getAsLong();
			return op.equals("eq") ? x == y : op.equals("gt") ? x > y : op.equals("lt") ? x < y
					: op.equals("ge") ? x >= y : x <= y;
		}
	}

	private Store.Node child(Store.Node parent, String name) {
		if (parent == null)
			return null;
		for (Store.Node n : s.children(parent.owner, parent.id == null ? "0" : parent.id))
			if (n.name.equals(name))
				return n;
		return null;
	}

	private Store.Node add(Store.Node parent, String name, int type) throws Fail {
		if (name.isEmpty() || name.contains("/"))
			throw new Fail(400, "Bad name");
		if (parent.type == 0 || Media.isVirtual(parent.type) || parent.id != null && parent.id.startsWith("v"))
			throw new Fail(805, "Not a folder");
		Store.Node n = new Store.Node();
		n.id = s.nextId();
		n.owner = parent.owner;
		n.parent = parent.id == null ? "0" : parent.id;
		n.name = name;
		n.type = type;
		s.nodes.put(n.id, n);
		return n;
	}

	private void copy(Store.Node src, Store.Node dst, long[] count) throws Fail {
		Store.Node n = add(dst, src.name, src.type);
		n.mimetype = src.mimetype;
		n.mtime = src.mtime;
		n.origtime = src.origtime;
		n.link = src.link;
		n.size = src.size;
		n.props.putAll(src.props);
		count[0]++;
		count[1] += src.size;
		try {
			if (s.blob(src).exists())
				Files.copy(s.blob(src).toPath(), s.blob(n).toPath());
		} catch (Exception e) {
			throw new Fail(500, "Copy failed: " + e);
		}
		for (Store.Node c : s.children(src.owner, src.id == null ? "0" : src.id))
			if (c != n)
				copy(c, n, count);
	}

	private Store.Album album(boolean own) throws Fail {
		Store.Album a = s.albums.get(req("albumid"));
		Store.User me = me();
		if (a == null)
			throw new Fail(803, "No such album");
		if (!a.owner.equals(me.id) && (own || !a.shares.containsKey(me.email.toLowerCase())))
			throw new Fail(805, "No permission");
		return a;
	}

	private JsonObject album(Store.Album a) throws Fail {
		JsonObject j = new JsonObject();
		Integer perm = a.shares.get(me().email.toLowerCase());
		j.addProperty("albumid", a.id);
		j.addProperty("albumtype", a.albumtype);
		j.addProperty("name", a.name);
		j.addProperty("ownerid", a.owner);
		j.addProperty("perms", a.owner.equals(me().id) ? 1 : perm == null ? 0 : perm);
		j.addProperty("secure", a.secure);
		j.addProperty("shareid", a.id);
		j.addProperty("nsharees", a.shares.size());
		Store.Node root = a.root == null ? null : s.nodes.get(a.root);
		if (root != null)
			j.add("root", file(root));
		return j;
	}

	private JsonObject device(Store.User o) {
		JsonObject d = new JsonObject();
		d.addProperty("deviceid", o.deviceId);
		d.addProperty("name", "Cloud");
		d.addProperty("type", "xce:cloud");
		d.addProperty("version", "Cloud - 4.0");
		d.addProperty("flags", 0);
		d.addProperty("ownerid", o.id);
		d.addProperty("authorized", 1);
		d.add("services", array(service(o)));
		return d;
	}

	private JsonObject service(Store.User o) {
		JsonObject v = new JsonObject();
		v.addProperty("serviceid", o.serviceId);
		v.addProperty("deviceid", o.deviceId);
		v.addProperty("type", "xce:plugfs");
		v.addProperty("name", "My Cloud");
		v.addProperty("version", "1.0");
		v.addProperty("online", 1);
		v.addProperty("onlan", 0);
		v.addProperty("msgpending", 0);
		v.addProperty("space", Math.max(0, s.quota(o) - s.used(o)) + "/" + s.quota(o));
		v.addProperty("flags", 0);
		return v;
	}

	/** A file as the client reads it; a link shows its target's content. */
	JsonObject file(Store.Node n) {
		Store.Node c = s.content(n);
		Store.User o = s.users.get(n.owner);
		JsonObject f = new JsonObject();
		String id = n.id == null ? "0" : n.id;
		f.addProperty("fileid", id);
		f.addProperty("deviceid", o.deviceId);
		f.addProperty("serviceid", o.serviceId);
		f.addProperty("parentid", n.parent);
		f.addProperty("name", n.name);
		f.addProperty("filename", n.name);
		f.addProperty("type", n.type);
		f.addProperty("mimetype", c.mimetype);
		f.addProperty("size", c.size);
		f.addProperty("mtime", n.mtime);
		f.addProperty("origtime", n.origtime);
		boolean image = c.mimetype.startsWith("image/") && c.size > 0;
		f.addProperty("thumbnail", image ? "tn/" + id + "/" + c.size : "");
		f.addProperty("preview", image ? "pv/" + id + "/" + c.size : "");
		f.addProperty("stream", c.mimetype.equals("video/mp4") && c.size > 0 ? id : "");
		JsonObject props = new JsonObject();
		c.props.forEach(props::addProperty);
		n.props.forEach(props::addProperty);
		f.add("properties", props);
		return f;
	}

	private static JsonArray array(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}
}
