/*
 * Shows the shared favorites entity from Favorites.GET() in a list fragment. Its binder saves the
 * session to the database after each refresh, rebinds whenever the binder resumes, and fills the
 * empty-state view with a favorites-specific image and text when the list has no content.
 */
package com.torvoza.android.files.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.files.functionality.Favorites;
import com.torvoza.android.list.ListBinderEntity;

public class FavoritesFragment extends EntityFragment<Favorites> {

	@Override
	protected Favorites createEntity() {
		return Favorites.GET();
	}

	@Override
	protected Binder<Favorites> createBinder() {
		return new ListBinderEntity<Favorites, Entity>() {
			@Override
			protected void postRefresh() {
				// Persists the current session each time a refresh finishes, ahead of the base
				// post-refresh handling.
				DbHelper.saveSession(SessionProvider.getSession());
				super.postRefresh();
			};

			@Override
			public void onResume() {
				super.onResume();
				// Rebinding on every resume redraws the list from current data, so favorites
				// changed while the screen was paused show up.
				rebind();
			}

			@Override
			protected void showEmptyContentMessage() {
				getMainView().findViewById(R.id.empty_root).setVisibility(View.VISIBLE);
				ImageView emptyImage = (ImageView) getMainView().findViewById(R.id.empty_root_image);
				emptyImage.setImageResource(com.torvoza.android.R.drawable.empty_files);
				TextView emptyText = (TextView) getMainView().findViewById(R.id.empty_root_text);
				emptyText.setText(R.string.empty_favorites);
				emptyText.setTextSize(20);
			}

			@Override
			protected void hideEmptyContentMessage() {
				// Hiding uses GONE so the empty-state block takes no layout space while the list
				// has content.
				getMainView().findViewById(R.id.empty_root).setVisibility(View.GONE);
			}

		};
	}

}
