/*
 * Marks an entity that lets the current user leave a share, and names the album to leave through
 * getAlbumToRemove. Util finds the feature on an entity by looking up its class, and
 * validateSupport turns a missing feature into a RuntimeException. Decorator forwards the single
 * method to the wrapped inner feature.
 */
package com.fenvilix.torvoza.api.sharing;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;

public interface RemoveMeFromShareFeature extends Feature {

	public static class Util {

		private Util() {
		}

		/**
		 * Exact class match only, so a subinterface of this feature gives false.
		 */
		public static boolean equals(Class<? extends Feature> featureClass) {
			return featureClass.equals(RemoveMeFromShareFeature.class);
		}

		public static RemoveMeFromShareFeature getFeature(Entity entity) {
			// A null entity yields null rather than throwing, so validateSupport reports it as
			// unsupported.
			if (entity == null)
				return null;
			return (RemoveMeFromShareFeature) entity.getFeature(RemoveMeFromShareFeature.class);
		}

		public static RemoveMeFromShareFeature validateSupport(Entity entity) {
			RemoveMeFromShareFeature renameFeature = getFeature(entity);
			if (renameFeature == null) {
				throw new RuntimeException("Trying to use entity that does not support " + RemoveMeFromShareFeature.class.getName());
			}
			return renameFeature;
		}

		public static class Decorator<F extends RemoveMeFromShareFeature> extends info.fastpace.utils.Decorator<F> implements RemoveMeFromShareFeature {

			public Decorator(F feature) {
				super(feature);
			}

			@Override
			public Album getAlbumToRemove() {
				return getInner().getAlbumToRemove();
			}

		}

	}

	Album getAlbumToRemove();

}
