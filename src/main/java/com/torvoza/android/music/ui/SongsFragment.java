/*
 * Tab fragment that lists a SongsEntity with the empty-state songs binder. The binder searches
 * through SearchActivitySongs and limits uploads to MimeType.MUSIC_ALL, and it leaves the host's
 * title unchanged.
 */
package com.torvoza.android.music.ui;

import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.music.functionality.SongsEntity;
import com.torvoza.android.search.ui.SearchActivity;
import com.torvoza.android.search.ui.SearchActivitySongs;

import info.fastpace.utils.MimeType;

public class SongsFragment extends EntityFragment<SongsEntity> {

	@Override
	protected boolean isInTab() {
		return true;
	}

	@Override
	protected Binder<SongsEntity> createBinder() {
		// The empty-state variant shows a songs message when the list is empty and refreshes after
		// the first audio upload.
		return new SongsListActivity.SongsListBinderEmptyContent<SongsEntity>() {
      @Override
      protected void customTitle() {
      }
      
      @Override
      protected Class<? extends SearchActivity> getSearchActivityClass() {
        return SearchActivitySongs.class;
      }
      
      @Override
      protected MimeType getUploadMimetype() {
        return MimeType.MUSIC_ALL;
      }
		};
	}

	@Override
	protected SongsEntity createEntity() {
		return new SongsEntity();
	}

}
