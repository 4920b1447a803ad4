/*
 * Entity singleton for the photos view, whose display name comes from a string resource. Its
 * Refresh feature does nothing but set the public startRefresh flag, and it borrows FilesEntity's
 * upload feature. Every other feature type is left to the superclass.
 */
package com.torvoza.android.files.ui;

import android.util.Log;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.torvoza.android.Application;
import com.torvoza.android.files.functionality.FilesEntity;

import info.fastpace.utils.Observer;

class AllPhotosEntity extends EntitySingleton {

    /**
     * Fixed serialization id, so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = -3630673775785272306L;

    /**
     * set when a refresh is requested
     */
    public boolean startRefresh = true;

    @Override
    public String getName() {
        return Application.get().getString(R.string.photos_name);
    }

    @Override
    public Feature getFeature(Class<? extends Feature> aType) {
        if (Refresh.Util.equals(aType)) {
            // A new anonymous Refresh is built on each request, but every one of them writes the
            // same startRefresh field of this singleton.
            return new Refresh() {
                @Override
                public void refresh(Observer<?> aObservers) {
                    // The observers argument is ignored and no reload happens here, so the call
                    // returns at once; that is why isRefreshBlocking reports false.
                    startRefresh = true;
                    Log.i("pogo", "refresh");
                }

                @Override
                public boolean isRefreshBlocking() {
                    return false;
                }

                @Override
                public void cancel() {

                }
            };
        }
        else if (UploadFeature.Util.equals(aType)) {
            // Uploads started from this view use the same upload feature as FilesEntity.
            return UploadFeature.Util.getFeature(FilesEntity.GET());
        }
        return super.getFeature(aType);
    }
}
