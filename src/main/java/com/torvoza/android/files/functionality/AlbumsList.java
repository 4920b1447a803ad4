/*
 * Presents the collaborated-folders album list under a localized name, with a blocking refresh.
 * Its Id rebuilds a fresh instance. Its Refresh resets connectivity and notifies the caller's
 * observer once the session state has been handled. Every other feature comes from the inherited
 * album list.
 */
package com.torvoza.android.files.functionality;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.torvoza.android.Application;
import com.torvoza.android.login.functionality.ConnectivityService;

import info.fastpace.utils.Observer;

import java.io.IOException;

public class AlbumsList extends com.fenvilix.torvoza.api.sharing.AlbumsList {
    private static final long serialVersionUID = -1304615212644534917L;

    public AlbumsList() {
        name = Application.get().getString(R.string.collaborated_folders);
    }

    @Override
    public Id getEntityId() {
        // The returned Id holds no state, so building from it always yields a new list with the
        // same localized name, not the object the Id came from.
        return new Id() {
            private static final long serialVersionUID = -3022311423437293089L;

            @Override
            public Entity buildEntity() throws IOException, TorvozaException {
                return new AlbumsList();
            }
        };
    }
    
    @Override
    public Feature getFeature(Class<? extends Feature> type) {
        if (Refresh.Util.equals(type)) {
            return new Refresh() {
                @Override
                public boolean isRefreshBlocking() {
                    return true;
                }

                @Override
                public void refresh(final Observer<?> observer) {
                    // resetAsync is started first, then handleSessionState. The caller's observer
                    // receives null whether or not an exception is reported, so success and
                    // failure look the same to it.
                    ConnectivityService.resetAsync(null);
                    ConnectivityService.handleSessionState(new Observer<Exception>() {

                        @Override
                        public void update(Exception data) {
                            observer.update(null);
                        }
                    });
                }

                @Override
                public void cancel() {
                }
            };
        }
        return super.getFeature(type);
    }
}
