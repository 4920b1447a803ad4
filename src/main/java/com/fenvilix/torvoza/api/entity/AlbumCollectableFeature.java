package com.fenvilix.torvoza.api.entity;

/**
 * Marker feature with no methods. An entity shows support by returning an instance from
 * getFeature.
 */
public interface AlbumCollectableFeature extends Feature {

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			// Only an exact class match counts, so a subinterface class does not match this
			// feature.
			return clazz.equals(AlbumCollectableFeature.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		public static AlbumCollectableFeature getFeature(Entity entity) {
			// A null entity gives null here instead of an exception.
			return entity == null ? null : (AlbumCollectableFeature) entity.getFeature(AlbumCollectableFeature.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static AlbumCollectableFeature validateSupport(Entity entity) {
			AlbumCollectableFeature feature = getFeature(entity);
			if (feature == null) {
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ AlbumCollectableFeature.class.getName());
			}
			return feature;
		}
	}
}
