/*
 * Hosts the music screen as tabs over a MusicEntity. The songs, artists, albums and genres tabs
 * are always present, and a playlists tab is added when collections are supported. The binder
 * supplies no content layout of its own. It forwards the search request to the selected tab by
 * finding that tab's fragment through the tab's tag and calling that fragment's binder.
 */
package com.torvoza.android.music.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.util.Pair;

import com.torvoza.android.R;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.base.ui.TorvozaBinder;
import com.torvoza.android.files.ui.TabFragment;
import com.torvoza.android.util.ServiceUtil;

import info.fastpace.utils.MimeType;

import java.util.ArrayList;
import java.util.List;

public class MusicFragment extends TabFragment<MusicEntity> {

	@Override
	protected Binder<MusicEntity> createBinder() {
		return new TorvozaBinder<MusicEntity>() {
			@Override
			public int getContentViewLayoutId() {
				// Returns 0 as the layout id instead of a real layout.
				return 0;
			}

			@Override
			protected MimeType getUploadMimetype() {
				return MimeType.MUSIC_ALL;
			}

			@Override
			public boolean onSearchRequested() {
				// Reads the currently selected tab from the activity's action bar.
				ActionBar actionBar = getActivity().getActionBar();
				ActionBar.Tab tab = actionBar.getSelectedTab();

				// Tabs are registered under their tag; forward the search to the selected tab's fragment
				String selectedTabTag = (String) tab.getTag();
				// The fragment is looked up by the selected tab's tag and cast to EntityFragment.
				EntityFragment<?> entityFragment = (EntityFragment<?>) MusicFragment.this.getFragmentManager().findFragmentByTag(selectedTabTag);

				// The selected tab's binder decides, and its result is returned unchanged.
				return entityFragment.getBinder().onSearchRequested();
			}
		};
	}

	@Override
	protected MusicEntity createEntity() {
		return new MusicEntity();
	}

	@Override
	protected List<Pair<String, Class<? extends Fragment>>> getTabDefinition() {
		// Tabs are appended in this order: songs, artists, albums, genres, then optionally
		// playlists.
		List<Pair<String, Class<? extends Fragment>>> tabDef = new ArrayList<Pair<String, Class<? extends Fragment>>>();
		tabDef.add(new Pair<String, Class<? extends Fragment>>(getText(R.id.email_link_btn).toString(), SongsFragment.class));
		tabDef.add(new Pair<String, Class<? extends Fragment>>(getText(R.id.content_frame).toString(), ArtistsFragment.class));
		tabDef.add(new Pair<String, Class<? extends Fragment>>(getText(R.id.main).toString(), AlbumsFragment.class));
		tabDef.add(new Pair<String, Class<? extends Fragment>>(getText(R.id.download_url).toString(), GenresFragment.class));
		// With collections unsupported the list holds four tabs, otherwise five.
		if (ServiceUtil.isCollectionsSupported()) {
			tabDef.add(new Pair<String, Class<? extends Fragment>>(getText(com.bezeq.cloud.android.R.string.playlists).toString(), PlaylistsFragment.class));
		}
		return tabDef;
	}

}
