/*
 * Models one remote file or folder and derives everything else from it: file, download, stream,
 * preview and thumbnail URLs, feature objects, and public link state. The fields are set once in
 * the constructor; only size can change afterwards, through setSize. Subclasses supply the API
 * URL, listing, search, moving, copying and the other abstract operations. Most of the URLs in
 * this class go through getFilesServiceUrl, which needs an active session token. The public-link
 * methods call the server with an RPC, cache the enabled flag, and keep the session user's
 * public-link list in step.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.DownloadFeature;
import com.fenvilix.torvoza.api.entity.EntityBase;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.entity.Searchable;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.iterator.FileIterator;
import com.fenvilix.torvoza.api.iterator.IterableIteratorAdapter;
import com.fenvilix.torvoza.api.printing.PrintFeature;
import com.fenvilix.torvoza.api.printing.PrinterService;
import com.fenvilix.torvoza.api.printing.PrintingOptions;
import com.fenvilix.torvoza.api.progress.Progress;
import com.fenvilix.torvoza.api.rpc.DisableShareRpc;
import com.fenvilix.torvoza.api.rpc.EnableShareRpc;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.UpdateFileRpc;
import com.fenvilix.torvoza.api.sharing.Album;
import com.fenvilix.torvoza.api.sharing.SendLinkFeature;
import com.fenvilix.torvoza.api.user.UserUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import info.fastpace.utils.Config;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractFile extends EntityBase implements
		FileProvider {

	private static final long serialVersionUID = 2433204951592013083L;
	protected long size;
	protected final long modificationTime;
	protected final TYPE type;
	protected final String fileid;
	protected final String serviceid;
	protected final String deviceid;
	protected String filename;
	protected String name;
	protected final String mimetype;
	private final Category category;
	protected final long xcstamp;
	protected final long mdstamp;
	protected String stream;
	protected final String streamtype;
	protected final long origtime;

	protected final String parentid;
	protected String livestream;
	protected final String flvstream;
	protected String preview;
	protected final long tnstamp;
	protected String thumbnail;
	protected final long creationTime;
	private final HashMap<String, String> properties;
	/**
	 * Cached public-link state: null means not yet known, and isPublicLinkEnabled then fills it in
	 * lazily. generatePublicLink and disablePublicLink overwrite it after a successful RPC.
	 */
	private AtomicReference<Boolean> isPublicLinkEnabled = new AtomicReference<Boolean>();
	

	protected AbstractFile(String deviceid, String serviceid, long size,
			long modificationTime, TYPE type, 
			String fileid, String filename, String name, String mimetype, 
			long xcstamp, long mdstamp, String stream, String streamtype, long origtime,
			String parentid, String livestream, String flvstream,
			String preview, long tnstamp, String thumbnail, 
			long creationTime, HashMap<String,String> properties) {
		this.size = size;
		this.modificationTime = modificationTime;
		this.type = type;
		this.fileid = fileid;
		this.serviceid = serviceid;
		this.deviceid = deviceid;
		this.filename = filename;
		this.name = name;
		this.mimetype = mimetype;
		
		// Only REGULAR files are classified from their MIME type; every directory or virtual type
		// is Unknown, so none of them counts as printable.
		category = TYPE.REGULAR.equals(type) ? Category.parse(this.mimetype) : Category.Unknown;
		
		this.xcstamp = xcstamp;
		this.mdstamp = mdstamp;
		this.stream = stream;
		this.streamtype = streamtype;
		this.origtime = origtime;
		this.parentid = parentid;
		this.livestream = livestream;
		this.flvstream = flvstream;
		this.preview = preview;
		this.tnstamp = tnstamp;
		this.thumbnail = thumbnail;
		this.creationTime = creationTime;
		this.properties = properties;
	}

	public abstract String copyFile(AbstractFile parentFile) throws IOException,
			TorvozaException;

	/**
	 * Identifies the file by file id, service id and device id. The public-link list is searched
	 * with this value.
	 */
	public FileId createFileId() {
		FileId fid = new FileId(fileid, getServiceId(), getDeviceId());
		return fid;
	}

	/**
	 * Every method of the returned feature forwards to this file, so the feature and the file
	 * share one cached link state.
	 */
	protected SendLinkFeature createSendLinkFeature() {
		return new SendLinkFeature(){
			public void disablePublicLink() throws IOException,
					TorvozaException {
				AbstractFile.this.disablePublicLink();
			}

			public String generatePublicLink() throws IOException,
					TorvozaException {
				return AbstractFile.this.generatePublicLink();
			}

			public boolean isPhysicalContainer() {
				return AbstractFile.this.isPhysicalContainer();
			}

			public boolean isPublicLinkEnabled() {
				return AbstractFile.this.isPublicLinkEnabled();
			}
			
		};
	}

	/**
	 * The cached flag and the user's link list change only after the RPC returns; if invoke
	 * throws, both stay as they were.
	 */
	public void disablePublicLink() throws IOException, TorvozaException {
		DisableShareRpc rpc = new DisableShareRpc(
				SessionProvider.getSession().getValtoken(),
				getDeviceId(), getServiceId(),
				getId());
		Invoker.JSON_INVOKER.invoke(rpc);
		isPublicLinkEnabled.set(Boolean.FALSE);
		SessionProvider.getSession().getUser().listPublicLinks().remove(
				getEntityId());
	}


	/**
	 * Asks the server to share the file and returns the "url" member of the JSON reply. A reply
	 * that is not a JSON object ends in an IOException before any local state changes.
	 */
	public String generatePublicLink() throws IOException, TorvozaException {
		EnableShareRpc rpc = new EnableShareRpc(
				SessionProvider.getSession().getValtoken(), getDeviceId(),
				getServiceId(), getId());
		String json = Invoker.JSON_INVOKER.invoke(rpc);
		JsonElement jsonElement = HTTPUtils.parser.parse(json);
		if (!jsonElement.isJsonObject())
			throw new IOException("Could not parse response");
		String url = JsonObjectUtil.getAsString(jsonElement.getAsJsonObject()
				.get("url"));
		// Updating the cache and the user's list here means a later isPublicLinkEnabled call gets
		// TRUE without asking UserUtils again.
		isPublicLinkEnabled.set(Boolean.TRUE);
		SessionProvider.getSession().getUser().listPublicLinks().add(
				createFileId());
		return url;
	}

	/**
	 * Returns the "album" property, or an empty string when there are no properties or no such
	 * key; getArtist follows the same rule.
	 */
	public String getAlbum() {
		HashMap<String, String> properties = getProperties();
		if (properties != null) {
			String propertyValue = properties.get("album");
			if (propertyValue != null) {
				return propertyValue;
			}
		}
		return "";
	}

	public abstract String getApiURL();

	public String getArtist() {
		HashMap<String, String> properties = getProperties();
		if (properties != null) {
			String propertyValue = properties.get("artist");
			if (propertyValue != null) {
				return propertyValue;
			}
		}
		return "";
	}

	/**
	 * Finds the album whose root has the same service id and file id as this file. Returns null
	 * when nothing matches, and also when listing fails, in which case the exception is logged.
	 */
	public Album getAsAlbum() {
		try {
			for (Album album : listAlbums()) {
				AbstractFile rootFile = album.getRoot();
				if (rootFile != null) {
					if (getServiceId().equals(rootFile.getServiceId())
							&& getId().equals(rootFile.getId())) {
						return album;
					}
				}
			}
		} catch (Exception e) {
			Config.getLog().w("Failed gettting file as album", e);
			return null;
		}

		return null;
	}

	/**
	 * Adapter that sends listFiles calls to searchFiles, so a FileIterator pages through search
	 * results; the filter criteria are dropped.
	 */
	public FileProvider getAsSearchableFileProvider() {
		return new FileProvider() {

			public FilesList listFiles(final Integer offset, Integer limit,
					SearchCriteria searchCriteria, SortCriteria sortCriteria,
					FilterCriteria filterCriteria) throws java.io.IOException,
					TorvozaException {
				return AbstractFile.this.searchFiles(offset, limit, searchCriteria, sortCriteria);
			}
		};
	}

	public Category getCategory() {
		return category;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getDeviceId() {
		return deviceid;
	}

	public String getDownloadUrl() {
		return getFileUrl() + "/dl";
	}

	/**
	 * Picks a feature by its class. A matched class whose condition fails returns null and does
	 * not fall through to super.getFeature; only classes that match no branch reach the
	 * superclass.
	 */
	@Override
	public Feature getFeature(Class<? extends Feature> featureClass) {
		Feature result = null;
		if (FileAggregator.Util.equals(featureClass)) {
			if (isDirectory(true)){
				result = new FileAggregatorImpl();
			}
		} else if (Refresh.Util.equals(featureClass)) {
			if (isDirectory(true)){
				// Directories get a refresh that does nothing and reports itself as non-blocking.
				result = new Refresh(){

					public void cancel() {
					}

					public boolean isRefreshBlocking() {
						return false;
					}

					public void refresh(Observer<?> observer) {
					}};
			}
		} else if (Searchable.Util.equals(featureClass)) {
			if (isDirectory(true)){
				result = new Searchable.Util.SearchableImpl<AbstractFile>() {

					@Override
					public Iterator<AbstractFile> createFileIterator() {
						return new FileIterator(AbstractFile.this.getAsSearchableFileProvider(),
								searchCriteria, getSortCriteria(), null);
					}

					@Override
					public boolean isSortCriteriaSupported() {
						return true;
					}
				};
			}
		} else if (DownloadFeature.Util.equals(featureClass)) {
			// Virtual directories have no download. For a real directory the download name gets
			// ".zip", so a folder "Docs" downloads as "Docs.zip".
			if (!type.isVirtualDirectory()) {
				result = new DownloadFeature() {

					@Override
					public String getDownloadName() {
						String downloadName = AbstractFile.this.getName();
						return AbstractFile.this.isDirectory(false) ? downloadName + ".zip"
								: downloadName;
					}

					@Override
					public long getSize() {
						return AbstractFile.this.getSize();
					}

					@Override
					public String getUrl() {
						return AbstractFile.this.getDownloadUrl();
					}
				};
			}
		} else if (PrintFeature.Util.equals(featureClass)){
			// Only printable categories qualify, and category is Unknown for every type except
			// REGULAR.
			if (isPrintable()){
				result = new PrintFeature() {
					
					@Override
					public String getFiledurl() {
						return "pp://"+AbstractFile.this.getDeviceId()+":"+AbstractFile.this.getServiceId()+":"+AbstractFile.this.getId();
					}
				};
			}
		} else {
			result = super.getFeature(featureClass);
		}
		return result;
	}

	public String getFileUrl() {
		return getFilesServiceUrl() + fileid;
	}

	public String getFilename() {
		return filename;
	}

	public String getFilenameUrl() {
		return getFilesServiceUrl() + fileid + "/" + filename;
	}

	/**
	 * Builds the base for file URLs: every "/api" in the API URL becomes "/files", a slash is
	 * added if missing, then come the session token, device id and service id, each followed by a
	 * slash. So ".../api" gives ".../files/<token>/<device>/<service>/".
	 */
	protected String getFilesServiceUrl() {
		String url = getApiURL().replace("/api", "/files");
		if (url.charAt(url.length() - 1) != '/') {
			url += "/";
		}
		return url + SessionProvider.getSession().getValtoken() + "/" + deviceid + "/"
				+ serviceid + "/";
	}

	public String getFlvUrl() {
		// This and the other stream, preview and thumbnail URL getters return null when the path
		// is null or empty, and otherwise append it to the files-service base.
		return flvstream != null && !flvstream.equals("") ? getFilesServiceUrl()
				+ flvstream
				: null;
	}

	public String getHlsUrl() {
		return livestream != null && !livestream.equals("") ? getFilesServiceUrl()
				+ livestream
				: null;
	}

	public String getId() {
		return fileid;
	}

	public String getLivestream() {
		return livestream;
	}

	public String getMimetype() {
		return mimetype;
	}

	public long getModificationTime() {
		return this.modificationTime;
	}

	public String getName() {
		return this.name;
	}

	public long getOrigtime() {
		return origtime;
	}

	public String getParentId() {
		return parentid;
	}

	public String getPreview() {
		return preview;
	}

	/**
	 * The key is built from device, service and file ids, so it is unique per file. The "_pv" and
	 * "_tn" suffixes keep preview and thumbnail keys apart.
	 */
	public String getPreviewUniqueRepresentation() {
		return "pp_file_" + deviceid + "_" + serviceid + "_" + fileid + "_pv";
	}

	public String getPreviewUrl() {
		return preview != null && !preview.equals("") ? getFilesServiceUrl()
				+ preview : null;
	}

	public abstract Progress getProgress(String src) throws IOException,
			TorvozaException;

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public String getProperty(String key) {
		// Safe when no properties map was given: returns null rather than throwing.
		return getProperties() == null ? null : getProperties().get(key);
	}

	public String getServiceId() {
		return serviceid;
	}

	public long getSize() {
		return size;
	}

	public String getStream() {
		return stream;
	}

	public String getStreamUrl() {
		return stream != null && !stream.equals("") ? getFilesServiceUrl()
				+ stream : null;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getThumbnailUniqueRepresentation() {
		return "pp_file_" + deviceid + "_" + serviceid + "_" + fileid + "_tn";
	}

	public String getThumbnailUrl() {
		return thumbnail != null && !thumbnail.equals("") ? getFilesServiceUrl()
				+ thumbnail
				: null;
	}
	
	/**
	 * Prefers the "title" property and falls back to the file name.
	 */
	public String getTitle() {
		HashMap<String, String> properties = getProperties();
		if (properties != null) {
			String propertyValue = properties.get("title");
			if (propertyValue != null) {
				return propertyValue;
			}
		}
		return getName();
	}

	public TYPE getType() {
		return this.type;
	}

	public boolean isDirectory(boolean includeVirtual) {
		return this.type.isDirectory(includeVirtual);
	}

	/**
	 * Scans this directory's children through the aggregator feature and returns the first whose
	 * name matches, ignoring case. Returns null when there is no aggregator or no match.
	 */
	public AbstractFile isExists(String fileName) {
		FileAggregator aggregator = FileAggregator.Util.getFeature(this);
		if (aggregator != null) {
			Iterator iterator = IterableIteratorAdapter.create(
					aggregator.createFileIterator()).iterator();
			while (iterator.hasNext()) {
				AbstractFile file = (AbstractFile) iterator.next();
				if (file.getName().equalsIgnoreCase(fileName)) {
					return file;
				}
			}
		}
		return null;
	}

	public boolean isPhysicalContainer() {
		return isDirectory(false);
	}

	public boolean isPreview() {
		// True only when streamtype is the string "10"; a null streamtype gives false.
		return this.streamtype != null
				&& this.streamtype.equals(String.valueOf(11 - 1));
	}
	
	public boolean isPrintable() {
		return category.isPrintable();
	}

	/**
	 * Double-checked lazy lookup: outside the lock only the cached value is read, and inside the
	 * lock it is checked again before the user's public-link list is searched for this file's
	 * FileId.
	 */
	public boolean isPublicLinkEnabled() {
		if (isPublicLinkEnabled.get() == null) {
			synchronized (isPublicLinkEnabled) {
				if (isPublicLinkEnabled.get() == null) {
					if (UserUtils.listPublicLinks().contains(createFileId())) {
						isPublicLinkEnabled.set(Boolean.TRUE);
					} else {
						// compareAndSet keeps any TRUE or FALSE that generatePublicLink or
						// disablePublicLink stored in the meantime, since those methods set the
						// flag without taking this lock.
						isPublicLinkEnabled.compareAndSet(null, Boolean.FALSE);
					}
				}
			}
		}
		return isPublicLinkEnabled.get();
	}

	public boolean isTranscodeSupported() {
		return false;
	}

	protected abstract List<Album> listAlbums() throws IOException,
			TorvozaException;

	/**
	 * Fetches pages of 250 until a page comes back empty, so the final call always returns
	 * nothing. For 600 files the calls use offsets 0, 250, 500 and 750.
	 */
	public List<AbstractFile> listAllFiles() throws IOException,
			TorvozaException {
		FilesList flist;
		int offset = 0;
		int limit = 250;
		List<AbstractFile> entries = new ArrayList<AbstractFile>();
		do {
			flist = listFiles(offset, limit, null, null, null);
			offset += limit;
			entries.addAll(flist);
		} while (!flist.isEmpty());
		return entries;
	}

	public abstract FilesList listFiles(Integer offset, Integer limit,
			SearchCriteria searchCriteria, SortCriteria sortCriteria,
			FilterCriteria filterCriteria) throws IOException, TorvozaException;

	public abstract AbstractFile move(AbstractFile parentFile)
			throws IOException, TorvozaException;

	public abstract AbstractFile move(AbstractFile parentFile, String newname)
			throws IOException, TorvozaException;

	public void print(PrinterService service, PrintingOptions printOptions) throws IOException, TorvozaException {
		service.print(this, printOptions);
	}

	public abstract void reloadThumbnail();

	public abstract void reloadTranscode();

	public abstract void removeFile() throws IOException, TorvozaException;

	public abstract AbstractFile rename(String newname) throws IOException,
			TorvozaException;

	public abstract FilesList searchFiles(Integer offset, Integer limit,
			SearchCriteria searchCriteria, SortCriteria sortCriteria)
			throws IOException, TorvozaException;

	public void setSize(long fileSize) {
		size = fileSize;
	}

	@Override
	public String toString() {
		return "name:" + name + " [size:" + size + "][type:" + type + "] [id:"
				+ fileid + "]";
	}

	/**
	 * Serializes params to a JSON object with Gson and sends it in an UpdateFileRpc. Returns the
	 * raw JSON reply.
	 */
	public String update(Map<String, String> params) throws IOException,
			TorvozaException {
		String jsonParams = new Gson().toJson(params);
		UpdateFileRpc rpc = new UpdateFileRpc(
				SessionProvider.getSession().getValtoken(), deviceid,
				serviceid, fileid, jsonParams);
		// Uses a new Invoker bound to this file's API URL instead of the shared JSON_INVOKER that
		// the link methods use.
		return new Invoker(getApiURL(), Invoker.Output.json).invoke(rpc);
	}

	/**
	 * Coarse content kind of a file, each with a flag for whether it can be printed. Constants
	 * declared without an argument are not printable.
	 */
	public static enum Category {

		// @formatter:off
		Unknown, Music, Video, Image(true), Text(true), Pdf(true), Archive, Word(
				true), Excel(true), PowerPoint(true), Html(true), Css(true), ;

		// @formatter:on

		private boolean isPrintable = false;
		/**
		 * Exact MIME strings for kinds that the audio, image and video checks in parse do not
		 * cover.
		 */
		private static Map<String, Category> mimeTypes = new HashMap<String, Category>();
		static {
			mimeTypes.put("text/plain", Text);
			mimeTypes.put("text/html", Html);
			mimeTypes.put("text/css", Css);
			mimeTypes.put("text/javascript", Text);
			mimeTypes.put("application/pdf", Pdf);
			mimeTypes.put("application/zip", Archive);
			mimeTypes.put("application/x-zip-compressed", Archive);
			mimeTypes.put("application/vnd.ms-excel", Excel);
			mimeTypes.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Excel);
			mimeTypes.put("application/vnd.ms-powerpoint", PowerPoint);
			mimeTypes.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", PowerPoint);
			mimeTypes.put("application/msword", Word);
			mimeTypes.put("application/rtf", Word);
			mimeTypes.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", Word);
		}
		
		private Category() {
			this(false);
		}
		
		private Category(boolean isPrintable) {
			this.isPrintable = isPrintable;
		}
		
		/**
		 * Audio, image and video types are matched by family first; other types need an exact key
		 * in mimeTypes. So "text/plain" gives Text, while any unlisted type gives Unknown.
		 */
		public static Category parse(String mimeType) {
			Category category;
			MimeType mimeTypeObject = new MimeType(mimeType);

			if (mimeTypeObject.isAudio()) {
				category = Music;
			} else if (mimeTypeObject.isImage()) {
				category = Image;
			} else if (mimeTypeObject.isVideo()) {
				category = Video;
			} else {
				category = mimeTypes.get(mimeType);
				if (category == null){
					category = Unknown;
				}
			}
			return category;
		}

		public boolean isPrintable() {
			return isPrintable;
		}
	}

	/**
	 * Server file types, each with the integer code the server uses. Codes are not contiguous, so
	 * lookups search by value.
	 */
	public static enum TYPE {

		// @formatter:off
		REGULAR(0),
		DIRECTORY(1),
		EXTRA_STREAM(2),
		SYMBOLIC_LINK(3),
		ALBUM(10),
		ARTIST(11),
		GENRE(12),
		MUSIC_PLAYLIST(13),
		IMAGES_BY_MONTH(20),
		PHOTO_ALBUM(21),
		VIDEOS_BY_MONTH(30),
		VIDEO_ALBUM(31),
		FILE_COLLECTION(101),
		;
		// @formatter:on

		private final int value;

		private TYPE(int value) {
			this.value = value;
		}

		/**
		 * Linear search over all constants; an unknown code is logged as an error and treated as
		 * REGULAR.
		 */
		public static TYPE get(int value) {
			for (TYPE type : values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
			Config.getLog().e("Undefined file type: " + value);
			return REGULAR;
		}

		public int getValue() {
			return value;
		}

		public boolean isCollectable() {
			boolean result;
			switch (this) {
			case REGULAR:
			case DIRECTORY:
				result = true;
				break;
			default:
				result = false;
				break;
			}
			return result;
		}

		/**
		 * DIRECTORY is always a directory. Other types count only when includeVirtual is true and
		 * they are virtual, so ALBUM gives true for true and false for false.
		 */
		public boolean isDirectory(boolean includeVirtual) {
			return equals(DIRECTORY) ? true : !includeVirtual ? false
					: isVirtualDirectory();
		}

		/**
		 * The tag types are a subset of the virtual directories; FileAggregatorImpl turns sorting
		 * off for them.
		 */
		public boolean isTag() {
			boolean result;
			switch (this) {
			case FILE_COLLECTION:
			case MUSIC_PLAYLIST:
			case PHOTO_ALBUM:
				result = true;
				break;
			default:
				result = false;
				break;
			}
			return result;
		}

		public boolean isVirtualDirectory() {
			boolean result;
			switch (this) {
			case ALBUM:
			case ARTIST:
			case GENRE:
			case IMAGES_BY_MONTH:
			case VIDEOS_BY_MONTH:
			case FILE_COLLECTION:
			case MUSIC_PLAYLIST:
			case PHOTO_ALBUM:
				result = true;
				break;
			default:
				result = false;
				break;
			}
			return result;
		}

	}

	/**
	 * Aggregator over this directory's own listing, passing through the sort and filter criteria
	 * that the default aggregator holds.
	 */
	public class FileAggregatorImpl extends FileAggregator.Util.FileAggregatorDefault<AbstractFile> {

		@Override
		public Iterator<AbstractFile> createFileIterator() {
			return new FileIterator(AbstractFile.this, null,
					getSortCriteria(), getFilterCriteria());
		}

		@Override
		public boolean isSortCriteriaSupported() {
			return !AbstractFile.this.getType().isTag();
		}

	}

}
