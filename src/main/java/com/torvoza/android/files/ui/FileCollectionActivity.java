/*
 * Activity that shows a new FileCollectionEntity through a plain ListBinderEntity. Its nested
 * Intent targets this activity and passes null for the two other base-intent arguments, while the
 * private constructor wraps an existing Android intent.
 */
package com.torvoza.android.files.ui;

import android.content.Context;

import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.files.functionality.FileCollectionEntity;
import com.torvoza.android.list.ListBinderEntity;

public class FileCollectionActivity extends EntityActivity<FileCollectionEntity> {

	@Override
	protected FileCollectionEntity createEntity() {
		return new FileCollectionEntity();
	}

	@Override
	protected Binder<FileCollectionEntity> createBinder() {
		return new ListBinderEntity<>();
	}

	public static class Intent extends EntityActivity.Intent<FileCollectionEntity> {

		public Intent(Context packageContext) {
			super(packageContext, null, null, FileCollectionActivity.class);
		}

		private Intent(android.content.Intent intent) {
			super(intent);
		}
	}
}
