package com.fenvilix.torvoza.api.user;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.FileId;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.sharing.Album;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Represents a torvoza user
 */
public interface User {

	public static class Email implements Serializable {
		private static final long serialVersionUID = 967607928587068532L;
		private final String address;
		private final boolean isDefault;
		private final boolean isValidated;
		public Email(String address, boolean isDefault, boolean isValidated) {
			this.address = address;
			this.isDefault = isDefault;
			this.isValidated = isValidated;
		}
		public String getAddress() {
			return address;
		}
		public boolean isDefault() {
			return isDefault;
		}
		public boolean isValidated() {
			return isValidated;
		}
	}
	
	/**
	 * Add file(s) to a collection.
	 * @param colFileId The collection
	 * @param fileIds
	 * @throws IOException
	 * @throws TorvozaException
	 */
	List<OwnerFile> addToCollection(OwnerFile colFileId, List<OwnerFile> fileIds) throws IOException, TorvozaException;

	/**
	 * Ask to create a new url for redirection to the supplied file.
	 * @param fileId
	 * @param privateUrl
	 * @return A url for the torvoza go
	 * @throws IOException
	 * @throws TorvozaException
	 */
	String generateGoUrl(final String fileId, final boolean privateUrl) throws IOException, TorvozaException;

	/**
	 * Get the current cloud {@link Plan}.
	 * @return the current plan
	 */
	Plan getCloudTrialPlan();

	/**
	 * Get alias linked to email account.
	 * @return alias linked to email account. 
	 */
	String getEmail();

	/**
	 * Get emails associated with account.
	 * @return list of email addresses associated with account and its attributes. 
	 */
	List<Email> getEmails();

	/**
	 * Get the screen name for the user.
	 * @return the screen name for the user.
	 */
	String getScreenName();

	/**
	 * Get user user id.
	 * @return user user id
	 */
	String getUserid();

	/**
	 * If this was fetched as a {@link UserCached} object, this user may be a pro member.
	 * @return true if this is a pro user.
	 */
	boolean isPro();

	/**
	 * Can this user bill with SPRINT?
	 * @return true if the user can use SPRINT billing.
	 */
	boolean isSprintBillingSupported();

	
	boolean isToOfferUnlimited();

	Album getAlbumByName(Boolean isShared, String name) throws IOException,	TorvozaException;

	List<Album> listAlbums(Boolean isShared) throws IOException, TorvozaException;

	/**
	 * Get the ids of the user's public links.
	 */
	LinkedHashSet<FileId> listPublicLinks() throws IOException, TorvozaException;

	/**
	 * Get all devices available to the user.
	 * @return user's devices
	 * @throws IOException
	 * @throws TorvozaException
	 */
	List<Device> listDevices() throws IOException, TorvozaException;

	/**
	 * Get user's Favorites collection.
	 * @return list of user's favorites
	 * @throws IOException
	 * @throws TorvozaException
	 */
	List<OwnerFile> listFavorites() throws IOException, TorvozaException;

	/**
	 * Get user's files collections
	 * @throws IOException
	 * @throws TorvozaException
	 */
	List<OwnerFile> listFilesCollections() throws IOException, TorvozaException;

	/**
	 * Get user's music collections
	 * @throws IOException
	 * @throws TorvozaException
	 */
	List<OwnerFile> listMusicCollections() throws IOException, TorvozaException;

	/**
	 * Get user's services
	 * @throws IOException
	 * @throws TorvozaException
	 */
	List<FileService> listServices() throws IOException, TorvozaException;

	List<OwnerFile> listVisualMediaCollections() throws IOException, TorvozaException;

	/**
	 * Register a device.
	 * @param name Name of the device
	 * @throws IOException
	 * @throws TorvozaException
	 */
	void registerDevice(String name) throws IOException, TorvozaException;

	/**
	 * Remove file(s) from a collection.
	 * @param colFile The collection
	 * @param fileIds
	 * @throws IOException
	 * @throws TorvozaException
	 */
	void removeFilesFromCollection(final OwnerFile colFile, final List<Entity> fileIds)
			throws IOException, TorvozaException;

	/**
	 * Set the given screen name to the current user
	 * @param screenName New screen name to the current user
	 * @throws IOException
	 * @throws TorvozaException
	 */
	void setScreenName(String screenName) throws IOException,
			TorvozaException;

	OwnerFile createNewMusicFileCollection(String name) throws IOException,
			TorvozaException;

	OwnerFile createNewFileCollection(String name) throws IOException,
			TorvozaException;

	OwnerFile createNewVisualMediaCollection(String name)
			throws IOException, TorvozaException;


	/**
	 * List all the sharing albums
	 * @throws IOException
	 * @throws TorvozaException
	 */
	List<Album> listSharedAlbums() throws IOException, TorvozaException;

	/**
	 *  List all the owner specific albums
	 * @throws IOException
	 * @throws TorvozaException
	 */
	List<Album> listOwnerAlbums() throws IOException, TorvozaException;

	

}
