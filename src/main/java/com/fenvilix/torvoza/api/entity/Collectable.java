package com.fenvilix.torvoza.api.entity;

/**
 * Marker feature without methods. Support is signalled only through Entity.getFeature.
 */
public interface Collectable extends Feature {

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			// Only an exact class match counts; subinterfaces do not.
			return clazz.equals(Collectable.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		public static Collectable getFeature(Entity entity) {
			// A null entity yields null rather than an exception.
			return entity == null ? null : (Collectable) entity.getFeature(Collectable.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static Collectable validateSupport(Entity entity) {
			Collectable feature = getFeature(entity);
			if (feature == null) {
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ Collectable.class.getName());
			}
			return feature;
		}
	}
}
