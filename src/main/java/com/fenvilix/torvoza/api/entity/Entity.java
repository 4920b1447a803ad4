package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface Entity extends Serializable {

	/**
	 * Get Id for the entity or null if not applicable
	 */
	public Id getEntityId();

	/**
	 * Get a feature that the entity supports or null if the entity does not
	 * support the feature
	 * 
	 * @param clazz
	 */
	public Feature getFeature(Class<? extends Feature> clazz);

	/**
	 * Get the name of the entity
	 */
	public String getName();

	/**
	 * Serializable handle from which the entity can be built again, for example after the entity
	 * itself was not kept.
	 */
	public static interface Id extends Serializable {
		/**
		 * Build Entity using Id. TorvozaException or IOException is thrown
		 * if the Entity cannot be built.
		 */
		public Entity buildEntity() throws IOException, TorvozaException;

	}

	public static class Util {

		private Util() {
		}

		/**
		 * Sorts entities by name, ignoring case
		 */
		public static void sortByName(List<? extends Entity> list) {
			// Sorts in place, so the list must be modifiable. Every entity needs a non-null name,
			// or compare throws NullPointerException.
			Collections.sort(list, new EntityNameComparator());
		}

		public static class EntityNameComparator<E extends Entity> implements Comparator<E> {

			@Override
			public int compare(Entity first, Entity second) {
				// Case-insensitive, so "abc" and "ABC" compare as equal and keep their relative
				// order, because the sort is stable.
				return first.getName().compareToIgnoreCase(second.getName());
			}
		}
	}
}
