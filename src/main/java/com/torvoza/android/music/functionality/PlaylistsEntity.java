/*
 * Presents the session user's music collections as an entity with two features. The file
 * aggregator iterates the user's current collection list, while refresh reloads it on a background
 * thread, notifies the caller's observer, then saves the session to the database on the UI thread.
 * Other feature requests fall through to the superclass.
 */
package com.torvoza.android.music.functionality;

import com.bezeq.cloud.android.R;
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

public class PlaylistsEntity extends EntitySingleton {
	private static final long serialVersionUID = -453397858605862972L;

	@Override
	public String getName() {
		return Application.get().getString(R.string.playlists);
	}

	@Override
	public Feature getFeature(Class<? extends Feature> featureClass) {
		if (FileAggregator.Util.equals(featureClass)) {
			return new FileAggregator.Util.FileAggregatorDefault<OwnerFile>() {
				@Override
				public Iterator<OwnerFile> createFileIterator() {
					// If listing throws, the error is logged and a null iterator is returned.
					Iterator<OwnerFile> iterator = null;
					try {
						List<OwnerFile> playlists = SessionProvider.getSession().getUser().listMusicCollections();
						iterator = playlists.iterator();
					} catch (Exception e) {
						Config.getLog().e("Should not have happened because the playlists are cached", e);
					}
					return iterator;
				}

				@Override
				public boolean isNewIterableRefreshesData() {
					// Creating a new iterator doesn't reload anything; only refresh does.
					return false;
				}
			};
		} else if (Refresh.Util.equals(featureClass)) {
			return new Refresh() {
				@Override
				public void refresh(final Observer<?> observer) {
					// The observer is called with null on this background thread, before the
					// session save is posted.
					info.fastpace.utils.Thread.runInNewThread(new Runnable() {
						@Override
						public void run() {
							// Reload the user's playlists.
							UserCached uc = (UserCached) SessionProvider.getSession().getUser();
							// Assumes the session user is a UserCached; otherwise the cast fails
							// on the background thread.
							uc.initPlaylists();
							observer.update(null);
							// Save the session into the db.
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
				public boolean isRefreshBlocking() {
					// Callers are told the refresh is blocking.
					return true;
				}

				// No-op: a started refresh runs to completion.
				@Override
				public void cancel() {
				}
			};
		}
		return super.getFeature(featureClass);
	}
}
