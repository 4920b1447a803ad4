package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;

import java.io.IOException;

public interface CreateFolderFeature extends Feature {
	public AbstractFile createFolder(final String path, final String name) throws TorvozaException, IOException;

	public AbstractFile isExists(final String name);

	public AbstractFile is_Folder_Exists(final String name);

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			// Only the exact CreateFolderFeature class matches, not subinterfaces.
			return clazz.equals(CreateFolderFeature.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		public static CreateFolderFeature getFeature(Entity entity) {
			// The cast relies on the entity returning this type for this class key. Any other
			// object causes a ClassCastException.
			return entity == null ? null : (CreateFolderFeature) entity.getFeature(CreateFolderFeature.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static CreateFolderFeature validateSupport(Entity entity) {
			CreateFolderFeature feature = getFeature(entity);
			if (feature == null) {
				// Unchecked, so callers need no throws clause. A null entity also ends here,
				// because getFeature returns null for it.
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ CreateFolderFeature.class.getName());
			}
			return feature;
		}

		/**
		 * Forwards every call to the inner feature unchanged. Subclasses override single methods
		 * to change behaviour and keep the rest delegated.
		 */
		public static class Decorator<F extends CreateFolderFeature> extends info.fastpace.utils.Decorator<F>
				implements CreateFolderFeature {

			public Decorator(final F inner) {
				super(inner);
			}

			@Override
			public AbstractFile createFolder(final String path, final String name) throws TorvozaException,
					IOException {
				return getInner().createFolder(path, name);
			}

			@Override
			public AbstractFile isExists(final String name) {
				return getInner().isExists(name);
			}

			@Override
			public AbstractFile is_Folder_Exists(final String name) {
				return getInner().is_Folder_Exists(name);
			}

		}
	}
}
