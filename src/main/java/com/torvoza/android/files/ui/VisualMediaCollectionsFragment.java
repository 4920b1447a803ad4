/*
 * Lists visual media collections through the generic entity binder, with title customisation
 * turned off. When the new-album preference flag is set, resuming or becoming visible clears the
 * flag, then refreshes and rebinds the list. Otherwise, becoming visible only rebinds.
 */
package com.torvoza.android.files.ui;

import android.util.Log;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.files.functionality.VisualMediaCollectionsEntity;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.pref.ui.PrivatePreferences;

public class VisualMediaCollectionsFragment extends EntityFragment<VisualMediaCollectionsEntity> {

	@Override
	protected boolean isInTab() {
		return true;
	}
	
	@Override
	protected Binder<VisualMediaCollectionsEntity> createBinder() {
		return new ListBinderEntity<VisualMediaCollectionsEntity, Entity>() {
			// Left empty so the binder does not alter the title.
			@Override
			protected void customTitle() {}
		};
	}

	@Override
	protected VisualMediaCollectionsEntity createEntity() {
		return new VisualMediaCollectionsEntity();
	}
	
	@Override
	public void onResume() {
		// The flag is cleared before refreshing, so each new-album signal causes a single refresh.
		if(PrivatePreferences.get().is_album_new()){
			PrivatePreferences.get().setIS_album_new(false);
			getBinder().refresh();
			getBinder().rebind();
		}
		
		super.onResume();
		Log.i("pogo", "album - onresume");
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			if(PrivatePreferences.get().is_album_new()){
				PrivatePreferences.get().setIS_album_new(false);
				getBinder().refresh();
				getBinder().rebind();
			}else{
				getBinder().rebind();
			}
		}
		super.onHiddenChanged(hidden);
	}
	


}
