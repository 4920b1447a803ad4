/*
 * Keeps the user's favorites as a singleton: an observable list, plus a map from link reference to
 * file for membership checks. Both are rebuilt from the cached user by init. This happens whenever
 * SessionProvider's session differs from the captured one, so the synchronized methods call
 * validateLatest first. add drops links already present, sends the rest to the favorites
 * collection and records what the server returns; remove drops matching entries. refresh reloads
 * on a new thread and then notifies the observer.
 */
package com.fenvilix.torvoza.api.user;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.OwnerFile;

import info.fastpace.utils.ObservableList;
import info.fastpace.utils.Observer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Favorites extends EntitySingleton implements FileAggregator<OwnerFile>, Refresh {
	/**
	 * volatile so the double-checked locking in get() hands out a fully constructed instance.
	 */
	private static volatile Favorites INSTANCE = null;
	
	public static Favorites get(){
		if (INSTANCE == null){
			synchronized (Favorites.class) {
				if (INSTANCE == null)
					INSTANCE = new Favorites();
			}
		}
		
		return INSTANCE;
	}
	
	private static final long serialVersionUID = 2619215620790864521L;
	private TorvozaAPI session;
	/**
	 * Must stay in step with links; init, add and remove update both together.
	 */
	private HashMap<String /*linkRef*/, OwnerFile> linkRefsToLink = new HashMap<String, OwnerFile>();

	private ObservableList<OwnerFile> links;

	private Favorites(){
		init();
	}
	
	private void init(){
		session = SessionProvider.getSession();
		// The cast requires the session's user to be a UserCached.
		links = new ObservableList<OwnerFile>(((UserCached)session.getUser()).listFavorites());
		// Cleared because refresh reruns init on the same instance.
		linkRefsToLink.clear();
		
		for (final OwnerFile file : links){
			final String linkRef = file.getLinkRef();
			linkRefsToLink.put(linkRef, file);
		}
		
	}
	
	private void validateLatest(){
		// Reference comparison: any new session object triggers a full rebuild from that session's
		// user.
		if (session != SessionProvider.getSession())
			init();
	}
	
	public synchronized void add(List<OwnerFile> links) throws IOException, TorvozaException {
		validateLatest();
		
		// Removes already-favorite entries from the caller's list in place, so that list must
		// support Iterator.remove.
		for (final Iterator<OwnerFile> iter = links.iterator(); iter.hasNext();)
		{
			final OwnerFile link = iter.next();
			final String linkRef = link.getLinkRefDistilled();
			if (linkRefsToLink.containsKey(linkRef)){
				iter.remove();
			}
		}
		/*
		 * Now the links list contains only links that are not yet favorites. We'll add them.
		 */
		
		List<OwnerFile> added = session.getUser().addToCollection(((UserCached)session.getUser()).getFavoritesFile(), links);
		// Only the files the server returned are recorded, not the filtered input.
		this.links.addAll(added);
		for (final OwnerFile link2 : added){
			final String linkRef2 = link2.getLinkRef();
			linkRefsToLink.put(linkRef2, link2);
		}
	}
	
	@Override
	public void cancel() {

	}

	@Override
	public Iterator<OwnerFile> createFileIterator() {
		// Callers must use createObservableList instead.
		throw new RuntimeException("Not supported - using observable list");
	}

	@Override
	public synchronized ObservableList<OwnerFile> createObservableList() {
		validateLatest();
		// init replaces this list object, so a list obtained before a refresh or session change is
		// not updated afterwards.
		return links;
	}

	@Override
	public String getName() {
		return "Favorites";
	}

	public synchronized boolean isExists(Entity entity) {
		validateLatest();
		
		// Throws ClassCastException for an entity that is not an OwnerFile.
		final OwnerFile file = (OwnerFile)entity;
		final String linkRef = file.getLinkRefDistilled();
		return linkRefsToLink.containsKey(linkRef);
	}

	@Override
	public boolean isNewIterableRefreshesData() {
		return false;
	}

	@Override
	public boolean isRefreshBlocking() {
		return true;
	}

	@Override
	public boolean isSortCriteriaSupported() {
		return false;
	}

	@Override
	public void refresh(final Observer<?> observer) {
		// The reload runs outside the monitor; only init is done while holding the lock.
		info.fastpace.utils.Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {
				((UserCached)SessionProvider.getSession().getUser()).reloadFavorites();
				synchronized (Favorites.this) {
					init();
				}
				// The observer gets null once state is rebuilt; a null observer is allowed.
				if (observer !=  null)
					observer.update(null);
			}
		});
		
	}

	public synchronized void remove(List<OwnerFile> links) throws IOException, TorvozaException {
		validateLatest();
		
		for (final Iterator<OwnerFile> iter = links.iterator(); iter.hasNext();)
		{
			final OwnerFile link = iter.next();
			final String linkRef = link.getLinkRefDistilled();
			final OwnerFile removed = linkRefsToLink.remove(linkRef);
			// Links that are not favorites are skipped.
			if (removed == null)
				continue;
			// removeFile is called on the stored entry, not on the caller's object.
			removed.removeFile(false);
			this.links.remove(removed);
		}
	}

	@Override
	public void setFilterCriteria(FilterCriteria criteria) {
		
	}

	@Override
	public void setSortCriteria(SortCriteria sorter) {
	
	}

}
