package com.torvoza.android.upload.functionality;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;

import java.io.ObjectStreamException;

/**
 * The destination of automatic backups. It is its own id and always builds the current default
 * upload folder, so queued backups follow that folder when the user changes it.
 */
public final class BackupDestinationEntity implements Entity, Entity.Id {

	private static final long serialVersionUID = 3344093170766829214L;

	private static final BackupDestinationEntity INSTANCE = new BackupDestinationEntity();

	public static BackupDestinationEntity GET() {
		return INSTANCE;
	}

	private BackupDestinationEntity() {
	}

	/**
	 * Keeps the singleton when queued uploads are read back.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	/**
	 * Null when no default upload folder can be built.
	 */
	@Override
	public Entity buildEntity() {
		return UploadService.get().getBackupDestination();
	}

	@Override
	public Id getEntityId() {
		return this;
	}

	@Override
	public Feature getFeature(Class<? extends Feature> clazz) {
		Entity destination = buildEntity();
		return destination == null ? null : destination.getFeature(clazz);
	}

	@Override
	public String getName() {
		Entity destination = buildEntity();
		return destination == null ? null : destination.getName();
	}
}
