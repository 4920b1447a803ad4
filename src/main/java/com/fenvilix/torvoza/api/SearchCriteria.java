package com.fenvilix.torvoza.api;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;

/**
 * A condition on files for searchFiles. toString() gives the wire form: compact JSON, a
 * condition {"f":field,"op":operator,"v":value} or a combination {"and":[..]} / {"or":[..]}.
 */
public class SearchCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String text;

	SearchCriteria(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	static String condition(String field, String operator, JsonPrimitive value) {
		JsonObject json = new JsonObject();
		json.addProperty("f", field);
		json.addProperty("op", operator);
		json.add("v", value);
		return json.toString();
	}

	private static SearchCriteria create(String field, String operator, JsonPrimitive value) {
		return new SearchCriteria(condition(field, operator, value));
	}

	public enum OPERATOR {
		AND("and"), OR("or");

		private final String key;

		private OPERATOR(String key) {
			this.key = key;
		}

		public SearchCriteria create(SearchCriteria... criteria) {
			StringBuilder text = new StringBuilder("{\"").append(key).append("\":[");
			for (int i = 0; i < criteria.length; i++) {
				text.append(i == 0 ? "" : ",").append(criteria[i].text);
			}
			return new SearchCriteria(text.append("]}").toString());
		}
	}

	public static class FILETYPE {
		public static SearchCriteria equalTo(AbstractFile.TYPE type) {
			return create("type", "eq", new JsonPrimitive(type.getValue()));
		}
	}

	public static class NAME {
		/**
		 * Matches names holding the text, ignoring case.
		 */
		public static SearchCriteria fileNameContains(String text) {
			return create("name", "contains", new JsonPrimitive(text));
		}
	}

	/**
	 * Matches by the major type of the mimetype.
	 */
	public static class MEDIATYPE {
		public static final SearchCriteria AUDIO = create("mediatype", "eq", new JsonPrimitive("audio"));
		public static final SearchCriteria IMAGE = create("mediatype", "eq", new JsonPrimitive("image"));
		public static final SearchCriteria VIDEO = create("mediatype", "eq", new JsonPrimitive("video"));
	}

	/**
	 * The creation time as the client reads it, which is the file's "mtime".
	 */
	public static class CTIME {
		public static SearchCriteria greaterOrEqualTo(long time) {
			return create("ctime", "ge", new JsonPrimitive(time));
		}
	}

	public static class ORIG_TIME {
		public static SearchCriteria greaterThan(long time) {
			return create("origtime", "gt", new JsonPrimitive(time));
		}

		public static SearchCriteria lessThan(long time) {
			return create("origtime", "lt", new JsonPrimitive(time));
		}
	}
}
