package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.fs.ServiceUtil;
import com.fenvilix.torvoza.api.upload.UploadFeature;

import java.io.File;

/**
 * This class can be used by applications to temporary create an entity for a
 * file. It can be used with intent to enable upload and delete
 */
public class LocalFileEntity implements Entity {

	private static final long serialVersionUID = -4898300222547402210L;
	private final File file;

	public LocalFileEntity(File file) {
		this.file = file;
	}

	@Override
	public Id getEntityId() {
		// No Id, so this entity cannot be rebuilt from one or looked up by one.
		return null;
	}

	@Override
	public Feature getFeature(Class<? extends Feature> clazz) {
		if (UploadFeature.Util.equals(clazz)) {
			// Upload comes from the cloud service of the current session, not from the file. It
			// depends on SessionProvider holding a session.
			return UploadFeature.Util.getFeature(ServiceUtil.getCloudService(SessionProvider.getSession()));
		} else if (DeleteFeature.Util.equals(clazz)) {
			// A new delete feature is made on each call. It deletes the wrapped file.
			return new DeleteFeature() {
				@Override
				public void delete() throws Exception {
					if (!file.delete()) {
						throw new java.io.IOException("Could not delete " + file);
					}
				}
			};
		} else {
			// Every other feature is unsupported.
			return null;
		}
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String toString() {
		return "LocalFileEntity: " + file.toString();
	}
}
