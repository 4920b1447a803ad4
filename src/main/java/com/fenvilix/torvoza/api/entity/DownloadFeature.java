package com.fenvilix.torvoza.api.entity;

public interface DownloadFeature extends Feature {

	public String getDownloadName();

	/**
	 * Get the url for the download
	 */
	public String getUrl();

	public long getSize();

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			return clazz.equals(DownloadFeature.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		public static DownloadFeature getFeature(Entity entity) {
			// The cast trusts the entity to return a DownloadFeature for this key. Anything else
			// fails here with ClassCastException.
			return entity == null ? null : (DownloadFeature) entity.getFeature(DownloadFeature.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static DownloadFeature validateSupport(Entity entity) {
			DownloadFeature feature = getFeature(entity);
			if (feature == null) {
				// Unchecked exception; a null entity is reported the same way as an unsupported
				// one.
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ DownloadFeature.class.getName());
			}
			return feature;
		}

		/**
		 * Forwards name, size and url to the inner feature so that a subclass can replace any one
		 * of them.
		 */
		public static class Decorator<F extends DownloadFeature> extends info.fastpace.utils.Decorator<F> implements
				DownloadFeature {

			public Decorator(F inner) {
				super(inner);
			}

			@Override
			public String getDownloadName() {
				return getInner().getDownloadName();
			}

			@Override
			public long getSize() {
				return getInner().getSize();
			}

			@Override
			public String getUrl() {
				return getInner().getUrl();
			}

		}
	}
}
