/*
 * Resolves the folder where uploads go and, if needed, sets one up, storing its id through
 * DbHelper. A stored id comes first; failing that, the import service from PrivatePreferences
 * becomes the target. initDefaultDestination creates a "Mobile uploads" folder in the first
 * writable album only when neither exists.
 */
package com.torvoza.android.util;

import com.fenvilix.torvoza.api.entity.CreateFolderFeature;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.db.DbHelper.ImportFolderId;
import com.torvoza.android.files.ui.ChooserDialogCreator;
import com.torvoza.android.pref.ui.PrivatePreferences;

import java.util.Iterator;

public class ServiceUtil
	extends com.fenvilix.torvoza.api.fs.ServiceUtil
{


	/**
	 * Returns null only when nothing is stored and no import service is configured; a newly built
	 * id is saved, so later calls read it from the database.
	 */
	public static ImportFolderId getDefaultUploadFolderId() {
		ImportFolderId importFolderId = DbHelper.loadImportFolderId();
		if (null == importFolderId) {
			FileService importService =
					PrivatePreferences.get().getImportService();
			if (null != importService) {
				importFolderId = new ImportFolderId(importService);
				DbHelper.saveImportFolderId(importFolderId);
			}
		}
		return importFolderId;
	}
	
	
	public static Entity getDefaultUploadFolder() {
		Entity entity = null;
		final ImportFolderId importFolderId = ServiceUtil.getDefaultUploadFolderId();
		if (null != importFolderId) {
			// Failures while building the entity are logged at debug level and yield null instead
			// of propagating.
			try {
				entity = importFolderId.buildEntity();
			} catch (Exception e) {
				Log.d("Error building entity", e);
			}
		}
		return entity;
	}


	public static void initDefaultDestination() {

		final ImportFolderId importFolderId = getDefaultUploadFolderId();

		if (null == importFolderId) {
			final ChooserDialogCreator.AlbumsListWritablesOnly albumsListWritablesObly =
				new ChooserDialogCreator.AlbumsListWritablesOnly();
			final FileAggregator<Entity> fileAggregator =
					FileAggregator.Util.getFeature(albumsListWritablesObly);

			final Iterator<Entity> iterator = fileAggregator.createFileIterator();

			// Only the first entry the iterator yields is used; with no writable albums, or no
			// CreateFolderFeature on that entry, nothing is saved.
			if (iterator.hasNext()) {
				final Entity entity = iterator.next();
				final CreateFolderFeature createFolderFeature =
						CreateFolderFeature.Util.getFeature(entity);
				if (null != createFolderFeature) {
					AbstractFile mobileUploadsFolder =
							createFolderFeature.isExists("Mobile uploads");

					// An existing folder with the same name is reused instead of creating a
					// duplicate.
					if (null == mobileUploadsFolder) {
						try {
							mobileUploadsFolder = createFolderFeature.createFolder("Mobile uploads",
									DeviceUtils.getPhoneId());
						} catch (Exception e) {
							Log.d("Error creating mobile uploads folder in a team folder", e);
							return;
						}
					}

					final ImportFolderId importFolderId1 =
							new ImportFolderId(mobileUploadsFolder);

					DbHelper.saveImportFolderId(importFolderId1);
				}
			}
		}
	}
}
