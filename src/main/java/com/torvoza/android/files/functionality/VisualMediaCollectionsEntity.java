/*
 * Exposes the session user's visual media collections as a file list. The aggregator reads the
 * list from SessionProvider's current user and does not reload on each new iterable. Refresh is
 * blocking and works on a new thread. It casts the user to UserCached, calls initVisualAlbums,
 * notifies the observer and then posts a session save to DbHelper on the UI thread. All other
 * feature classes fall back to the superclass.
 */
package com.torvoza.android.files.functionality;

import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.user.UserCached;
import com.torvoza.android.Application;
import com.torvoza.android.db.DbHelper;

import info.fastpace.utils.Config;
import info.fastpace.utils.Observer;

import java.util.Iterator;
import java.util.List;

public class VisualMediaCollectionsEntity extends EntitySingleton {

	private static final long serialVersionUID = 1222611360056835220L;

	@Override
	public String getName() {
		return null;
	}
	
	@Override
	public Feature getFeature(Class<? extends Feature> featureClass) {
		Feature f;
		if (FileAggregator.Util.equals(featureClass)) {
			f = new FileAggregator.Util.FileAggregatorDefault<OwnerFile>() {
				@Override
				public Iterator<OwnerFile> createFileIterator() {
					Iterator<OwnerFile> it;
					try {
						// If listing throws, the error is logged and the method returns a null
						// iterator instead of throwing.
						List<OwnerFile> playlists = SessionProvider.getSession().getUser().listVisualMediaCollections();
						it = playlists.iterator();
					} catch (Exception e) {
						Config.getLog().e("Should not have happened because the playlists are cached", e);
						it = null;
					}
					return it;
				}

				@Override
				public boolean isNewIterableRefreshesData() {
					return false;
				}
			};
		} else if ( Refresh.Util.equals(featureClass)) {
			f = new Refresh() {

				@Override
				public boolean isRefreshBlocking() {
					// Reports blocking because the observer is notified only after the worker
					// thread finishes loading.
					return true;
				}

				@Override
				public void refresh(final Observer<?> observer) {
					info.fastpace.utils.Thread.runInNewThread(new Runnable() {

						@Override
						public void run() {
							// The cast requires the session user to be a UserCached; otherwise the
							// worker thread throws before the observer is notified.
							UserCached user = (UserCached) SessionProvider.getSession().getUser();
							user.initVisualAlbums();
							// The observer is called from the worker thread, before the session
							// save has run.
							observer.update(null);
							Application.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									DbHelper.saveSession(SessionProvider.getSession());
								}
							});
							
						}
					});
				}

				@Override
				public void cancel() {
				}
			};
		} else {
			f = super.getFeature(featureClass);
		}
		return f;
	}
	
}
