/*
 * A virtual "Collaboration" entity that gathers the root files of every album shared with the
 * user, skipping shared-printer albums, and sorts them by name. It offers them as a
 * FileAggregator, whose iterator builds the list on demand, and as a Searchable, which combines
 * the search iterators of each file into one ParallelEntityIterator. The list is rebuilt from the
 * session user's shared albums on every use; the only state held is the display name.
 */
package com.fenvilix.torvoza.api.sharing;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityBase;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Searchable;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.iterator.ParallelEntityIterator;

import info.fastpace.utils.Config;
import info.fastpace.utils.iterator.LazyInitiatorIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlbumsList extends EntityBase {
    private static final long serialVersionUID = 6249495762403551031L;

    protected AlbumsList() {

    }

    /**
     * Called afresh by each iterator, search and isEmpty, so nothing is cached between uses.
     */
    private List<AbstractFile> createList() throws IOException, TorvozaException{
        List<AbstractFile> list = listSharedCollaborations();
        Entity.Util.sortByName(list);
        return list;
    }
    /**
     * Returned by getName; a subclass may replace it.
     */
    protected String name = "Collaboration";
    
    private List<AbstractFile> listSharedCollaborations() throws IOException, TorvozaException{
        List<Album> albums  = SessionProvider.getSession().getUser().listSharedAlbums();
        // Sized to the album count, though an album without a root can contribute several files.
        List<AbstractFile> result = new ArrayList<AbstractFile>(albums.size());
        for (Album album : albums){
        	if (album.getType() == Album.Type.SHARED_PRINTER) continue;
        	result.addAll(album.listSharedAlbumFiles());
        }
        // Only SharedFile entries are kept; any other AbstractFile returned by the server listings
        // is dropped.
        for (Iterator<AbstractFile> it = result.iterator(); it.hasNext();){
            AbstractFile file = it.next();
            if (!(file instanceof SharedFile)){
                it.remove();
            }
        }        
        return result;
    }	
    
    public Searchable<AbstractFile> createSearchable() {
        return new Searchable.Util.SearchableImpl<AbstractFile>(){
            @Override
            public Iterator<AbstractFile> createFileIterator() {
                List<AbstractFile> list;
				try {
					list = createList();
				} catch (Exception e) {
					Config.getLog().e("", e);
					// On failure the error is logged and null is returned instead of an iterator,
					// so callers must handle a null result.
					return null;
				}
                List<Iterator<AbstractFile>> sources = new ArrayList<Iterator<AbstractFile>>();
                for (AbstractFile file: list){
                    // Files that do not support Searchable are skipped silently.
                    Searchable<AbstractFile> pfile = Searchable.Util.getFeature(file);
                    if (pfile != null) {
                        // Each file's search gets the criteria set on this searchable.
                        pfile.setSearchCriteria(searchCriteria);
                        pfile.setSortCriteria(getSortCriteria());
                        sources.add(pfile.createFileIterator());
                    }
                }
                ParallelEntityIterator<AbstractFile> iterator = new ParallelEntityIterator<AbstractFile>(sources);
                return iterator;
            }
            
        };
    }
    
	@Override
	public Id getEntityId() {
		return new Id();
	}    

    @Override
    public Feature getFeature(Class<? extends Feature> feature) {
    	if (FileAggregator.Util.equals(feature)) {
    		return new FileAggregator.Util.FileAggregatorDefault<AbstractFile>() {
				@Override
				public Iterator<AbstractFile> createFileIterator() {
					// createList runs only inside createInnerIterator, so creating this iterator
					// makes no server calls by itself; on failure the inner iterator is null.
					return new LazyInitiatorIterator<AbstractFile>() {
						@Override
						protected Iterator<AbstractFile> createInnerIterator() {
							Iterator<AbstractFile> result;
							try {
								result = createList().iterator();
							} catch (Exception e) {
								Config.getLog().e("", e);
								result = null;
							}
							return result;
						}
					};
				}
				
				@Override
				public boolean isNewIterableRefreshesData() {
				    return false;
				}
			};
    	} else if (Searchable.Util.equals(feature)) {
			return createSearchable();
		}
    	return super.getFeature(feature);
    }
    
    @Override
    public String getName() {
        return name;
    }    

    /**
     * Any exception counts as empty and is logged, so a server error makes the collection look
     * empty.
     */
    public boolean isEmpty() {
    	boolean isEmpty = true;
    	try{
    		isEmpty = createList().isEmpty();
    	} catch (Exception e){
    		isEmpty = true;
	        Config.getLog().e("Error creating list of album files", e);
    	}
        return isEmpty;
    }    
    
    /**
     * Carries no data; buildEntity creates a new AlbumsList on every call.
     */
    public static class Id implements Entity.Id{
		private static final long serialVersionUID = -1069136766226396731L;
		public Id(){}

		@Override
		public Entity buildEntity() throws IOException, TorvozaException {
			return new AlbumsList();
		}
    	
    }
}
