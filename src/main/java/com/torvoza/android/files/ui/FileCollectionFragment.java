/*
 * Shows a fresh FileCollectionEntity in a list binder whose customTitle hook is overridden with an
 * empty body, so this fragment's list sets no custom title.
 */
package com.torvoza.android.files.ui;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.files.functionality.FileCollectionEntity;
import com.torvoza.android.list.ListBinderEntity;

public class FileCollectionFragment extends EntityFragment<FileCollectionEntity> {

	@Override
	protected FileCollectionEntity createEntity() {
		return new FileCollectionEntity();
	}

	@Override
	protected Binder<FileCollectionEntity> createBinder() {
		return new ListBinderEntity<FileCollectionEntity,Entity>() {
			@Override
			protected void customTitle() {
				//Suppress the title.
			}
		};
	}
}
