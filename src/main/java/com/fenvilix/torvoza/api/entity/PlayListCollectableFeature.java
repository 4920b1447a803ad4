package com.fenvilix.torvoza.api.entity;

/**
 * Marker feature with no methods. Support is shown only by getFeature returning an instance.
 */
public interface PlayListCollectableFeature extends Feature {

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			// Only the exact class matches; subinterfaces do not.
			return clazz.equals(PlayListCollectableFeature.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		public static PlayListCollectableFeature getFeature(Entity entity) {
			// A null entity gives null. An unsupported one gives whatever the entity returns for
			// this key, normally null.
			return entity == null ? null : (PlayListCollectableFeature) entity
					.getFeature(PlayListCollectableFeature.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static PlayListCollectableFeature validateSupport(Entity entity) {
			PlayListCollectableFeature feature = getFeature(entity);
			if (feature == null) {
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ PlayListCollectableFeature.class.getName());
			}
			return feature;
		}
	}
}
