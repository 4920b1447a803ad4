package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;

public interface RenameFeature<T extends Entity> extends Feature {

	/**
	 * Returns an entity typed like the one being renamed.
	 */
	public T rename(final String newName) throws TorvozaException, IOException;

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			// Only the exact RenameFeature class matches.
			return clazz.equals(RenameFeature.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		@SuppressWarnings("unchecked")
		public static <T extends Entity> RenameFeature<T> getFeature(T entity) {
			// The cast trusts the entity to return a feature whose T matches its own type.
			// Generics are erased, so this is not checked at runtime.
			return entity == null ? null : (RenameFeature<T>) entity.getFeature(RenameFeature.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static <T extends Entity> RenameFeature<T> validateSupport(T entity) {
			RenameFeature<T> feature = getFeature(entity);
			if (feature == null) {
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ RenameFeature.class.getName());
			}
			return feature;
		}
	}

}
