/*
 * Shows the shared files entity from FilesEntity.GET() in a list whose multi-choice listener is
 * null and whose upload options are those of the base binder. When the fragment becomes visible
 * again it rebinds the list before the base hidden-change handling runs.
 */
package com.torvoza.android.files.ui;

import android.util.Pair;
import android.widget.AbsListView;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.files.functionality.FilesEntity;
import com.torvoza.android.list.ListBinderEntity;

import java.util.List;

public class FilesFragment extends EntityFragment<FilesEntity> {

	@Override
	protected FilesEntity createEntity() {
		return FilesEntity.GET();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// The null check covers a hidden-state change that arrives before the binder exists.
		if(!hidden && getBinder() != null) {
			getBinder().rebind();
		}
		super.onHiddenChanged(hidden);
	};

	@Override
	protected Binder<FilesEntity> createBinder() {
		return new ListBinderEntity<FilesEntity,Entity>() {

			@Override
			protected List<? extends Pair<FileOption, ? extends Runnable>> getUploadOptions() {
				return super.getUploadOptions();
			}
			
			@Override
			protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
				return null;
			}

		};
	}
}
