package com.fenvilix.torvoza.api.entity;

public interface DeleteFeature extends Feature {

	/**
	 * Declared to throw any Exception, so callers must catch Exception in general, not specific
	 * types.
	 */
	public void delete() throws Exception;

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			return clazz.equals(DeleteFeature.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		public static DeleteFeature getFeature(Entity entity) {
			return entity == null ? null : (DeleteFeature) entity.getFeature(DeleteFeature.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static DeleteFeature validateSupport(Entity entity) {
			DeleteFeature feature = getFeature(entity);
			if (feature == null) {
				// Also reached for a null entity, since getFeature maps null to null.
				throw new RuntimeException("Trying to use entity that does not support "
						+ DeleteFeature.class.getName());
			}
			return feature;
		}

		/**
		 * Forwards delete to the inner feature. Override to run code around the call.
		 */
		public static class Decorator<F extends DeleteFeature> extends info.fastpace.utils.Decorator<F> implements
				DeleteFeature {

			public Decorator(F inner) {
				super(inner);
			}

			@Override
			public void delete() throws Exception {
				getInner().delete();
			}

		}
	}
}
