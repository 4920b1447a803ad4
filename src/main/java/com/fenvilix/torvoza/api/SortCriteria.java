package com.fenvilix.torvoza.api;

import java.io.Serializable;

/**
 * The order of a listing. toString() gives the wire form {"f":field,"dir":"asc"|"desc"}.
 */
public class SortCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String text;

	private SortCriteria(String field, String direction) {
		this.text = "{\"f\":\"" + field + "\",\"dir\":\"" + direction + "\"}";
	}

	@Override
	public String toString() {
		return text;
	}

	public static class Ascending {
		public static final SortCriteria NAME = new SortCriteria("name", "asc");
		public static final SortCriteria MTIME = new SortCriteria("mtime", "asc");
		public static final SortCriteria ORIG_TIME = new SortCriteria("origtime", "asc");
		public static final SortCriteria SIZE = new SortCriteria("size", "asc");
	}

	public static class Descending {
		public static final SortCriteria NAME = new SortCriteria("name", "desc");
		public static final SortCriteria MTIME = new SortCriteria("mtime", "desc");
		public static final SortCriteria ORIG_TIME = new SortCriteria("origtime", "desc");
		public static final SortCriteria SIZE = new SortCriteria("size", "desc");
	}
}
