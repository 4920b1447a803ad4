package com.fenvilix.torvoza.api.entity;

import info.fastpace.utils.Observer;

public interface Refresh extends Feature {

	/**
	 * Cancels refresh (if allowed)
	 */
	public void cancel();

	/**
	 * Does the refresh block while providing data
	 */
	public boolean isRefreshBlocking();

	/**
	 * The callback type is left open with a wildcard. Implementations decide what is passed to it.
	 */
	public void refresh(Observer<?> callback);

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			return clazz.equals(Refresh.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		public static Refresh getFeature(Entity entity) {
			// The cast trusts the entity to return a Refresh for this key. Any other object fails
			// with ClassCastException.
			return entity == null ? null : (Refresh) entity.getFeature(Refresh.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static Refresh validateSupport(Entity entity) {
			Refresh feature = getFeature(entity);
			if (feature == null) {
				// Unchecked exception. A null entity is reported the same way as an unsupported
				// one.
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ Refresh.class.getName());
			}
			return feature;
		}

		/**
		 * Forwards cancel, blocking check and refresh to the inner feature. Subclasses override
		 * single calls.
		 */
		public static class Decorator<F extends Refresh> extends info.fastpace.utils.Decorator<F> implements Refresh {

			public Decorator(F inner) {
				super(inner);
			}

			@Override
			public void cancel() {
				getInner().cancel();
			}

			@Override
			public boolean isRefreshBlocking() {
				return getInner().isRefreshBlocking();
			}

			@Override
			public void refresh(Observer<?> callback) {
				getInner().refresh(callback);
			}
		}
	}
}
