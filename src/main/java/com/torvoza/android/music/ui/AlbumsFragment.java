/*
 * Shows the albums tab of the music screen as a list backed by a new AlbumsEntity. The binder
 * leaves the title alone, sends searches to the album search activity and tags uploads as music.
 * Tapping a row takes the entity at that position in the adapter's data list. It wraps that entity
 * first in GenresEntity.StrippedEntity and then in SongOnlyEntityFilter, and opens the result with
 * a song-list binder factory. Long-press multi-choice is turned off.
 */
package com.torvoza.android.music.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.music.functionality.AlbumsEntity;
import com.torvoza.android.music.functionality.GenresEntity;
import com.torvoza.android.music.functionality.SongOnlyEntityFilter;
import com.torvoza.android.search.ui.SearchActivity;
import com.torvoza.android.search.ui.SearchActivityAlbums;

import info.fastpace.utils.MimeType;

public class AlbumsFragment extends EntityFragment<AlbumsEntity> {

    @Override
    protected boolean isInTab() {
        // True because MusicFragment shows this fragment as one of its tabs.
        return true;
    }

    @Override
    protected Binder<AlbumsEntity> createBinder() {
        return new SongsListActivity.SongsListBinderEmptyContent<AlbumsEntity>() {
            // The empty override replaces the base title handling, so this tab sets no title.
            @Override
            protected void customTitle() {
                // Do nothing
            }

            @Override
            protected Class<? extends SearchActivity> getSearchActivityClass() {
                return SearchActivityAlbums.class;
            }

            @Override
            protected AdapterView.OnItemClickListener createItemClickListener() {
                return new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The click position indexes the adapter's data list directly, and the
                        // cast expects each element to be an Entity.
                        Entity ety = (Entity) getListBinderAdapter().getDataList().get(position);
                        SongOnlyEntityFilter entity = new SongOnlyEntityFilter(new GenresEntity.StrippedEntity(ety));
                        // A new binder factory is made on every tap.
                        ContentUtilNew.view(getActivity(), entity, new SongsListActivity.SongsListBinderFactory());
                    }
                };
            }

            @Override
            protected MimeType getUploadMimetype() {
                return MimeType.MUSIC_ALL;
            }

            @Override
            protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
                return null; //disable long-click on item
            }
        };
    }

    @Override
    protected AlbumsEntity createEntity() {
        // Each fragment instance gets its own entity.
        return new AlbumsEntity();
    }

}
