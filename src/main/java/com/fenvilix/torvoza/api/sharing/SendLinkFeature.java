/*
 * Describes public-link control for an entity: whether a public link is enabled, generating one,
 * disabling it, and whether the entity is a physical container. Callers get it through
 * Util.getFeature, which asks the entity for this feature class and casts the result.
 * validateSupport throws a RuntimeException naming the entity when the entity is null or lacks the
 * feature. Decorator passes all four calls through to the wrapped feature unchanged.
 */
package com.fenvilix.torvoza.api.sharing;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;

public interface SendLinkFeature extends Feature {

	public static class Util {

		private Util() {
		}

		public static boolean equals(Class<? extends Feature> featureClass) {
			return featureClass.equals(SendLinkFeature.class);
		}

		/**
		 * A null entity gives null here instead of an exception, so callers that need the feature
		 * should go through validateSupport.
		 */
		public static SendLinkFeature getFeature(Entity entity) {
			if (entity == null)
				return null;
			return (SendLinkFeature) entity.getFeature(SendLinkFeature.class);
		}

		public static SendLinkFeature validateSupport(Entity entity) {
			SendLinkFeature feature = getFeature(entity);
			if (feature == null) {
				// The entity's toString is appended so the failure shows which object lacked the
				// feature.
				throw new RuntimeException("Trying to use entity that does not support " + SendLinkFeature.class.getName() + ". Entity: " + entity);
			}
			return feature;
		}

		public static class Decorator<F extends SendLinkFeature> extends info.fastpace.utils.Decorator<F> implements SendLinkFeature {

			public Decorator(F feature) {
				super(feature);
			}

			@Override
			public boolean isPublicLinkEnabled() {
				return getInner().isPublicLinkEnabled();
			}

			@Override
			public String generatePublicLink() throws IOException, TorvozaException {
				return getInner().generatePublicLink();
			}

			@Override
			public void disablePublicLink() throws IOException, TorvozaException {
				getInner().disablePublicLink();
			}

			@Override
			public boolean isPhysicalContainer() {
				return getInner().isPhysicalContainer();
			}

		}

	}

	boolean isPublicLinkEnabled();

	String generatePublicLink() throws IOException, TorvozaException;

	void disablePublicLink() throws IOException, TorvozaException;

	boolean isPhysicalContainer();

}
