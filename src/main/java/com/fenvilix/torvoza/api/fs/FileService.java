/*
 * Represents one file storage service on a device and sends its file operations to remote calls.
 * Creating, copying, searching and looking up files go through FileHandler with the service's
 * apiurl. Listing builds a ListFilesRpc, and ejecting sends an EjectServiceRpc with the session
 * token. Static helpers find services in the current session user's service list by id or name.
 * getFeature hands out new inner feature objects, whose iterators page through this service's
 * files. Equality and hashing use only the service id.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.Version;
import com.fenvilix.torvoza.api.entity.CreateFolderFeature;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.entity.Searchable;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.iterator.CrossServiceFileIterator;
import com.fenvilix.torvoza.api.iterator.FileIterator;
import com.fenvilix.torvoza.api.iterator.IterableIteratorAdapter;
import com.fenvilix.torvoza.api.rpc.EjectServiceRpc;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.ListFilesRpc;
import com.fenvilix.torvoza.api.upload.UploadFeature;

import info.fastpace.utils.Config;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;
import info.fastpace.utils.iterator.PagingIterator2;
import info.fastpace.utils.iterator.PrefetchIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileService extends Service implements FileProvider, CreateFolderFeature {

	private static final long serialVersionUID = -6262642058624412317L;

	protected static final String TYPE_PREFIX = "xce:plugfs";

	public FileService(Device device, String id, int type, String name, String apiurl, String root, boolean enabled,
			boolean local, int port, String secret, String token, String region) {
		super(device, id, type, name, apiurl, root, enabled, local, port, secret, token, region);
	}

	/**
	 * Returns null instead of throwing when there is no session, when no service has exactly this
	 * id, or when the lookup fails; failures are logged.
	 */
	public static FileService getService(String id) {
		try {
			if (SessionProvider.getSession() == null)
				return null;
			List<FileService> services = SessionProvider.getSession().getUser().listServices();
			int i = 0;
			for (i = 0; i < services.size(); i++) {
				FileService service = services.get(i);
				if (service.getId().equals(id)) {
					return service;
				}
			}
		} catch (Exception e) {
			Config.getLog().e("Error searching for file service with id: " + id, e);
		}
		return null;
	}

	/**
	 * Unlike getService, this throws TorvozaException when no name matches exactly and
	 * case-sensitively, and it does not check for a missing session.
	 */
	public static FileService getServiceByName(String serviceName) throws TorvozaException, IOException {
		List<FileService> services = SessionProvider.getSession().getUser().listServices();
		for (FileService service : services) {
			if (service.getName().equals(serviceName)) {
				return service;
			}
		}
		throw new TorvozaException("Could not find service with name: " + serviceName);
	}

	/**
	 * Performs the same id lookup as getService but throws TorvozaException when no id matches,
	 * which is what FileService.Id relies on when it rebuilds a service.
	 */
	public static FileService getServiceSafe(String serviceId) throws IOException, TorvozaException {
		List<FileService> services = SessionProvider.getSession().getUser().listServices();
		for (FileService service : services) {
			if (service.getId().equals(serviceId)) {
				return service;
			}
		}
		throw new TorvozaException("Could not find service with id: " + serviceId);
	}

	/**
	 * Orders backup targets as physical services, then cloud, then PC; a listing failure gives an
	 * empty list. Because the tests are else-if, a device that matches several categories lands
	 * only in the first one. Cloud services are kept without the isSupportBackup check, which
	 * would pass for them anyway.
	 */
	public static List<FileService> getSupportedBackupServices() {
		List<FileService> all;
		try {
			all = SessionProvider.getSession().getUser().listServices();
		} catch (Exception e) {
			Config.getLog().e("Error listing services", e);
			return new ArrayList<FileService>();
		}

		List<FileService> physical = new ArrayList<FileService>();
		List<FileService> cloud = new ArrayList<FileService>();
		List<FileService> pc = new ArrayList<FileService>();

		for (FileService service : all) {
			if (service.getDevice().isPhisycal() && service.isSupportBackup()) {
				physical.add(service);
			} else if (service.getDevice().isTorvozaCloud()) {
				cloud.add(service);
			} else if (service.getDevice().isTorvozaPC() && service.isSupportBackup()) {
				pc.add(service);
			}
		}

		List<FileService> res = new ArrayList<FileService>();
		res.addAll(physical);
		res.addAll(cloud);
		res.addAll(pc);
		return res;
	}

	public String copyFile(AbstractFile src, AbstractFile dst) throws IOException, TorvozaException {
		return FileHandler.copyFile(apiurl, src, dst);
	}

	public String copyFile(AbstractFile src, FileService dstService) throws IOException, TorvozaException {
		return FileHandler.copyFile(apiurl, src, dstService);
	}

	/**
	 * A null parent file gives a null parent id; the mime type comes from fileName, and no
	 * description is set.
	 */
	public OwnerFile createFile(AbstractFile file, String content, String fileName, AbstractFile.TYPE type, long m_time)
			throws IOException, TorvozaException {
		MimeType mimeType = MimeType.getMimeTypeFromFilename(fileName);
		return createFile(file == null ? null : file.getId(), content, fileName, type, null, mimeType.getMimetype(),
				m_time);
	}

	/**
	 * The mime type is taken from the local file's name rather than from name, and content is
	 * passed as null.
	 */
	public OwnerFile createFile(String file, File f, String name, long m_time) throws IOException,
			TorvozaException {
		MimeType mimeType = MimeType.getMimeTypeFromFilename(f.getName());
		return createFile(file, null, name, AbstractFile.TYPE.REGULAR, null, mimeType.getMimetype(), m_time);
	}

	/**
	 * Create a file
	 * 
	 * @param parentid
	 *            id of the folder the new file is created in. Root level
	 *            items use a parentid of "0"
	 * @param description
	 *            description field
	 * @param mimetype
	 *            mimetype of the file
	 * @param m_time
	 *            time file was last modified
	 * 
	 * @throws IOException
	 * @throws TorvozaException
	 */
	public OwnerFile createFile(String parentid, String content, String name, AbstractFile.TYPE type, String description,
			String mimetype, long m_time) throws IOException, TorvozaException {
		return FileHandler.createFile(apiurl, parentid, device, this, name, type, content, description, mimetype,
				m_time);
	}

	@Override
	public OwnerFile createFolder(String name, String description) throws TorvozaException, IOException {
		// Folders are always created at root, parent id "0", and stamped with the current time.
		return createFile("0", null, name, AbstractFile.TYPE.DIRECTORY, description, null, System.currentTimeMillis());
	}

	/**
	 * Each call to iterator() builds a new FileIterator, so every pass runs the search again.
	 */
	public Iterable<AbstractFile> createSearch(final SearchCriteria searchCriteria, final SortCriteria sortCriteria) {
		return new Iterable<AbstractFile>() {
			public Iterator<AbstractFile> iterator() {
				return new FileIterator(getAsSearchableFileProvider(), searchCriteria, sortCriteria, null);
			}
		};
	}

	/**
	 * Eject the drive of this service
	 */
	public void eject() throws IOException, TorvozaException {
		// Uses the shared JSON invoker with the session token, device id and service id, rather
		// than an invoker bound to apiurl.
		EjectServiceRpc rpc = new EjectServiceRpc(SessionProvider.getSession().getValtoken(), device.getId(), id);
		Invoker.JSON_INVOKER.invoke(rpc);
	}

	/**
	 * Return true if this service lives on a physical device
	 * 
	 * @return true if the service can be ejected
	 */
	public boolean ejectable() {
		return device.isPhisycal();
	}

	/**
	 * Two services are equal only when they are of exactly the same class and their ids are equal
	 * or both null; hashCode hashes the same id, so the two agree.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileService other = (FileService) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * Adapts searchFiles to the FileProvider listing signature: the SearchCriteria argument
	 * becomes the search, offset and maxcount become the page, and the FilterCriteria argument is
	 * not passed on.
	 */
	public FileProvider getAsSearchableFileProvider() {
		return new FileProvider() {
            @Override
            public FilesList listFiles(Integer offset, Integer maxcount, SearchCriteria filtercrit, SortCriteria sortcrit, FilterCriteria searchcrit)
                    throws IOException, TorvozaException {
                return searchFiles(filtercrit, offset, maxcount, sortcrit);
            }
		};
	}

	@Override
	public Id getEntityId() {
		// The handle keeps only the id, so building the entity from it reads the service list
		// again.
		return new Id(id);
	}

	@Override
	public Feature getFeature(Class<? extends Feature> featureType) {
		// Builds a new feature object on every call. FileAggregator and UploadFeature both map to
		// UploadFeatureImpl, Searchable maps to SearchableImpl and Refresh to RefreshImpl; any
		// other type falls through to Service.
		return FileAggregator.Util.equals(featureType) || UploadFeature.Util.equals(featureType) ? new UploadFeatureImpl()
				: Searchable.Util.equals(featureType) ? new SearchableImpl()
						: Refresh.Util.equals(featureType) ? new RefreshImpl() : super.getFeature(featureType);
	}

	public OwnerFile getFileByFileId(String fileId) throws IOException, TorvozaException {
		return FileHandler.getFileByFileId(apiurl, fileId, device, this);
	}

	public OwnerFile getFileByPath(String path) throws IOException, TorvozaException {
		return FileHandler.getFileByPath(apiurl, path, device, this);
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public AbstractFile isExists(String name) {
		// Walks every file of the service through a new upload feature iterator and matches names
		// ignoring case, so "Photos" finds "photos". It returns the first match or null.
		Iterator<?> iterator = IterableIteratorAdapter.create(new UploadFeatureImpl().createFileIterator()).iterator();

		while (iterator.hasNext()) {
			AbstractFile f = (AbstractFile) iterator.next();
			if (f.getName().equalsIgnoreCase(name))
				return f;
		}
		return null;
	}

	public boolean isFull() {
		long totalSpace = getTotalSpace();
		// Full means free space is at most 1% of total: 5 free of 1000 gives 0.005, so true.
		// Because the division is done in double, a zero total with zero or positive free space
		// gives NaN or Infinity, and both make this false.
		double percent = ((double) getFreeSpace() / totalSpace);
		if (percent <= 0.01)
			return true;

		return false;
	}

	public boolean isSupportBackup() {
		// Cloud devices always qualify; other devices need a version that compares at or above
		// 3.2.
		return (getDevice().isTorvozaCloud()) || (getDevice().getVersionNumber().compareTo(new Version("3.2")) >= 0);
	}

	@Override
	public AbstractFile is_Folder_Exists(String name) {
		// Uses the same case-insensitive name match as isExists, but over the folders found by the
		// paged directory search in createFolderIterator.
		Iterator<?> iterator = IterableIteratorAdapter.create(new UploadFeatureImpl().createFolderIterator()).iterator();

		while (iterator.hasNext()) {
			AbstractFile f = (AbstractFile) iterator.next();
			if (f.getName().equalsIgnoreCase(name))
				return f;
		}
		return null;
	}

	public FilesList listFiles(Integer offset, Integer maxcount, SearchCriteria filtercrit, SortCriteria sortcrit, FilterCriteria searchcrit)  throws IOException, TorvozaException {
		// Lists with no parent folder, so the rpc's parent id is null; offset, maxcount, the sort
		// criteria and the FilterCriteria argument are forwarded.
		return listFiles(null, null, offset, maxcount, sortcrit, searchcrit);
	}

	public FilesList listFiles(String serviceid, OwnerFile parentFolder, Integer offset, Integer maxcount,
			SortCriteria sortcrit, FilterCriteria searchcrit) throws IOException, TorvozaException {
		System.out.println("device id " + getDevice().getId() + " serviceid " + getId());
		// The rpc targets this service's device and id with the session token, and the serviceid
		// parameter is not read. Sort and filter criteria are sent as their toString forms.
		ListFilesRpc rpc = new ListFilesRpc(SessionProvider.getSession().getValtoken(), getDevice().getId(),getId());
		rpc.setParentid(parentFolder == null ? null : parentFolder.getId());
		rpc.setMaxcount(maxcount);
		rpc.setSortcrit(sortcrit == null ? null : sortcrit.toString());
		rpc.setFiltercrit(searchcrit == null ? null : searchcrit.toString());
		rpc.setOffset(offset);

		// A new invoker bound to this service's apiurl makes the call, and FileHandler turns the
		// reply into a FilesList.
		Invoker invoker = new Invoker(apiurl, Invoker.Output.json);
		return FileHandler.listFiles(invoker.invoke(rpc), this);
	}

	public FilesList searchFiles(SearchCriteria searchCriteria, Integer start, Integer count, SortCriteria sortCriteria)
			throws IOException, TorvozaException {
		return FileHandler.searchFiles(apiurl, this, start, count, searchCriteria, sortCriteria);
	}

	/**
	 * Serializable handle that rebuilds the service by id, so an id no longer listed surfaces as
	 * TorvozaException.
	 */
	private static class Id implements Entity.Id {

		private static final long serialVersionUID = 4337687327943540310L;

		private final String serviceid;

		public Id(String serviceid) {
			this.serviceid = serviceid;
		}

		@Override
		public Entity buildEntity() throws IOException, TorvozaException {
			return FileService.getServiceSafe(serviceid);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof FileService.Id))
				return false;
			FileService.Id other = (FileService.Id) obj;
			if (serviceid == null) {
				if (other.serviceid != null)
					return false;
			} else if (!serviceid.equals(other.serviceid))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((serviceid == null) ? 0 : serviceid.hashCode());
			return result;
		}
	}

	private class SearchableImpl extends Searchable.Util.SearchableImpl<AbstractFile> {

		@Override
		public Iterator<AbstractFile> createFileIterator() {
			// Runs searchCriteria and this feature's sort criteria through searchFiles, by way of
			// the searchable provider adapter.
			return new FileIterator(getAsSearchableFileProvider(), searchCriteria, getSortCriteria(), null);
		}

		@Override
		public boolean isSortCriteriaSupported() {
			return true;
		}
	}

	private class UploadFeatureImpl extends FileAggregator.Util.FileAggregatorDefault<AbstractFile> implements UploadFeature {
		@Override
		public OwnerFile createFile(File file, String name, long lastModified) throws IOException, TorvozaException {
			// Uploads always go to root, parent id "0".
			return FileService.this.createFile("0", file, name, lastModified);
		}

		@Override
		public Iterator<AbstractFile> createFileIterator() {
			// Lists this service rather than searching it, using this feature's sort and filter
			// criteria.
			return new FileIterator(FileService.this, null, getSortCriteria(), getFilterCriteria());
		}

		public Iterator<AbstractFile> createFolderIterator() {
			final SearchCriteria searchCriteria = SearchCriteria.FILETYPE.equalTo(AbstractFile.TYPE.DIRECTORY);
			return new CrossServiceFileIterator() {

				@Override
				protected Iterator<AbstractFile> createIterator(final FileService fileService) {

					// Pages are fetched 500 at a time, and offset grows by each page's size. With
					// 1200 folders the pages hold 500, 500 and 200; the short page sets
					// prefetchFinished, and the next call returns null. With exactly 1000 folders,
					// the third search comes back empty and null is returned at that point.
					PrefetchIterator<Iterator<AbstractFile>> pi = new PrefetchIterator<Iterator<AbstractFile>>() {
						boolean prefetchFinished = false;
						int offset = 0;

						@Override
						protected Iterator<AbstractFile> prefetch() {

							Iterator<AbstractFile> prefetch = null;

							if (!prefetchFinished) {
								FilesList filesList;

								try {
									filesList = fileService.searchFiles(searchCriteria, offset, 500,
											UploadFeatureImpl.this.getSortCriteria());
									System.out.println("filesList.size()" + filesList.size());

								} catch (Exception e) {
									// A failed search is logged and yields null, the same result
									// as running out of pages.
									Config.getLog().e("Error searching folders in service: " + fileService.getId(), e);
									return prefetch;
								}

								if (!filesList.isEmpty()) {

									// a page shorter than requested is the last one
									if (filesList.size() < 500)
										prefetchFinished = true;

									offset += filesList.size();
									prefetch = filesList.iterator();
								}

							}

							return prefetch;
						}
					};

					return new PagingIterator2<AbstractFile>(pi);
				}
			};
		}

		@Override
		public long getFreeSpace() {
			return FileService.this.getFreeSpace();
		}

		@Override
		public boolean isExists(String name) {
			// Turns the outer lookup's file-or-null result into a boolean.
			return FileService.this.isExists(name) != null;
		}

		@Override
		public boolean isNewIterableRefreshesData() {
			return true;
		}

		@Override
		public boolean isRebindAfterUpload() {
			return true;
		}

		@Override
		public boolean isSortCriteriaSupported() {
			return true;
		}
	}

	/**
	 * Both cancel and refresh do nothing, and the feature reports itself as non-blocking.
	 */
	public class RefreshImpl implements Refresh {

		@Override
		public void cancel() {
		}

		@Override
		public boolean isRefreshBlocking() {
			return false;
		}

		@Override
		public void refresh(Observer<?> observer) {
		}

	}

}
