/*
 * Represents one account bound to a session: it stores the user id, email, screen name and a list
 * of extra emails, and forwards account operations to the server. Most server calls build an Rpc
 * object carrying the session's valtoken, send it through Invoker.JSON_INVOKER and parse the JSON
 * reply, either directly with Gson or through a creator or handler class. Collection operations go
 * to a single CollectionsHandler that is created on first use. Plan queries parse one billing
 * reply with static helpers. The boolean or Plan wrappers catch every exception, log it and return
 * false or null.
 */
package com.fenvilix.torvoza.api.user;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.CollectionsHandler;
import com.fenvilix.torvoza.api.fs.CollectionsHandlerFactory;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.DeviceCreator;
import com.fenvilix.torvoza.api.fs.FileHandler;
import com.fenvilix.torvoza.api.fs.FileId;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.fs.Service;
import com.fenvilix.torvoza.api.fs.ServiceCreator;
import com.fenvilix.torvoza.api.rpc.BillingListPlansRpc;
import com.fenvilix.torvoza.api.rpc.BillingSubscribeRpc;
import com.fenvilix.torvoza.api.rpc.GenerateGoUrlRpc;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.ListDevicesRpc;
import com.fenvilix.torvoza.api.rpc.ListOwnerAlbumsRpc;
import com.fenvilix.torvoza.api.rpc.ListServicesRpc;
import com.fenvilix.torvoza.api.rpc.ListSharedAlbumsRpc;
import com.fenvilix.torvoza.api.rpc.ListSharesRpc;
import com.fenvilix.torvoza.api.rpc.RegisterDeviceRpc;
import com.fenvilix.torvoza.api.rpc.Rpc;
import com.fenvilix.torvoza.api.rpc.UpdateUserRpc;
import com.fenvilix.torvoza.api.sharing.Album;
import com.fenvilix.torvoza.api.sharing.AlbumHandler;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import info.fastpace.utils.Config;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class UserImpl implements User, Serializable {

	/**
	 * A constant false, so the check in listAlbums always passes and both album filters run on
	 * every listing.
	 */
	private static final boolean IS_EXPIRED = false;
	private static final long serialVersionUID = -1319913253873619943L;
	/**
	 * Exact name that getFavoritesFile searches for, and uses when it has to create the
	 * collection; matching is case-sensitive through equals.
	 */
	public static final String FAVORITES_NAME = ".torvoza.Favorites";
	
	/**
	 * Only stores the values and makes no server call; the emails list starts empty until addEmail
	 * fills it.
	 */
	protected UserImpl(String userid, final String screenName, String email, TorvozaAPI session) {
		super();
		this.userid = userid;
		this.screenName = screenName;
		this.email = email;
		this.session = session;
	}
	
	/** Filters out any albums with a null root path from the list. */
	private void filterOutEmptyRoot(
			List<Album> albums ) {
		// Drops entries with Iterator.remove so the list is edited in place during the walk,
		// without building a copy.
		Iterator<Album> iterator = albums.iterator();
		while( iterator.hasNext() ) {
			Album album = iterator.next();
			if( album.getRoot() == null ) {
				iterator.remove();
			}
		}
	}

	/** Filters out any non-folder type of files from the list. */
	private void filterOutNonFolders( List<Album> albums ) {
		Iterator<Album> iterator = albums.iterator();
		while( iterator.hasNext() ) {
			Album album = iterator.next();
			// Calls getType on the root with no null check; listAlbums runs filterOutEmptyRoot
			// first, so a null root never reaches this line.
			if( album.getRoot().getType() != AbstractFile.TYPE.DIRECTORY ) {
				iterator.remove();
			}
		}
	}

	/**
	 * getEmails returns this same instance, so callers see later addEmail calls and can change the
	 * list themselves.
	 */
	private List<User.Email> emails = new ArrayList<User.Email>();
	
	/**
	 * Convenience method for finding the cloud free plan from a list of plans.
	 */
	public static Plan findCloudFreePlan(
			List<Plan> plans ) {
		// Linear scan that returns the first plan whose name matches exactly, or null for an empty
		// list or no match.
		Iterator<Plan> iter = plans.iterator();
		while (iter.hasNext()) {
			Plan plan = iter.next();
			String planName = plan.getName();
			if (planName != null && "POGOPLAN-MCLOUDFREE".equals(planName)) {
				return plan;
			}
		}
		return null;
	}

	/**
	 * Convenience method for finding the cloud trial plan from a list of plans.
	 */
	public static Plan findCloudTrialPlan( List<Plan> plans ) {
		Iterator<Plan> iter = plans.iterator();
		while (iter.hasNext()) {
			Plan plan = iter.next();
			String planName = plan.getName();
			if (planName != null && "POGOPLAN-MCLOUDTRIAL".equals(planName)) {
				return plan;
			}
		}
		return null;
	}

	/**
	 * Convenience method for finding the cloud unlimited plan from a list of available plans.
	 */
	public static AvailablePlan findUpgradeToUnlimitedPlan(
			List<AvailablePlan> availPlans) {
		// First exact match wins; a plan with a null name fails the equals check and is skipped.
		for (AvailablePlan plan : availPlans) {
			if ("POGOPLAN-MCLOUD".equals(plan.getName())) {
				return plan;
			}
		}
		return null;
	}

	/**
	 * Built by getCollectionsHandler. It is transient, so after deserialization it is null and is
	 * rebuilt from the session on next use.
	 */
	private transient volatile CollectionsHandler collectionsHandler = null;

	private final String email;

	private String screenName;

	/**
	 * The valtoken is read from this session on each call by getValtoken, not stored in this
	 * object.
	 */
	private final TorvozaAPI session;

	private final String userid;

	public List<OwnerFile> addToCollection(
			OwnerFile collection,
			List<OwnerFile> files ) throws IOException,
			TorvozaException {
		return getCollectionsHandler().addToCollection(collection, files);
	}

	public OwnerFile createNewFileCollection(
			String name ) throws IOException,
			TorvozaException {
		return getCollectionsHandler().createNewFileCollection(name);
	}

	public OwnerFile createNewMusicFileCollection(
			String name ) throws IOException,
			TorvozaException {
		return getCollectionsHandler().createNewMusicCollection(name);
	}

	public OwnerFile createNewVisualMediaCollection(
			String name ) throws IOException,
			TorvozaException {
		return getCollectionsHandler().createNewAlbum(name);
	}

	public String generateGoUrl(
			String filepath,
			boolean isPublic ) throws IOException,
			TorvozaException {
		// Builds the request with the current token; the reply must be a JSON object, and the
		// string in its gourl member is returned.
		GenerateGoUrlRpc rpc = new GenerateGoUrlRpc(getValtoken(), filepath,
				isPublic);
		String json = Invoker.JSON_INVOKER.invoke(rpc);
		JsonElement elem = HTTPUtils.parser.parse(json);
		return JsonObjectUtil.getAsString(elem.getAsJsonObject().get("gourl"));
	}

	public Album getAlbumByName(
			Boolean shared,
			String name ) throws IOException,
			TorvozaException {
		// Fetches a fresh, already filtered list on each call and returns the first album whose
		// name equals the argument, or null.
		List<Album> albums = listAlbums(shared);
		for (Album album : albums) {
			if (album.getName().equals(name)) {
				return album;
			}
		}
		return null;
	}

	private CollectionsHandler getCollectionsHandler() {
		// Created once and then reused, so every collection method shares one handler.
		if (collectionsHandler == null) {
			collectionsHandler = CollectionsHandlerFactory.create(session);
		}
		return collectionsHandler;
	}

	public Plan getCloudTrialPlan() {
		try {
			// A fetch or parse failure is logged and also returns null, the same result as having
			// no trial plan, so callers cannot tell the two apart.
			List<Plan> plans = listActivePlans(listPlansJson());
			Plan freePlan = findCloudTrialPlan(plans);
			return freePlan;
		} catch (Exception e) {
			Config.getLog().e("", e);
			return null;
		}
	}

	public String getEmail() {
		return email;
	}

	public List<Email> getEmails() {
		return emails;
	}

	protected OwnerFile getFavoritesFile() throws IOException,
			TorvozaException {
		// Goes through session.getUser() rather than this object, so the search and creation use
		// whichever user the session returns.
		List<OwnerFile> files = session.getUser().listFilesCollections();

		// Check if already exists
		for (OwnerFile file : files) {
			if (file.getName().equals(FAVORITES_NAME)) {
				return file;
			}
		}

		// Create the favorites collection
		OwnerFile favorits = session.getUser().createNewFileCollection(
				FAVORITES_NAME);
		return favorits;
	}

	public String getScreenName() {
		return screenName;
	}

	protected TorvozaAPI getSession() {
		return session;
	}

	private String getValtoken() {
		return session.getValtoken();
	}

	public String getUserid() {
		return userid;
	}

	public boolean isPro() {
		try {
			// Any exception from the request or parsing makes this method report false.
			List<Plan> plans = listActivePlans();
			return isPro(plans);
		} catch (Exception e) {
			Config.getLog().e("Error checking if pro", e);
			return false;
		}
	}
	
	/**
	 * Convenience method for checking if any of the currently active plans
	 * indicates that an account is a torvoza pro account.
	 */
	public static boolean isPro( List<Plan> plans ) {
		// Prefix test: for plans named X and the prefix plus "-A", the loop returns true at the
		// second plan; an empty list or only null names gives false.
		Iterator<Plan> iter = plans.iterator();
		while (iter.hasNext()) {
			Plan plan = iter.next();
			String planName = plan.getName();
			if (planName != null && planName.startsWith("POGOBIZ")) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isSprintBillingSupported() {
		try {
			return isSprintBillingSupported(listPlansJson());
		} catch (Exception e) {
			Config.getLog().e("", e);
			return false;
		}
	}
	
	public static boolean isSprintBillingSupported( String json ) {
		try {
			// Looks for an exact, case-sensitive engine name; a parse failure is logged and also
			// returns false.
			List<String> engines = listEngines(json);
			for (String str : engines) {
				if( "sprint".equals(str) ) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			Config.getLog().e("", e);
		}
		return false;
	}

	public static List<String> listEngines( String json ) throws IOException {
		JsonElement elem = HTTPUtils.parser.parse(json);
		if (!elem.isJsonObject()) {
			throw new IOException("Could not parse response: " + json);
		}
		// If "engines" is absent, Gson turns the missing element into null rather than an empty
		// list.
		JsonElement enginesElem = elem.getAsJsonObject().get("engines");
		return new Gson().fromJson(enginesElem, new TypeToken<List<String>>() {
		}.getType());
	}

	public boolean isToOfferUnlimited() {
		try {
			// The billing reply is fetched once and parsed twice, so both checks see the same
			// snapshot; the result is true only when both plans are found.
			String json = listPlansJson();
			Plan freePlan = findCloudFreePlan(listActivePlans(json));
			AvailablePlan unlimitedPlan = findUpgradeToUnlimitedPlan(listAvailablePlans(json));
			return (freePlan != null) && (unlimitedPlan != null);
		} catch (Exception e) {
			Config.getLog().e("", e);
		}
		return false;
	}

	public List<Plan> listActivePlans() throws IOException, TorvozaException {
		return listActivePlans(listPlansJson());
	}

	public List<Plan> listActivePlans(
			String json ) throws IOException {
		JsonElement elem = HTTPUtils.parser.parse(json);
		if (!elem.isJsonObject()) {
			throw new IOException("Could not parse response: " + json);
		}
		// A missing "active" key gives null from Gson, whereas listAvailablePlans returns an empty
		// list in that case.
		JsonElement plansElem = elem.getAsJsonObject().get("active");
		return new Gson().fromJson(plansElem, new TypeToken<List<Plan>>() {
		}.getType());
	}

	public List<Album> listAlbums(
			Boolean shared ) throws IOException,
			TorvozaException {
		Rpc rpc;
		if (shared) {
			rpc = new ListSharedAlbumsRpc(getValtoken());
		} else {
			rpc = new ListOwnerAlbumsRpc(getValtoken());
		}
		String json = Invoker.JSON_INVOKER.invoke(rpc);
		List<Album> ret = AlbumHandler.listAlbums(session, json);

		// Order matters: empty roots are removed before filterOutNonFolders dereferences
		// getRoot().
		if (!IS_EXPIRED) {
			filterOutEmptyRoot(ret);
			filterOutNonFolders(ret);
		}
		return ret;
	}

	public List<AvailablePlan> listAvailablePlans() throws IOException,
			TorvozaException {
		return listAvailablePlans(listPlansJson());
	}

	public static List<AvailablePlan> listAvailablePlans( String json )
			throws IOException {
		JsonElement elem = HTTPUtils.parser.parse(json);
		if (!elem.isJsonObject()) {
			throw new IOException("Could not parse response: " + json);
		}
		JsonElement plansElem = elem.getAsJsonObject().get("avail");
		// A missing "avail" key yields an empty list, so findUpgradeToUnlimitedPlan can iterate
		// without a null check.
		if (plansElem == null) {
			return new ArrayList<AvailablePlan>();
		}
		return new Gson().fromJson(plansElem,
				new TypeToken<List<AvailablePlan>>() {
				}.getType());
	}

	public List<Device> listDevices() throws IOException, TorvozaException {
		String json = Invoker.JSON_INVOKER.invoke(new ListDevicesRpc(getValtoken()));
		return DeviceCreator.listDevices(json, session);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<OwnerFile> listFavorites() throws IOException, TorvozaException {
		OwnerFile favorits = getFavoritesFile();
		// The double cast through a raw List relabels the result as List<OwnerFile> without
		// checking any element; each is assumed to be an OwnerFile.
		return (List<OwnerFile>) (List) favorits.listAllFiles();
	}
	
	public List<OwnerFile> listFilesCollections() throws IOException,
			TorvozaException {
		return getCollectionsHandler().listFileCollections();
	}

	public List<OwnerFile> listMusicCollections() throws IOException,
			TorvozaException {
		return getCollectionsHandler().listMusicCollections();
	}

	public List<Album> listOwnerAlbums() throws IOException, TorvozaException {
		return listAlbums(false);
	}

	public String listPlansJson() throws IOException, TorvozaException {
		// Returns the raw billing JSON; every call makes its own request, so callers that need
		// several views should parse one reply.
		BillingListPlansRpc rpc = new BillingListPlansRpc(getValtoken());
		return Invoker.JSON_INVOKER.invoke(rpc);
	}

	public LinkedHashSet<FileId> listPublicLinks() throws IOException,
			TorvozaException {
		ListSharesRpc rpc = new ListSharesRpc(getValtoken());
		String json = Invoker.JSON_INVOKER.invoke(rpc);
		// LinkedHashSet keeps the order of the shares array and drops repeated FileIds.
		LinkedHashSet<FileId> ret = new LinkedHashSet<FileId>();
		JsonElement elem = HTTPUtils.parser.parse(json);
		if (!elem.isJsonObject()) {
			throw new IOException("Could not parse response");
		}
		JsonArray entries = elem.getAsJsonObject().getAsJsonArray("shares");
		for (JsonElement jsonElement : entries) {
			if (!jsonElement.isJsonObject()) {
				throw new IOException("Could not parse response");
			}
			// Each share entry is parsed as a file, with null for the other two arguments, only to
			// derive its FileId.
			ret.add(FileHandler.parseFile(jsonElement, null, null).createFileId());
		}
		return ret;
	}

	public List<FileService> listServices() throws IOException,
			TorvozaException {
		List<Device> devices = listDevices();
		List<FileService> ret = new ArrayList<FileService>();
		for (Device device : devices) {
			// Only online devices contribute, so services on offline devices are left out of the
			// result.
			if( device.isOnline() ) {
				System.out.println("pogodevice is online");
				ret.addAll(device.getFileServices());
			}
		}
		return ret;
	}

	public List<Service> listServicesRpc() throws IOException,
			TorvozaException {
		// Makes two requests in order; the device list is handed to ServiceCreator together with
		// the service JSON.
		List<Device> devices = listDevices();

		String json = Invoker.JSON_INVOKER.invoke(new ListServicesRpc(getValtoken()));
		return ServiceCreator.listServices(json, devices);
	}

	public List<Album> listSharedAlbums() throws IOException,
			TorvozaException {
		return listAlbums(true);
	}

	public List<OwnerFile> listVisualMediaCollections() throws IOException,
			TorvozaException {
		return getCollectionsHandler().listAlbums();
	}

	public void registerDevice(
			String deviceId ) throws IOException, TorvozaException {
		RegisterDeviceRpc rpc = new RegisterDeviceRpc(getValtoken(), deviceId);
		Invoker.JSON_INVOKER.invoke(rpc);
	}

	public void removeFilesFromCollection(
			OwnerFile collection,
			List<Entity> files ) throws IOException,
			TorvozaException {
		for (Entity file : files) {
			((OwnerFile) file).removeFile();
		}
	}

	public void setScreenName(
			String screenName ) throws IOException,
			TorvozaException {
		UpdateUserRpc rpc
		 = new UpdateUserRpc(getValtoken(), screenName);
		Invoker.JSON_INVOKER.invoke(rpc);
		// The local name changes only after the RPC returns without throwing, so a failed update
		// leaves the old value.
		this.screenName = screenName;
	}

	public void subscribe(
			String skuId,
			String paymentProvider,
			String purchaseToken,
			String providerData ) throws IOException,
			TorvozaException {
		BillingSubscribeRpc rpc = new BillingSubscribeRpc(getValtoken(), skuId,
				paymentProvider, purchaseToken, providerData);
		Invoker.JSON_INVOKER.invoke(rpc);
	}

	protected void addEmail(User.Email email) {
		// Appends with no duplicate check.
		emails.add(email);
	}

}
