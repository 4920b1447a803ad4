/*
 * Represents a file or folder inside an album shared with the user, and picks the operations it
 * offers from that album's state. The albumid field is not set by the constructor and must be set
 * afterwards with setAlbumid; listFiles, rename, createFile and FileIdShared each pass it on to
 * the files they produce. getFeature offers folder creation, upload and delete only when the album
 * is writable, and leaving the share only on the album root. Server calls use getApiURL, which
 * tries the file's own URL first, then the album root's, then the global base URL.
 */
package com.fenvilix.torvoza.api.sharing;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.CachedEntityId;
import com.fenvilix.torvoza.api.entity.CreateFolderFeature;
import com.fenvilix.torvoza.api.entity.DeleteFeature;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.FileHandler;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.FilesList;
import com.fenvilix.torvoza.api.progress.Progress;
import com.fenvilix.torvoza.api.progress.ProgressCreator;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.fenvilix.torvoza.api.upload.UploadProgress;

import info.fastpace.utils.Config;
import info.fastpace.utils.MimeType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class SharedFile extends AbstractFile implements Serializable {

	private static final long serialVersionUID = -7928145249265674929L;
	/**
	 * Created on the first listFiles call; it is transient, so a deserialized file builds a new
	 * handler the next time it lists.
	 */
	private transient SharedFileHandler handler = null;
	private final String apiurl;
	/**
	 * getParentAlbum, isAlbumWritable, isRoot, getApiURL and getEntityId all reach the album
	 * through this id.
	 */
	private String albumid;

	public SharedFile(String deviceid, 
			String serviceid, 
			long size, 
			long modified, 
			TYPE type, 
			String fileid, 
			String filename, 
			String name, 
			String mimetype, 
			long xcstamp, 
			long mdstamp, 
			String stream, 
			String streamtype, 
			long origtime, 
			String parentid, 
			String livestream, 
			String flvstream, 
			String preview, 
			long tnstamp, 
			String thumbnail, 
			long mtime,
			String apiurl) {
		super(deviceid, serviceid, size, modified, type, fileid, filename, name, mimetype, xcstamp, mdstamp, stream, streamtype, origtime, parentid, livestream, flvstream, preview, tnstamp, thumbnail, mtime, null);
		this.apiurl = apiurl;
	}

	@Override
	public String copyFile(AbstractFile targetFolder) throws IOException, TorvozaException {
		return FileHandler.copyFile(null, this, targetFolder);
	}

	/**
	 * Creates the entry on the server with this file's id as its parent and a MIME type guessed
	 * from the name. The album id is then copied on so the new entry resolves to the same album;
	 * the cast expects FileHandler to return a SharedFile.
	 */
	private AbstractFile createFile(String fname, TYPE type, long modified) throws IOException, TorvozaException {
		MimeType mimetype = MimeType.getMimeTypeFromFilename(fname);
		SharedFile file = (SharedFile) FileHandler.createFile(getApiURL(), fileid, deviceid, serviceid, fname, type, null, null, mimetype.getMimetype(), modified);
		file.setAlbumid(albumid);
		return file;
	}

	/**
	 * Identity is the file id plus the service id only; the device id and album id are ignored, so
	 * the same file reached through two albums compares equal here, unlike with FileIdShared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SharedFile other = (SharedFile) obj;
		if (fileid == null) {
			if (other.fileid != null)
				return false;
		} else if (!fileid.equals(other.fileid))
			return false;
		if (serviceid == null) {
			if (other.serviceid != null)
				return false;
		} else if (!serviceid.equals(other.serviceid))
			return false;
		return true;
	}

	@Override
	public String getApiURL() {
		if (apiurl != null) {
			return this.apiurl;
		}
		// Example: a file without its own URL in an album whose root has URL X returns X. If the
		// root itself has no URL, asking the root would call back into this method, so the root !=
		// this check sends it to the base URL instead.
		String parentApi = HTTPUtils.getApiBaseUrl();
		Album parentAlbum = getParentAlbum();
		if (parentAlbum != null) {
			AbstractFile root = parentAlbum.getRoot();
			if (root != this) {
				parentApi = root.getApiURL();
			}
		}
		return parentApi;
	}

	@Override
	public CachedEntityId getEntityId() {
		// The id includes the album id, so FileIdShared.buildEntity can later restore the album
		// link.
		return new CachedEntityId(this, new FileIdShared(albumid, fileid, getServiceId(), getDeviceId()));
	}

	@Override
	public Feature getFeature(Class<? extends Feature> featureClass) {
		Feature feature = null;

		// Each branch handles one feature class, and classes not named here fall through to the
		// inherited features. A null result means the feature is unsupported.
		if (CreateFolderFeature.Util.equals(featureClass)) {
			// Folder creation needs a physical container and an album whose perms value is exactly
			// 1; upload uses the same test.
			if (isPhysicalContainer() && isAlbumWritable()) {
				feature = new CreateFolderFeature() {

					@Override
					public AbstractFile createFolder(String name, String safe) throws TorvozaException, IOException {
						return createFile(name, TYPE.DIRECTORY, System.currentTimeMillis());
					}

					@Override
					public AbstractFile isExists(String name) {
						return SharedFile.this.isExists(name);
					}

					@Override
					public AbstractFile is_Folder_Exists(String name) {
						return null;  //NOT SUPPORTED
					}
				};
			}

		} else if (UploadFeature.Util.equals(featureClass)) {
			if (isPhysicalContainer() && isAlbumWritable())
				feature = new UploadFeatureImpl();
		} else if (SendLinkFeature.Util.equals(featureClass)) {
			feature = createSendLinkFeature();
		} else if (DeleteFeature.Util.equals(featureClass)) {
			if (!isAlbumWritable())
				return null;
			// Example: in a writable album, a regular file gets delete, but null is returned for
			// the album root, for a file id of "0", and for any type other than DIRECTORY or
			// REGULAR.
			if (isRoot() || fileid.equals("0") || (!type.equals(AbstractFile.TYPE.DIRECTORY) && !type.equals(AbstractFile.TYPE.REGULAR))) {
				return null;
			}
			feature = new DeleteFeature() {

				@Override
				public void delete() throws Exception {
					removeFile();
				}
			};
		} else if (RemoveMeFromShareFeature.Util.equals(featureClass)) {
			// Only the album root offers leaving the share, and it names this file's own album as
			// the one to leave.
			if (isRoot()) {
				feature = new RemoveMeFromShareFeature() {

					@Override
					public Album getAlbumToRemove() {
						return getParentAlbum();
					}
				};
			}
		} else {
			feature = super.getFeature(featureClass);
		}

		return feature;
	}

	public Album getParentAlbum() {
		return Album.getAlbum(this.albumid);
	}

	@Override
	public Progress getProgress(String label) throws IOException, TorvozaException {
		return ProgressCreator.getProgress(null, this, label);
	}

	public FileService getService() {
		try {
			// Scans the device's file services for the one whose id matches; an exception is
			// logged and, like finding no match, gives null.
			for (FileService fs : Device.getDevice(deviceid).getFileServices()) {
				if (fs.getId().equals(serviceid)) {
					return fs;
				}
			}
		} catch (Exception e) {
			Config.getLog().e("", e);
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fileid == null) ? 0 : fileid.hashCode());
		result = prime * result + ((serviceid == null) ? 0 : serviceid.hashCode());
		return result;
	}

	public boolean isAlbumWritable() {
		Album parentAlbum = getParentAlbum();
		// A missing album counts as not writable; otherwise only a perms value of exactly 1 makes
		// it writable.
		return parentAlbum != null && parentAlbum.getPerms() == 1;
	}

	@Override
	protected List<Album> listAlbums() throws IOException, TorvozaException {
		return SessionProvider.getSession().getUser().listSharedAlbums();
	}

	@Override
	public FilesList listFiles(Integer offset, Integer maxcount, SearchCriteria searchCrit, SortCriteria sortCrit, FilterCriteria filterCrit) throws IOException, TorvozaException {
		if (handler == null) {
			handler = SharedFileHandler.getInstance(deviceid, serviceid);
		}

		FilesList files = handler.listFiles(this, offset, maxcount, searchCrit, sortCrit, filterCrit);
		// Listed children arrive without an album id, so each SharedFile in the page gets this
		// one's, and their writability and root checks then use the same album.
		for (AbstractFile f : files) {
			if (f instanceof SharedFile) {
				((SharedFile) f).setAlbumid(albumid);
			}
		}
		return files;
	}

	@Override
	public AbstractFile move(AbstractFile targetFolder) throws IOException, TorvozaException {
		return FileHandler.move(getApiURL(), this, targetFolder, name);
	}

	@Override
	public AbstractFile move(AbstractFile folder, String newname) throws IOException, TorvozaException {
		return FileHandler.move(getApiURL(), this, folder, newname);
	}

	@Override
	public void reloadThumbnail() {
		try {
			boolean needsThumbnail = false;
			// A reload is needed when the thumbnail is empty for music, image or video, or the
			// preview is empty for music or image. For example, an image with a thumbnail but no
			// preview still triggers it. One server fetch then refreshes both fields; on error the
			// old values stay and the failure is only logged.
			if (thumbnail == null || thumbnail.equals("")) {
				if (Category.Music.equals(getCategory()) || Category.Image.equals(getCategory()) || Category.Video.equals(getCategory())) {
					needsThumbnail = true;
				}
			}
			if (preview == null || preview.equals("")) {
				if (Category.Music.equals(getCategory()) || Category.Image.equals(getCategory())) {
					needsThumbnail = true;
				}
			}
			if (needsThumbnail) {
				SharedFile reloadedFile = SharedFileHandler.getInstance(deviceid, serviceid).getFileByFileId(getApiURL(), fileid);
				thumbnail = reloadedFile.getThumbnail();
				preview = reloadedFile.getPreview();
			}
		} catch (Exception e) {
			Config.getLog().e("Error reloading file: " + name, e);
		}
	}

	@Override
	public void reloadTranscode() {
		try {
			// Always refetches from the server, but only stream and livestream are refreshed; the
			// other stream fields keep their old values.
			SharedFile reloadedFile = SharedFileHandler.getInstance(deviceid, serviceid).getFileByFileId(getApiURL(), fileid);
			stream = reloadedFile.getStream();
			livestream = reloadedFile.getLivestream();
		} catch (Exception e) {
			Config.getLog().e("Error reloading file: " + name, e);
		}
	}

	@Override
	public void removeFile() throws IOException, TorvozaException {
		FileHandler.removeFile(null, this, deviceid, serviceid, true);
	}

	@Override
	public AbstractFile rename(String newname) throws IOException, TorvozaException {
		// The renamed file comes back from the server without an album id, so it is given this
		// one's.
		SharedFile result = FileHandler.rename(getApiURL(), this, newname);
		if (result instanceof SharedFile) {
			(result).setAlbumid(albumid);
		}
		return result;
	}

	@Override
	public FilesList searchFiles(Integer offset, Integer maxcount, SearchCriteria filterCrit, SortCriteria sortCrit) throws IOException, TorvozaException {
		return FileHandler.searchFiles(getApiURL(), SessionProvider.getSession(), this, offset, maxcount, filterCrit, sortCrit);
	}

	public void setAlbumid(String albumid) {
		this.albumid = albumid;
	}

	public UploadProgress uploadFile(File file, TYPE type, AbstractFile parent, long lastModifiedDate) throws IOException, TorvozaException, InterruptedException {
		// Creates the server entry first, then runs the upload on a new thread and returns its
		// progress right away; the caller follows completion through the returned UploadProgress.
		AbstractFile newFile = createFile(file.getName(), type, lastModifiedDate);
		UploadProgress progress = new UploadProgress(getApiURL(), file, newFile, newFile.getMimetype(), false);
		Thread thread = new Thread(progress);
		thread.start();
		return progress;
	}

	/**
	 * Blocks until the upload ends, then fetches the new file by id and reports success only when
	 * the server size equals the local length, for example 1048576 bytes on both sides. Failures
	 * throw rather than returning false.
	 */
	public boolean uploadFileSync(File file, TYPE type, long lastModifiedDate) throws Exception {
		AbstractFile newFile = createFile(file.getName(), type, lastModifiedDate);
		(new UploadProgress(getApiURL(), file, newFile, newFile.getMimetype(), false)).upload();
		// Check
		SharedFileHandler fileHandler = SharedFileHandler.getInstance(deviceid, serviceid);
		AbstractFile result = fileHandler.getFileByFileId(getApiURL(), newFile.getId());
		return result.getSize() == file.length();
	}

	private boolean isRoot() {
		Album parentAlbum = getParentAlbum();
		// Uses the fileid-plus-serviceid equality above, so a separately loaded copy of the root
		// still counts as the root.
		return parentAlbum != null && equals(parentAlbum.getRoot());
	}

	/**
	 * Backs the upload feature that getFeature offers. It reuses the outer createFile, so uploads
	 * land under this folder and carry its album id; the title, not the local file's name, becomes
	 * the name on the server.
	 */
	protected class UploadFeatureImpl implements UploadFeature {

		@Override
		public long getFreeSpace() {
			return getService().getFreeSpace();
		}

		@Override
		public boolean isExists(String name) {
			return SharedFile.this.isExists(name) != null;
		}

		@Override
		public AbstractFile createFile(File file, String title, long lastModified) throws IOException, TorvozaException {
			return SharedFile.this.createFile(title, TYPE.REGULAR, lastModified);
		}

		@Override
		public boolean isRebindAfterUpload() {
			return true;
		}
	}

}
