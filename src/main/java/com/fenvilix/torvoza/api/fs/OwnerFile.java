/*
 * Represents a file or folder in the user's own storage and passes most operations on to the
 * FileService found by serviceid, to FileHandler, or to JSON RPCs sent through Invoker. The
 * constructor settles the display name: the root entry (fileid "0") takes the service's name, and
 * a link whose name has a space at index 4 loses its first five characters. getFeature hands out
 * capability objects, mostly anonymous classes and UploadFeatureImpl that call back into this
 * instance, gated on type, link state, container status and the session user. createLinks numbers
 * new links from the highest four-digit prefix among the children, in steps of five. equals and
 * hashCode both use only the pair of fileid and serviceid.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.AlbumCollectableFeature;
import com.fenvilix.torvoza.api.entity.CachedEntityId;
import com.fenvilix.torvoza.api.entity.Collectable;
import com.fenvilix.torvoza.api.entity.CreateFolderFeature;
import com.fenvilix.torvoza.api.entity.DeleteFeature;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.PlayListCollectableFeature;
import com.fenvilix.torvoza.api.entity.RenameFeature;
import com.fenvilix.torvoza.api.entity.Searchable;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.progress.Progress;
import com.fenvilix.torvoza.api.progress.ProgressCreator;
import com.fenvilix.torvoza.api.rpc.CreateLinkRpc;
import com.fenvilix.torvoza.api.rpc.FeatureCommandRpc;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.Rpc;
import com.fenvilix.torvoza.api.sharing.Album;
import com.fenvilix.torvoza.api.sharing.AlbumHandler;
import com.fenvilix.torvoza.api.sharing.CollaborateFeature;
import com.fenvilix.torvoza.api.sharing.SendLinkFeature;
import com.fenvilix.torvoza.api.sharing.Sharee;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.fenvilix.torvoza.api.user.UserCached;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.fastpace.utils.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OwnerFile extends AbstractFile {
	private static final long serialVersionUID = -9190510471984959706L;
	/**
	 * Set once in the constructor when the "linkref" property is present; it blocks RenameFeature
	 * and picks which reference getReferenceDistilled returns.
	 */
	private boolean isLink = false;
	/**
	 * Passed to FileService.listFiles on every listing; not part of equality.
	 */
	private final String spaceid;

	public OwnerFile(String name, String fileid, String parentid, String deviceid, String serviceid,
			String filename, long size, long creationDate, long modificationDate, String thumbnail, String preview,
			TYPE type, String mimetype, String stream, long width, long height, long duration, long bitrate,
			String livestream, String mediatype, String ownerid, String spaceid, HashMap<String,String> properties) {
		super(deviceid, serviceid, modificationDate, creationDate, type, fileid, mimetype, name, filename, width,
				duration, stream, livestream, bitrate, parentid, mediatype, ownerid, thumbnail, height, preview,
				size, properties);
		this.spaceid = spaceid;

		//Override the name if this is root
		if("0".equals(fileid)) {
			FileService fs = FileService.getService(serviceid);
			if(fs != null) {
				this.name = fs.getName();
				this.filename = this.name;
			}
		}
		if(getLinkRef() != null) {
			isLink = true;
			//If the file consists "xxxx name" then subing and remove the digits.
			if(name.indexOf(' ')==4) {
				this.name = name.substring(5);
			}
		}
	}

	@Override
	public String copyFile(AbstractFile destFile) throws IOException, TorvozaException {
		return getService().copyFile(this, destFile);
	}

	public OwnerFile createFile(String folderName, TYPE type, long lastupdate) throws IOException, TorvozaException {
		return getService().createFile(this, null, folderName, type, lastupdate);
	}

	/**
	 * Lists one entry from start 0 in descending name order and reads the first four characters of
	 * its filename as a number, e.g. "0015 Song" gives 15. Returns 0 when there are no children,
	 * the filename is shorter than four characters, or those characters are not an integer;
	 * listFiles throws if this is not a directory.
	 */
	private int getLinkLastOrder() throws IOException, TorvozaException {
		FilesList files = listFiles(0,1, null, SortCriteria.Descending.NAME, null);
		if(files.size()==1) {
			String firstFilename = files.get(0).getFilename();
			if(firstFilename.length() >= 4) {
				String orderStr = firstFilename.substring(0, 4);
				try {
					int order = Integer.parseInt(orderStr);
					return order;
				} catch (NumberFormatException ex) {
					return 0;
				}
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OwnerFile other = (OwnerFile) obj;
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
		String baseUrl = HTTPUtils.getApiBaseUrl();
		FileService fs = FileService.getService(serviceid);
		if(fs != null) return fs.getApiURL();
		return baseUrl;
	}

	public Device getDevice() throws IOException, TorvozaException {
		return Device.getOwnerDeviceByIdSafe(deviceid);
	}

	@Override
	public CachedEntityId getEntityId() {
		return new CachedEntityId(this, createFileId());
	}

	@Override
	public Feature getFeature(Class<? extends Feature> feature) {
		Feature obj = null;
		if(CreateFolderFeature.Util.equals(feature)) {
			obj = isPhysicalContainer() ? new CreateFolderFeature() {
				@Override
				public OwnerFile createFolder(String folderName, String lastupdated) throws TorvozaException, IOException {
					// Creates a DIRECTORY under this file's id, stamped with the current time.
					return getService().createFile(getId(), null, folderName, TYPE.DIRECTORY, lastupdated, null, System.currentTimeMillis());
				}
				@Override
				public AbstractFile isExists(String name) {
					AbstractFile afile = OwnerFile.this.isExists(name);
					return afile;
				}
				@Override
				public AbstractFile is_Folder_Exists(String name) {
					// Always returns null in this implementation.
					return null;
				}
			} : null;
		} else if(RenameFeature.Util.equals(feature) && !isLink()) {
			obj = new RenameFeature<OwnerFile>() {
				@Override
				public OwnerFile rename(String name) throws IOException, TorvozaException {
					return OwnerFile.this.rename(name);
				}
			};
		} else if(UploadFeature.Util.equals(feature)) {
			obj = isPhysicalContainer() ? new UploadFeatureImpl() : null;
		} else if(DeleteFeature.Util.equals(feature)) {
			// The session user must be a UserCached or the cast throws. Delete is offered only
			// when this is not the root, its parent is not the user's favorites file, and its type
			// is directory, regular, symbolic link or a tag type.
			UserCached user = (UserCached) SessionProvider.getSession().getUser();
			obj = !this.fileid.equals("0") && (user.getFavoritesFile() == null || !this.parentid.equals(user.getFavoritesFile().getId()) )  && (this.type.equals(TYPE.DIRECTORY) || this.type.equals(TYPE.REGULAR) ||  this.type.equals(TYPE.SYMBOLIC_LINK) || this.type.isTag()) ?  new DeleteFeature() {
				@Override
				public void delete() throws Exception {
					// Goes through removeFile(), which removes permanently.
					removeFile();	
				}
			} : null;
		} else if(CollaborateFeature.Util.equals(feature)) {
			// Needs both a physical container and a pro user; otherwise obj stays null.
			if(isPhysicalContainer() && SessionProvider.getSession().getUser().isPro()) {
				obj = new CollaborateFeature() {
					@Override
					public Album share(List<Sharee> shareeUserList, String additonalmsg)
							throws IOException, TorvozaException {
						return OwnerFile.this.share(shareeUserList, additonalmsg);
					}

					@Override
					public Album getAlbum() {
						return OwnerFile.this.getAsAlbum();
					}
				};
			}

		} else if(SendLinkFeature.Util.equals(feature)) {
			obj = createSendLinkFeature();

		} else if(Collectable.Util.equals(feature) && ServiceUtil.isCollectionsSupported()) {
			// Empty anonymous implementations; the playlist and album branches below add a Music,
			// or Image/Video, category check.
			obj = new Collectable() {

			};
		} else if(PlayListCollectableFeature.Util.equals(feature) && ServiceUtil.isCollectionsSupported() && getCategory() == Category.Music) {
			obj = new PlayListCollectableFeature(){

			}; 
		} else if(AlbumCollectableFeature.Util.equals(feature) && ServiceUtil.isCollectionsSupported() && (getCategory() == Category.Image || getCategory() == Category.Video)) {

			obj = new AlbumCollectableFeature() {


			};
		} else if(Searchable.Util.equals(feature) && getType().isTag()) {
			// Tag types get null for Searchable instead of the superclass answer.
			obj = null;
		}

		else {
			obj = super.getFeature(feature);
		}
		return obj;
	}

	public String getLinkRef() {
		return this.getProperty("linkref");
	}

	public String getLinkRefDistilled() {
		String linkref = getLinkRef();
		// Same choice as getReferenceDistilled, reached through isLink() rather than the field.
		return isLink() ? linkref : getReference();
	}

	public AbstractFile getParent() throws IOException, TorvozaException {
		// A null parentid returns null without a service lookup.
		return parentid != null ? getService().getFileByFileId(parentid) : null;
	}

	@Override
	public Progress getProgress(String progressId) throws IOException, TorvozaException {
		return ProgressCreator.getProgress(getApiURL(), this, progressId);
	}

	private String getReference() {
		return "xcepp://" + this.getDeviceId() + ":" + this.getServiceId() + ":" + this.getId();
	}

	public String getReferenceDistilled() {
		return isLink ? this.getLinkRef() : getReference();
	}

	public FileService getService() throws IOException, TorvozaException {
		return FileService.getServiceSafe(serviceid);
	}

	public Progress getSharedProgress(String progressId) throws IOException, TorvozaException {
		// Differs from getProgress only in passing a null URL instead of getApiURL().
		return ProgressCreator.getProgress(null, this, progressId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fileid == null) ? 0 : fileid.hashCode());
		result = prime * result
				+ ((serviceid == null) ? 0 : serviceid.hashCode());
		return result;
	}

	public boolean isBeingOptimized() throws IOException, TorvozaException {
		// Reads the device's transcode queue and is true only when the current task's taskdata
		// names this serviceid and fileid. No "currtask" key returns false; a response, currtask
		// or taskdata that is not a JSON object throws IOException.
		FeatureCommandRpc rpc = new FeatureCommandRpc(SessionProvider.getSession().getValtoken(), "xcode", "listQueue");
		rpc.setParam(Rpc.Param.deviceid, deviceid);
		String body = Invoker.JSON_INVOKER.invoke(rpc);
		JsonElement jelem = HTTPUtils.parser.parse(body);
		boolean find = false;
		if(!jelem.isJsonObject()) {
			throw new IOException("Could not parse response: " + body);
		}
		JsonObject job = jelem.getAsJsonObject();
		JsonElement currtask = job.get("currtask");
		if(currtask != null) {
			if(currtask.isJsonObject()) {
				JsonElement taskData = currtask.getAsJsonObject().get("taskdata");
				if(taskData.isJsonObject()) {
					JsonObject jret = taskData.getAsJsonObject();
					String taskServiceId = JsonObjectUtil.getAsString(jret.get("serviceid"), null);
					if(taskServiceId != null && taskServiceId.equals(serviceid)) {
						String taskFileId = JsonObjectUtil.getAsString(jret.get("fileid"), null);
						if(taskFileId != null && taskFileId.equals(fileid)) {
							find = true;
						}
					}
				} else {
					throw new IOException("Could not parse response" + body);
				}
			} else {
				throw new IOException("Could not parse response" + body);
			}
		}
		return find;
	}

	public boolean isLink() {
		return isLink;
	}

	public boolean isShared() {
		// True if a public link is enabled or this file is shared as an album.
		return isPublicLinkEnabled() || this.getAsAlbum() != null;
	}

	@Override
	public boolean isTranscodeSupported() {
		// Defaults to supported; only a device reporting isTorvozaCloud turns it off, and a
		// failure to load the device is logged and leaves it true.
		boolean isSupported = true;
		try {
			Device dev = getDevice();
			if(dev.isTorvozaCloud()) {
				isSupported = false;
			}
		} catch (Exception ex) {
			Config.getLog().e("Error getting device from file", ex);
		}
		return isSupported;
	}

	@Override
	protected List<Album> listAlbums() throws IOException, TorvozaException {
		return SessionProvider.getSession().getUser().listOwnerAlbums();	
	}

	@Override
	public FilesList listFiles(Integer from, Integer to, SearchCriteria searchCriteria, SortCriteria sortCriteria,
			FilterCriteria filterCriteria) throws IOException, TorvozaException {
		// searchCriteria is not used here; this only lists.
		return listFiles(from, to, sortCriteria, filterCriteria);
	}

	public FilesList listFiles(Integer start, Integer limit, SortCriteria sort, FilterCriteria filterCriteria) throws IOException, TorvozaException {
		// isDirectory(true) must hold, else TorvozaException before any service call.
		if(!this.isDirectory(true)) {
			throw new TorvozaException("Cannot list files under a file which is not a directory");
		}
		return this.getService().listFiles(spaceid, this, start, limit, sort, filterCriteria);
	}

	public List<OwnerFile> createLinks(List<OwnerFile> files) throws IOException, TorvozaException {
		// Orders continue in steps of five: if the last child is "0010 x", three files get 15, 20
		// and 25. Each link is one RPC in list order; if one throws, the exception escapes and the
		// links already made are not returned.
		int order = this.getLinkLastOrder();
		List<OwnerFile> links = new ArrayList<OwnerFile>();
		for(OwnerFile file : files) {
			order += 5;
			links.add(this.createLink(file, order));
		}
		return links;
	}

	private OwnerFile createLink(OwnerFile file, int order) throws IOException, TorvozaException {

		// Pads to four digits by prefixing "000" and keeping the last four characters: 5 gives
		// "0005", 25 gives "00025" then "0025"; orders above 9999 keep only their last four
		// digits, so 10005 gives "0005".
		String baseName = "000" + order;
		baseName = baseName.substring(baseName.length() - 4) + " " + file.getName();
		// The same prefixed name goes in as both name and filename; the target is
		// file.getReferenceDistilled(), so linking a link points at its linkref.
		CreateLinkRpc rpc = new CreateLinkRpc(SessionProvider.getSession().getValtoken(), this.getDeviceId(), this.getServiceId(), this.getId(), baseName, baseName, file.getTitle(), file.getReferenceDistilled());
		String content = new Invoker(getApiURL(), Invoker.Output.json).invoke(rpc);

		// The response must be a JSON object whose "file" entry is parsed with this file's device
		// and service ids.
		JsonElement jelem = HTTPUtils.parser.parse(content);
		JsonElement jobj = jelem.getAsJsonObject().get("file");

		return FileHandler.parseFile(jobj, this.getDeviceId(), this.getServiceId());
	}

	@Override
	public AbstractFile move(AbstractFile target) throws IOException, TorvozaException {		
		// Moves under the current name.
		return FileHandler.move(getApiURL(), this, target, this.getName());
	}

	@Override
	public AbstractFile move(AbstractFile target, String newName) throws IOException, TorvozaException {
		return FileHandler.move(getApiURL(), this, target, newName);
	}

	@Override
	public void reloadThumbnail() {
		// Refetches only for a photo album, a missing thumbnail on music, image or video, or a
		// missing preview on music or image; it fetches through HTTPUtils.getApiBaseUrl rather
		// than getApiURL. Any error is logged and the fields stay unchanged.
		try {
			boolean album = type == TYPE.PHOTO_ALBUM;
			boolean thumb = (thumbnail == null || thumbnail.equals("")) && (Category.Music.equals(this.getCategory()) || Category.Image.equals(this.getCategory()) || Category.Video.equals(this.getCategory()));
			boolean pre = (preview == null || preview.equals("")) && (Category.Music.equals(this.getCategory()) || Category.Image.equals(this.getCategory()));
			if (album || thumb || pre) {
				OwnerFile ret = FileHandler.getFileByFileId(HTTPUtils.getApiBaseUrl(), this.getId(), getDevice(), this.getService());
				this.thumbnail = ret.getThumbnail();
				System.out.println("thumbnail"+thumbnail);
				this.preview = ret.getPreview();
			}
		} catch (Exception e) {
			Config.getLog().e("Error reloading file: "+this.name, e);
		}
	}

	@Override
	public void reloadTranscode() {
		try {
			// Refetches the file and copies only stream and livestream; errors are logged and the
			// fields stay unchanged.
			OwnerFile ret = FileHandler.getFileByFileId(HTTPUtils.getApiBaseUrl(), this.getId(), getDevice(), this.getService());

			this.stream = ret.getStream();
			this.livestream = ret.getLivestream();

		} catch (Exception e) {
			Config.getLog().e("Error reloading file: "+this.name, e);
		}
	}

	@Override
	public void removeFile() throws IOException, TorvozaException {
		removeFile(true);
	}

	public void removeFile(boolean permanently) throws IOException, TorvozaException {
		// Server removal runs first, so if it throws nothing local is touched; afterwards
		// playlists and albums are dropped from the user's cached collections, a public link is
		// disabled and an owner album is removed.
		FileHandler.removeFile(getApiURL(), this, deviceid, serviceid, permanently);	
		if (this.type.equals(TYPE.MUSIC_PLAYLIST))
			SessionProvider.getSession().getUser().listMusicCollections().remove(this);
		if (this.type.equals(TYPE.PHOTO_ALBUM))
			SessionProvider.getSession().getUser().listVisualMediaCollections().remove(this);
		if(this.isPublicLinkEnabled()) {
			this.disablePublicLink();
		}
		Album ownerAlbum = this.getAsAlbum();
		if(ownerAlbum != null) {
			ownerAlbum.remove();
		}
	}
	@Override
	public OwnerFile rename(String name) throws IOException, TorvozaException {
		// After the server rename, the file is re-read by id from the service named in the result;
		// this instance's name is updated, its filename is not.
		OwnerFile ret = FileHandler.rename(getApiURL(), this, name);
		FileService fs = FileService.getService(ret.getServiceId());
		ret =   fs.getFileByFileId(ret.getId());
		this.name = name;
		return  ret;
	}

	public void requestTranscode() throws TorvozaException, IOException {
		//Request an optimize
		FeatureCommandRpc sendRPC = new FeatureCommandRpc(SessionProvider.getSession().getValtoken(), "xcode", "addQueue");
		sendRPC.setParam(Rpc.Param.tasktype, "stream");
		sendRPC.setParam(Rpc.Param.priority, "-999");
		sendRPC.setParam(Rpc.Param.deviceid, deviceid);
		sendRPC.setParam(Rpc.Param.serviceid, getServiceId());
		sendRPC.setParam(Rpc.Param.fileid, getId());
		Invoker.JSON_INVOKER.invoke(sendRPC);

	}

	@Override
	public FilesList searchFiles(Integer from, Integer to, SearchCriteria searchCriteria, SortCriteria sortCriteria) throws IOException, TorvozaException {
		return FileHandler.searchFiles(this.getApiURL(), this, from, to, searchCriteria, sortCriteria);
	}

	public Album share(List<Sharee> shareeUserList) throws IOException, TorvozaException {
		return AlbumHandler.shareFile(this, shareeUserList);
	}

	public Album share(List<Sharee> shareeUserList, String additonalmsg) throws IOException, TorvozaException {
		return AlbumHandler.shareFile(this, shareeUserList, additonalmsg);
	}

	/**
	 * Inner class bound to the enclosing file; getFeature hands it out only for physical
	 * containers. Free space is the value held on the Service object when it was parsed.
	 */
	protected class UploadFeatureImpl implements UploadFeature {

		@Override
		public OwnerFile createFile(File localFile, String fileName, long lastupdate) throws IOException, TorvozaException {
			return getService().createFile(getId(), localFile, fileName, lastupdate);
		}

		@Override
		public long getFreeSpace() {
			return FileService.getService(serviceid).getFreeSpace();
		}

		@Override
		public boolean isRebindAfterUpload() {
			return true;
		}

		@Override
		public boolean isExists(String name) {
			AbstractFile abstrFile = OwnerFile.this.isExists(name);
			return abstrFile != null;
		}

	}
}
