package com.fenvilix.torvoza.api;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;

/**
 * A condition on the direct children that listFiles returns. toString() gives the wire form, a
 * condition written as in {@link SearchCriteria}.
 */
public class FilterCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String text;

	private FilterCriteria(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	public static class FILETYPE {
		public static FilterCriteria equalTo(AbstractFile.TYPE type) {
			return new FilterCriteria(SearchCriteria.condition("type", "eq", new JsonPrimitive(type.getValue())));
		}
	}

	public static class NAME {
		/**
		 * Matches the exact name.
		 */
		public static FilterCriteria equals(String name) {
			return new FilterCriteria(SearchCriteria.condition("name", "eq", new JsonPrimitive(name)));
		}
	}
}
