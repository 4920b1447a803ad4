/*
 * Displays an AlbumsList entity through the generic entity list binder, keeping the base
 * fragment's default tab behaviour and lifecycle handling.
 */
package com.torvoza.android.files.ui;

import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.files.functionality.AlbumsList;
import com.torvoza.android.list.ListBinderEntity;

public class UserFoldersFragment extends EntityFragment<AlbumsList> {

	@Override
	protected AlbumsList createEntity() {
		return new AlbumsList();
	}

	@Override
	protected Binder<AlbumsList> createBinder() {
		return new ListBinderEntity<>();
	}
}
