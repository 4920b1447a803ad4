/*
 * A photos entity whose only supported feature is upload, which it takes from FilesEntity;
 * requests for any other feature class return null.
 */
package com.torvoza.android.files.functionality;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.torvoza.android.Application;

public class PhotosEntity extends EntitySingleton {

	private static final long serialVersionUID = -1816072136608085500L;

	@Override
	public String getName() {
		return Application.get().getString(R.string.photos_name);
	}
	
	@Override
	public Feature getFeature(Class<? extends Feature> featureClass) {
		Feature f;
		if (UploadFeature.Util.equals(featureClass)) {
			f = UploadFeature.Util.getFeature(FilesEntity.GET());
		} else {
			f = null;
		}
		return f;
	}
}
