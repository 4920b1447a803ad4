/*
 * Singleton root of the files view that gathers devices, their file services and collaborated
 * folders. getFeature builds a new feature object on each call for four types. FileAggregator
 * lists entries in an order that depends on the device count and which devices are online. Refresh
 * resets connectivity and blocks. Searchable merges the collaborated-folder search with a search
 * across every file service. UploadFeature targets the session's cloud service. Any other type, or
 * an upload request when there is no cloud service, yields null rather than the superclass
 * feature.
 */
package com.torvoza.android.files.functionality;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.entity.Searchable;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.iterator.CrossServiceFileIterator;
import com.fenvilix.torvoza.api.iterator.ParallelEntityIterator;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.util.ExifInterface;
import com.torvoza.android.util.ServiceUtil;

import info.fastpace.utils.ComparatorDecorator;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FilesEntity extends EntitySingleton {
    /**
     * Created lazily by GET and then reused; the private constructor leaves GET as the only way to
     * get an instance.
     */
    private static FilesEntity INSTANCE;
    private FilesEntity(){
        
    }
    public static FilesEntity GET() {
        if (INSTANCE!=null) {
            return INSTANCE ;
        }
        FilesEntity.INSTANCE = new FilesEntity() ;
        return INSTANCE ;
    }
    
    /**
     * Serialized form of the singleton: readResolve swaps any deserialized Id for the instance
     * from GET, so deserialization cannot produce a second FilesEntity.
     */
    private static class Id implements Serializable {
		private Object readResolve() throws ObjectStreamException {
            return GET();
        }
        private static final long serialVersionUID = 2585180046311508550L;
    }

    private static final long serialVersionUID = -4214502876952501240L;

    @Override
    public String getName() {
        return Application.get().getString(R.id.capacity_used);
    }
    
    @Override
    public Feature getFeature(Class<? extends Feature> type) {
      // Assigned only in the upload branch, where the anonymous UploadFeature captures it.
      FileService dst;
      Feature feature = null ;
        if (FileAggregator.Util.equals(type)) {
            feature = new FileAggregator.Util.FileAggregatorDefault<Entity>() {

                @Override
                public Iterator<Entity> createFileIterator() {
                	List<Entity> entities = new ArrayList<Entity>();
                	boolean listedFileServices = false ;
            		List<Device> devices = Device.getDevices();
            		// With exactly one device, and only if it is online, that device's file
            		// services are listed directly, sorted by name, instead of the device itself.
            		// The device blocks below are then skipped.
            		if(devices.size() == 1) {
            			Device device = devices.get(0);
            			if(device.isOnline()) {
            				List<FileService> fileServices = device.getFileServices();
            				Entity.Util.sortByName(fileServices);
            				entities.addAll(fileServices);
            				listedFileServices = true ;
            			}
            		}
            		// Otherwise the order is: online devices by name, then the collaborated
            		// folders, then offline devices by name. For example, devices A (online), B
            		// (offline) and C (online) with a non-empty album list give A, C, albums, B. A
            		// single offline device D gives the albums, if any, then D.
            		if(!listedFileServices) {
            			devices = Device.getOnlineDevices();
                        Entity.Util.sortByName(devices);
                        entities.addAll(devices);
            		}
                    // A new AlbumsList is built on each call and added only when it is not empty.
                    AlbumsList albumsList = new AlbumsList();
                    if(!albumsList.isEmpty()) {
                    	entities.add(albumsList);
                    }
                    if(!listedFileServices) {
                    	devices = Device.getOfflineDevices();
                        Entity.Util.sortByName(devices);
                        entities.addAll(devices);
                    }
                    return entities.iterator();
                }

                @Override
                public boolean isNewIterableRefreshesData() {
                    return false;
                }
            };
        } else if (Refresh.Util.equals(type)) {
            feature = new Refresh() {

                @Override
                public boolean isRefreshBlocking() {
                    return true;
                }

                @Override
                public void refresh(final Observer<?> observer) {
                    // Resets connectivity asynchronously, then notifies the observer with null
                    // once the session state has been handled, whatever exception is reported.
                    ConnectivityService.resetAsync(null);
                    ConnectivityService.handleSessionState(new Observer<Exception>() {

                        @Override
                        public void update(Exception data) {
                            observer.update(null);
                        }
                    });
                }

                @Override
                public void cancel() {

                }
            };
        } else if (Searchable.Util.equals(type)) {

            feature = new Searchable.Util.SearchableImpl<AbstractFile>() {

                @Override
                public Iterator<AbstractFile> createFileIterator() {
                    // Combines two sources, the collaborated-folder search and a search over every
                    // file service, both using this feature's search and sort criteria.
                    List<Iterator<AbstractFile>> iterators = new ArrayList<Iterator<AbstractFile>>();
                    
                    final AlbumsList collaboratedFolders = new AlbumsList();
                    Searchable<AbstractFile> searchable = collaboratedFolders.createSearchable();
                    // searchCriteria is the field inherited from SearchableImpl. It is copied into
                    // the album search here, while the cross-service search reads it whenever a
                    // service's iterator is created.
                    searchable.setSearchCriteria(searchCriteria);
                    searchable.setSortCriteria(getSortCriteria());
                    Iterator<AbstractFile> iterator = searchable.createFileIterator();
                    iterators.add(iterator);
                    iterators.add(new CrossServiceFileIterator() {

                        @Override
                        protected Iterator<AbstractFile> createIterator(FileService service) {
                            return service.createSearch(searchCriteria, getSortCriteria()).iterator();
                        }

                        @Override
                        protected Comparator<AbstractFile> createComparator() {
                            // Results from different services are merged using the reverse of the
                            // entity name comparator.
                            return new ComparatorDecorator.Util.ComparatorReverse<AbstractFile>(
                                            new Entity.Util.EntityNameComparator<AbstractFile>());
                        }
                    });

                    // Both iterators are wrapped into the single iterator handed back to the
                    // caller.
                    Iterator<AbstractFile> ret = new ParallelEntityIterator<AbstractFile>(iterators);
                    return ret;
                }
            };
        } else if (UploadFeature.Util.equals(type)) {
            // The cloud service is looked up on every request for this feature. When none is
            // found, feature stays null and null is returned.
            dst = ServiceUtil.getCloudService(SessionProvider.getSession());
            if (dst != null) {
                feature = new UploadFeature() {

                    @Override
                    public boolean isRebindAfterUpload() {
                        // After an upload the list is not rebound.
                        return false;
                    }

                    @Override
                    public AbstractFile createFile(File source, String targetName, long lastModified)
                            throws IOException, TorvozaException {
                        // lastModified is not passed on; the static createFile takes the time from
                        // the source's Exif creation time instead.
                        return FilesEntity.createFile(source, targetName);
                    }

                    @Override
                    public boolean isExists(String targetName) {
                        // A media name is always reported as not existing, so it never causes an
                        // existence conflict. Any other name is checked against the cloud
                        // service's own UploadFeature.
                        if (MimeType.isMedia(targetName)) {
                            return false;
                        }
                        UploadFeature uploadFeatureNew = UploadFeature.Util.getFeature(dst);
                        return uploadFeatureNew.isExists(targetName);
                    }

                    @Override
                    public long getFreeSpace() {
                        // The free space reported is the cloud service's, captured when the
                        // feature was built.
                        return dst.getFreeSpace();
                    }
                };
            }
        }
        return feature;
    }

    /**
     * Throws TorvozaException when there is no cloud service. Media files are created with a null
     * first argument, other files with "0". Both use the Exif creation time.
     */
    public static AbstractFile createFile(File source, String targetName) throws IOException, TorvozaException {
        // Looked up from the current session on each call, separately from the service captured by
        // the upload feature.
        FileService importService = ServiceUtil.getCloudService(SessionProvider.getSession());
        if (importService == null) {
            throw new TorvozaException("Default destination not found");
        }
        return MimeType.isMedia(source.getName()) ? importService.createFile(null, source, targetName,
                ExifInterface.getCreationTime(source)) : importService.createFile("0", source, targetName,
                ExifInterface.getCreationTime(source));
    }
}
