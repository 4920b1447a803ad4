/*
 * Tab fragment for the photos entity with two tabs, timeline and collections, each given as a
 * title and the fragment class to show. Its binder limits upload MIME types to all images and all
 * videos and returns layout id 0 from getContentViewLayoutId.
 */
package com.torvoza.android.files.ui;

import android.app.Fragment;
import android.util.Pair;

import com.bezeq.cloud.android.R;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.TorvozaBinder;
import com.torvoza.android.files.functionality.PhotosEntity;

import info.fastpace.utils.MimeType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PhotosFragment extends TabFragment<PhotosEntity> {
	
	@Override
	protected Binder<PhotosEntity> createBinder() {
		return new TorvozaBinder<PhotosEntity>() {

			@Override
			public int getContentViewLayoutId() {
				return 0;
			}
			
			@Override
			protected HashSet<MimeType> getUploadMimetypes() {
				HashSet<MimeType> mimeTypes = new HashSet<MimeType>();
				mimeTypes.add(MimeType.IMAGES_ALL);
				mimeTypes.add(MimeType.VIDEOS_ALL);
				return mimeTypes;
			}
		};
	}
	
	@Override
	protected PhotosEntity createEntity() {
		return new PhotosEntity();
	}

	@Override
	protected List<Pair<String, Class<? extends Fragment>>> getTabDefinition() {
		ArrayList<Pair<String, Class<? extends Fragment>>> result = new ArrayList<Pair<String, Class<? extends Fragment>>>();
		// Tabs appear in list order, timeline first and collections second; their titles are read
		// from resources each time the definition is built.
		result.add(new Pair<String, Class<? extends Fragment>>(getText(R.string.media_timeline).toString(), PhotosTimelineFlatFragmentNew3.class));
		result.add(new Pair<String, Class<? extends Fragment>>(getText(com.torvoza.android.R.id.main).toString(), VisualMediaCollectionsFragment.class));
		return result;
	}
}
