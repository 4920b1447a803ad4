/*
 * Caches a user's account data after fetching it once through the non-caching parent, so the
 * overridden list and plan getters return stored values instead of calling the service. init()
 * loads devices, file services, shared albums, plans and favorites on the calling thread. It also
 * starts two background threads for the user's own albums and for public links.
 * initSecondaryInBackground() starts two more threads, for playlists and visual albums. Each part
 * sets its own volatile flag and calls tryNotifyFinished(), so registered observers hear nothing
 * until both init() and initSecondaryInBackground() have run and all five parts are done.
 */
package com.fenvilix.torvoza.api.user;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.FileId;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.sharing.Album;

import info.fastpace.utils.Config;
import info.fastpace.utils.Observable;
import info.fastpace.utils.Observer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserCached extends UserImpl{
	private static final long serialVersionUID = 6853672566548279911L;
		
	/**
	 * Replaced as a whole by initDevices; volatile so background threads and callers see the
	 * newest list.
	 */
	private volatile List<Device> devices = new ArrayList<Device>();

	private Plan cloudTrialPlan;

	private OwnerFile favoritesFile;

	private volatile List<FileService> services = new ArrayList<FileService>();
	/**
	 * Keyed by isShared: true holds shared albums, false the user's own. The constructor fills
	 * both keys, so lookups return an empty list rather than null before loading.
	 */
	private volatile Map<Boolean, List<Album>> albums = Collections.synchronizedMap(new HashMap<Boolean, List<Album>>());
	
	private volatile LinkedHashSet<FileId> publicLinks;
	private volatile boolean isPro;

	private Float rate;
	private volatile List<OwnerFile> playlists;
	private volatile List<OwnerFile> visualAlbums;
	private volatile List<OwnerFile> favoriteLinks;
	private volatile boolean isInitFinishedBasic;
	
	private volatile boolean isInitFinishedOwnerAlbums;
	private volatile boolean isInitFinishedPublicLinks;
	private volatile boolean isInitPlaylists;
	private volatile boolean isInitVisualAlbums;
	/**
	 * Shared by every init thread; notified at most once, guarded by isFinishObservableInvoked.
	 */
	private transient Observable<TorvozaAPI> finishObservable; // subscribe using registerFinishObserver()
	private transient AtomicBoolean isFinishObservableInvoked;
	private boolean isToOfferUnlimited;
	private boolean isSprintBillingSupported;
	
	protected UserCached(String userid, String screenName, String email, TorvozaAPI session) {
		super(userid, screenName, email, session);
		albums.put(true, new ArrayList<Album>());
		albums.put(false, new ArrayList<Album>());
		this.publicLinks = new LinkedHashSet<FileId>();
		this.isPro = false;
		this.playlists = new ArrayList<OwnerFile>();
		this.visualAlbums = new ArrayList<OwnerFile>();
		this.favoriteLinks = new ArrayList<OwnerFile>();
		this.isInitFinishedBasic = false;
		
		this.isInitFinishedOwnerAlbums = false;
		this.isInitFinishedPublicLinks = false;
		this.isInitPlaylists = false;
		this.isInitVisualAlbums = false;
		this.finishObservable = new Observable<TorvozaAPI>();
		this.isFinishObservableInvoked = new AtomicBoolean(false);
		this.isToOfferUnlimited = false;		
		this.isSprintBillingSupported = false;
	}


	/**
	 * On any failure the error is logged and the list already stored for that key is kept.
	 */
	private void initAlbums(boolean isShared) {
		try {
			// UserCached.super reaches the fetching implementation, because this class's own
			// listAlbums only returns the cache.
			List<Album> albumns = UserCached.super.listAlbums(isShared);
			this.albums.put(isShared, albumns);
		} catch (Exception e) {
			Config.getLog().e("Error listing albums", e);
		}
	}
	
	/**
	 * Exceptions propagate, so a failure here stops init() or relodCore() before anything else
	 * loads.
	 */
	private void initDevices() throws IOException, TorvozaException{
		this.devices = UserCached.super.listDevices();
	}
	
	private void initFileServices() {
		// Built in a local list and assigned at the end, so readers never see a half-filled list.
		// It reads devices, so it must run after initDevices.
		ArrayList<FileService> services = new ArrayList<FileService>();
		for (Device device : devices)
			services.addAll(device.getFileServices());
		this.services = services;
	}
	
	private void initFilesCollectionsLinks() {
		try {
			this.favoritesFile  = super.getFavoritesFile();
			// Casts through a raw List to view the listed files as OwnerFile. If either call
			// throws, favoriteLinks keeps its previous value.
			this.favoriteLinks = (List<OwnerFile>) (List) favoritesFile.listAllFiles();
		} catch (Exception e) {
			Config.getLog().e("Error listing files collections", e);
		}
	}

	private void initPlans() throws IOException, TorvozaException {
		// One fetch of the plans JSON is parsed several times below, for billing support, active
		// plans and available plans.
		String activePlansJson = listPlansJson();
		isSprintBillingSupported = isSprintBillingSupported(activePlansJson);
		List<Plan> activePlans = listActivePlans(activePlansJson);
		isPro = isPro(activePlans);
		Plan cloudFreePlan = findCloudFreePlan(activePlans);
		cloudTrialPlan = findCloudTrialPlan(activePlans);

		List<AvailablePlan> availablePlans = listAvailablePlans(activePlansJson);
		AvailablePlan upgradePlan = findUpgradeToUnlimitedPlan(availablePlans);

		// For example, a user on the free plan with an upgrade-to-unlimited plan available gets
		// true. A user with neither a trial nor a free plan gets false, whatever upgrades exist.
		isToOfferUnlimited = (cloudTrialPlan != null || cloudFreePlan != null) && upgradePlan != null;
		if(upgradePlan != null) {
			for (Rate r: upgradePlan.getRates()) {
				// If several rates are USD monthly, the last one wins. If none match, rate keeps
				// its earlier value, which may be null.
				if("USD".equals(r.getCurrency()) && "monthly".equals(r.getTerm())) this.rate = r.getRate();	
			}
		}
	}
	
	private void initPublicLinks() {
		try {
			this.publicLinks = super.listPublicLinks();
		} catch (Exception e) {
			Config.getLog().e("Error listing public links", e);
		}
	}

	@Override
	public OwnerFile createNewMusicFileCollection(String collectionName) throws IOException, TorvozaException {
		OwnerFile f = super.createNewMusicFileCollection(collectionName);
		// Appended to the cached list so listMusicCollections shows the new collection without a
		// reload.
		this.playlists.add(f);
		return f;
	}
	
	@Override
	public OwnerFile createNewVisualMediaCollection(String collectionName) throws IOException, TorvozaException {
		OwnerFile f = super.createNewVisualMediaCollection(collectionName);
		this.visualAlbums.add(f);
		return f;
	}

	@Override
	public Plan getCloudTrialPlan() {
		return this.cloudTrialPlan;
	}

	@Override
	public OwnerFile getFavoritesFile() {
		return this.favoritesFile;
	}

	public Float getRate() {
		return this.rate;
	}

	public void init() throws IOException, TorvozaException {
		// Devices and services load first and their exceptions propagate. Background threads start
		// only once both succeed.
		initDevices();
		initFileServices();
		
		//in background		
		info.fastpace.utils.Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {
				initAlbums(false);
				
				isInitFinishedOwnerAlbums = true;
				tryNotifyFinished();
			}
		});
		
		//in background		
		info.fastpace.utils.Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {
				initPublicLinks();
				
				isInitFinishedPublicLinks = true;
				tryNotifyFinished();
			}
		});
		
		// Shared albums load on the calling thread while the user's own albums load in the
		// background.
		initAlbums(true);
		
		initPlans();
						
		// load favorites with this user's session active, then restore the previous one
		TorvozaAPI old = SessionProvider.getSession();
		SessionProvider.setSession(getSession());
		
		initFilesCollectionsLinks();
		
		SessionProvider.setSession(old);
		
		// Set only after everything on the calling thread has finished, including plans and
		// favorites.
		isInitFinishedBasic = true;		
		tryNotifyFinished();		
	}
	
	public void initPlaylists() {
		try {
			this.playlists = super.listMusicCollections();
		} catch (Exception e) {
			Config.getLog().e("Error listing playlists", e);
		}
	}
	
	/**
	 * Must be called as well as init(), otherwise isInitPlaylists and isInitVisualAlbums stay
	 * false and observers are never notified.
	 */
	public void initSecondaryInBackground() {
		//in background		
		info.fastpace.utils.Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {				
				initPlaylists();
				
				isInitPlaylists = true;
				tryNotifyFinished();
			}
		});
		
		//in background		
		info.fastpace.utils.Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {
				initVisualAlbums(); 
				
				isInitVisualAlbums = true;
				tryNotifyFinished();				
			}
		});
	}
	
	public void initVisualAlbums() {
		try {
			this.visualAlbums = super.listVisualMediaCollections();
		} catch (Exception e) {
			Config.getLog().e("Error listing visual albums", e);
		}
	}
	
	public boolean isInitFinished() {
		// All five flags must be true. For example, after init() alone this returns false even
		// once its three parts are done.
		return isInitFinishedBasic && isInitFinishedOwnerAlbums && isInitFinishedPublicLinks 
				&& isInitPlaylists && isInitVisualAlbums;
	}
	
	@Override
	public boolean isPro() {
		return this.isPro;
	}
	
	@Override
	public boolean isSprintBillingSupported() {
		return isSprintBillingSupported;
	}
	
	@Override
	public boolean isToOfferUnlimited() {		
		return isToOfferUnlimited;
	}

	@Override
	public List<Album> listAlbums(Boolean isShared) {
		// The argument is used as the map key, so true or false selects the shared or own list.
		return this.albums.get(isShared);
	}

	@Override
	public List<Device> listDevices() {		
		return this.devices;
	}

	@Override
	public List<OwnerFile> listFavorites() {
		// Lazily replaced with an empty list so callers never receive null.
		if(this.favoriteLinks == null) this.favoriteLinks = new ArrayList<OwnerFile>();
		return this.favoriteLinks;
	}

	@Override
	public List<OwnerFile> listMusicCollections() {
		return this.playlists;
	}

	@Override
	public LinkedHashSet<FileId> listPublicLinks() {		
		return this.publicLinks;
	}

	@Override
	public List<FileService> listServices() {
		return this.services;
	}

	@Override
	public List<OwnerFile> listVisualMediaCollections() {
		return this.visualAlbums;
	}
	
	/**
	 * Call this to refresh enabled link 
	 */
	public void refreshEnabledLinks() {
		// Cleared before reloading, so if initPublicLinks fails the set stays empty rather than
		// stale.
		this.publicLinks = new LinkedHashSet<FileId>();
		initPublicLinks();
	}

	/**
	 * Call this to refresh album list 
	 * @param isShared
	 */
	public void refreshListAlbums(boolean isShared) {
		// Emptied before reloading, so a failed reload leaves an empty list for that key.
		this.albums.put(isShared, new ArrayList<Album>());
		initAlbums(isShared);
	}
	
	/**
	 * Register this to this object using Observer pattern to be notified on data is loaded from network
	 * @param o
	 */
	public void registerFinishObserver(Observer<TorvozaAPI> o) {
		this.finishObservable.addObserver(o);
	}

	/**
	 * Call this to reload favorites file collection
	 * @return
	 */
	public List<OwnerFile> reloadFavorites() {
		this.initFilesCollectionsLinks();
		return this.favoriteLinks;
	}

	/**
	 * Call this to reload the user object (devices, file services, plans)
	 * @throws TorvozaException 
	 * @throws IOException 
	 */
	public void relodCore() throws IOException, TorvozaException {
		// Reloads only the synchronous core. The init flags and observers are not touched.
		initDevices();
		initFileServices();
		initPlans();
	}

	/**
	 * compareAndSet ensures only one thread notifies, even if the last two parts finish at the
	 * same moment.
	 */
	protected void tryNotifyFinished() {
		// observers are notified only once, after all init parts have finished
		if(isInitFinished() && this.isFinishObservableInvoked.compareAndSet(false, true)) this.finishObservable.notifyObservers(getSession());							
	}

}
