/*
 * Shows the genres tab of the music screen as a list over a new GenresEntity. A tap takes the
 * entity at the clicked position from the adapter data. It is wrapped in
 * GenresEntity.StrippedEntity and then SongOnlyEntityFilter and opened through ContentUtilNew.view
 * with a song-list binder factory. Search requests open the genre search activity, and uploads
 * from this tab use the music MIME type. No multi-choice listener is supplied, so long-click
 * selection is disabled.
 */
package com.torvoza.android.music.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.music.functionality.GenresEntity;
import com.torvoza.android.music.functionality.SongOnlyEntityFilter;
import com.torvoza.android.search.ui.SearchActivity;
import com.torvoza.android.search.ui.SearchActivityGenres;

import info.fastpace.utils.MimeType;

public class GenresFragment extends EntityFragment<GenresEntity> {

    @Override
    protected boolean isInTab() {
        // True because MusicFragment lists this class among its tabs.
        return true;
    }

    @Override
    protected Binder<GenresEntity> createBinder() {
        return new SongsListActivity.SongsListBinderEmptyContent<GenresEntity>() {
            @Override
            protected void customTitle() {
                // Do nothing
            }

            @Override
            protected Class<? extends SearchActivity> getSearchActivityClass() {
                return SearchActivityGenres.class;
            }

            @Override
            protected AdapterView.OnItemClickListener createItemClickListener() {
                return new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // This lookup by position depends on the list rows matching the data list
                        // order, and the cast expects an Entity.
                        Entity ety = (Entity) getListBinderAdapter().getDataList().get(position);
                        SongOnlyEntityFilter entity = new SongOnlyEntityFilter(new GenresEntity.StrippedEntity(ety));
                        // The entity is wrapped twice before viewing: it is stripped first, then
                        // filtered.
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
                return null; // disable long-click on item
            }
        };
    }

    @Override
    protected GenresEntity createEntity() {
        // A new GenresEntity backs each fragment instance.
        return new GenresEntity();
    }
}
