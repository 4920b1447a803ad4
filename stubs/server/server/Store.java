// Replacement of the cloud service for runs and tests here (not the real service): the state of
// users, their cloud drive, albums, links and print jobs, kept in a data folder.
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the server knows, saved as one serialized object in the data folder after each
 * change; file contents live beside it under blobs/.
 */
class Store implements Serializable {
	private static final long serialVersionUID = 1L;
	static final long QUOTA = 5L << 30;
	/** How many people one shared folder can be shared with. */
	static final int SHARE_LIMIT = 5;

	static class User implements Serializable {
		String id, email, password, screenname, deviceId, serviceId;
		List<String> devtokens = new ArrayList<>();
		/** An account whose cloud device is not set up yet: it lists no device. */
		boolean noDevice;
	}

	static class Node implements Serializable {
		String id, owner, parent, name, mimetype = "", origin, link, publicKey;
		int type;
		long size, mtime, origtime;
		Map<String, String> props = new HashMap<>();
	}

	static class Album implements Serializable {
		String id, owner, name, root;
		int albumtype, secure;
		Map<String, Integer> shares = new LinkedHashMap<>();
	}

	long seq = 100;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> tokens = new HashMap<>();
	final Map<String, Node> nodes = new LinkedHashMap<>();
	final Map<String, Album> albums = new LinkedHashMap<>();
	final Map<String, String> goUrls = new HashMap<>();
	final List<Map<String, String>> jobs = new ArrayList<>();
	/** Active plans (name -> term date) by user id; a user with none has the free plan. */
	Map<String, Map<String, Long>> plans;
	/** Storage sizes other than QUOTA, by user id. */
	Map<String, Long> quotas;
	transient File dir;
	private static final SecureRandom RANDOM = new SecureRandom();

	static Store open(File dir) throws Exception {
		File state = new File(dir, "state.bin");
		Store s = new Store();
		if (state.exists())
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(state))) {
				s = (Store) in.readObject();
			}
		s.dir = dir;
		new File(dir, "blobs").mkdirs();
		return s;
	}

	void save() throws Exception {
		File tmp = new File(dir, "state.tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(this);
		}
		tmp.renameTo(new File(dir, "state.bin"));
	}

	String nextId() {
		return String.valueOf(++seq);
	}

	static String key() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 24; i++)
			b.append("abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(57)));
		return b.toString();
	}

	File blob(Node n) {
		return new File(new File(dir, "blobs"), n.id);
	}

	User createUser(String email, String password, String screenname) {
		User u = new User();
		u.id = nextId();
		u.email = email;
		u.password = password;
		u.screenname = screenname != null && !screenname.isEmpty() ? screenname : email;
		u.deviceId = "dev" + u.id;
		u.serviceId = "svc" + u.id;
		users.put(u.id, u);
		return u;
	}

	User byEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	Map<String, Long> plans(User u) {
		if (plans == null)
			plans = new HashMap<>();
		return plans.computeIfAbsent(u.id, k -> new LinkedHashMap<>(Map.of("POGOPLAN-MCLOUDFREE", 0L)));
	}

	long quota(User u) {
		return quotas == null ? QUOTA : quotas.getOrDefault(u.id, QUOTA);
	}

	User byService(String serviceId) {
		for (User u : users.values())
			if (u.serviceId.equals(serviceId))
				return u;
		return null;
	}

	String newToken(User u) {
		String t = key();
		tokens.put(t, u.id);
		return t;
	}

	List<Node> children(String owner, String parent) {
		List<Node> result = new ArrayList<>();
		for (Node n : nodes.values())
			if (n.owner.equals(owner) && n.parent.equals(parent))
				result.add(n);
		return result;
	}

	/** The node itself and everything below it. */
	List<Node> subtree(String owner, String id) {
		List<Node> result = new ArrayList<>();
		for (Node n : nodes.values())
			if (n.owner.equals(owner) && (id.equals("0") || isUnder(n, id)))
				result.add(n);
		return result;
	}

	boolean isUnder(Node n, String ancestor) {
		for (Node p = n; p != null; p = nodes.get(p.parent))
			if (p.id.equals(ancestor))
				return true;
		return false;
	}

	/** A link stands for its target: its bytes, size and type are the target's. */
	Node content(Node n) {
		Node t = n.link != null ? nodes.get(n.link) : null;
		return t != null ? t : n;
	}

	long used(User u) {
		long used = 0;
		for (Node n : nodes.values())
			if (n.owner.equals(u.id) && n.link == null)
				used += n.size;
		return used;
	}

	void delete(Node n) {
		for (Node c : children(n.owner, n.id))
			delete(c);
		nodes.remove(n.id);
		nodes.values().removeIf(x -> n.id.equals(x.link));
		blob(n).delete();
		albums.values().removeIf(a -> n.id.equals(a.root));
	}
}
