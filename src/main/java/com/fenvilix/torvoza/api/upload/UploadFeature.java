package com.fenvilix.torvoza.api.upload;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;

import java.io.File;
import java.io.IOException;

/**
 * Feature of entities that accept uploaded files.
 */
public interface UploadFeature extends Feature {
	/**
	 * Create a new files that you provide.
	 * @param initialContent	content (may be an empty file)
	 * @param name				name of the file
	 * @param maxSize			A max size limit for the file
	 * @return The created file
	 * @throws IOException
	 * @throws TorvozaException
	 */
	public AbstractFile createFile(final File initialContent, String name, long maxSize) throws IOException, TorvozaException;

	/**
	 * @return Free space in this entity
	 */
	public long getFreeSpace();
	/**
	 * Is such a file already exists?
	 * @param name	The filename
	 * @return true if such a file exists
	 */
	boolean isExists(String name);

	/**
	 * Is the file should be rebind from the container after a file was uploaded.
	 * If false the uploaded file {@link AbstractFile} object will contain invalid data and its features will not function.
	 * @return true if the file should be rebind from the container after a file was uploaded false otherwise.
	 */
	boolean isRebindAfterUpload();
	
	public static class Util {
		
		private Util(){};
		
		public static boolean equals(Class<? extends Feature> clazz){
			return clazz.equals(UploadFeature.class);
		}
		
		public static UploadFeature getFeature(Entity entity){
			return entity == null ? null : (UploadFeature)entity.getFeature(UploadFeature.class);
		}
		
		/**
		 * Validate if entity is supporting this feature, and return if such feature, otherwise a {@link RuntimeException} is thrown.
		 * @param entity
		 * @return the entity's upload feature
		 */
		public static UploadFeature validateSupport(Entity entity){
			UploadFeature feature = getFeature(entity);	
			if (feature == null)
				throw new RuntimeException("Using Files intent with an entity that does not support "+UploadFeature.class.getName());
			
			return feature;
		}
		
	
		
		/**
		 * Simple implementation for decorators of {@link UploadFeature}
		 *
		 * @param <F> The entity to decorate. Should be a class that implements this feature.
		 */
		public static class Decorator<F extends UploadFeature> extends info.fastpace.utils.Decorator<F> implements UploadFeature {
	
			public Decorator(F inner){
				super(inner);
			}
			
			@Override
			public AbstractFile createFile(File initialContent, String name,long maxSize) throws IOException,	TorvozaException {
				return ((UploadFeature) getInner()).createFile(initialContent, name, maxSize);
			}
	
			@Override
			public long getFreeSpace() {
				return ((UploadFeature) getInner()).getFreeSpace();
			}
	
			@Override
			public boolean isExists(String name) {
				return ((UploadFeature) getInner()).isExists(name);
			}

			@Override
			public boolean isRebindAfterUpload() {
				return ((UploadFeature) getInner()).isRebindAfterUpload();
			}
			
		}
	
	}
}
