/*
 * Declares the feature an entity exposes when it can supply a file URL for printing. Static
 * helpers look it up on an entity or require it, and a decorator forwards the URL to a wrapped
 * instance.
 */
package com.fenvilix.torvoza.api.printing;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;

/**
 * Entity feature providing the file URL used for printing.
 */
public interface PrintFeature extends Feature {
	public String getFiledurl();

	public static class Util {
		private Util() {
			// NOP
		}

		/**
		 * True only for the PrintFeature interface itself, not for subtypes, since Class.equals
		 * compares identity.
		 */
		public static boolean equals(final Class<? extends Feature> clazz) {
			return clazz.equals(PrintFeature.class);
		}

		public static PrintFeature getFeature(final Entity entity) {
			return entity == null ? null : (PrintFeature) entity.getFeature(PrintFeature.class);
		}

		/**
		 * Throws a RuntimeException instead of returning null, both when the entity is null and
		 * when it lacks the feature. PrinterHandler.print relies on this before reading the URL.
		 */
		public static PrintFeature validateSupport(final Entity entity) {
			final PrintFeature feature = getFeature(entity);
			if (feature == null) {
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ PrintFeature.class.getName());
			}
			return feature;
		}

		public static class Decorator<F extends PrintFeature> extends info.fastpace.utils.Decorator<F> implements
				PrintFeature {
			public Decorator(final F inner) {
				super(inner);
			}

			@Override
			public String getFiledurl() {
				return getInner().getFiledurl();
			}
		}
	}
}
