/*
 * Root entity for the music screen. Its name comes from the music_name string resource, upload
 * requests go to the files entity's upload feature, and every other feature request goes to the
 * base class.
 */
package com.torvoza.android.music.ui;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.torvoza.android.Application;
import com.torvoza.android.files.functionality.FilesEntity;

class MusicEntity extends EntitySingleton {

    private static final long serialVersionUID = -7586736739296833375L;

    @Override
    public String getName() {
        return Application.get().getString(R.string.music_name);
    }

    @Override
    public Feature getFeature(Class<? extends Feature> wantedFeature) {
        if (UploadFeature.Util.equals(wantedFeature)) {
            // Music uploads share the files entity's upload handling.
            return UploadFeature.Util.getFeature(FilesEntity.GET());
        } else {
            return super.getFeature(wantedFeature);
        }
    }

}
