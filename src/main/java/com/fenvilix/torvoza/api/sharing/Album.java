/*
 * Holds one album as the server reports it: fixed server fields, plus an optional root file and a
 * sharee list that is fetched lazily and kept in memory. File listings return the root alone when
 * one was set, and otherwise ask FileHandler for the album's files. Sharing changes are sent
 * through AlbumHandler, after which the cached sharee list and count are updated. Removal also
 * updates the session user's owner or shared album lists. The static lookups and Id.buildEntity
 * find albums by scanning those same user lists for a matching albumid.
 */
package com.fenvilix.torvoza.api.sharing;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityBase;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileHandler;
import com.fenvilix.torvoza.api.fs.FileProvider;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.FilesList;
import com.fenvilix.torvoza.api.iterator.FileIterator;
import com.fenvilix.torvoza.api.user.User;

import info.fastpace.utils.Config;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Album extends EntityBase implements Serializable, FileProvider{
	
	public static final int PERM_EDITOR = 1;
	public static final int PERM_USER = 0;

	private static final long serialVersionUID = 1543060531831908837L;
	private final String albumid;
    private final Type type;
    private final String ownerid;
    private final String name;
    private final int perms;
    private final String shareid;
    private final int secure;
    /**
     * Not final because listAlbumShares, removeMe and saveShare overwrite it with the current
     * count.
     */
    private int nsharees;
    /**
     * Set only through setRoot after construction; while null, file listings fall back to a server
     * query.
     */
    private AbstractFile root;
    
    /**
     * The numeric type goes through Type.get, so an unknown code becomes RAW and an error is
     * logged.
     */
    protected Album(String albumid, int type, String ownerid, String name, int perms, String shareid, int secure, int nsharees) {
        this.albumid = albumid;
        this.type = Type.get(type);
        this.ownerid = ownerid;
        this.name = name;
        this.perms = perms;
        this.shareid = shareid;
        this.secure = secure;
        this.nsharees = nsharees;
    }

    @Override 
    public boolean equals (Object obj){
    	// Albums compare by albumid alone, which is what lets List.remove(this) in remove and
    	// removeMe find the matching copy held in the user's lists.
    	return (obj instanceof Album)?((Album)obj).albumid.equals(albumid):super.equals(obj);
    }
    
    public String getAlbumid() {
        return albumid;
    }    

	@Override
	public Id getEntityId() {
		// The id carries only albumid; buildEntity resolves it back to an Album by scanning the
		// session user's lists.
		return new Id(albumid);
	}	
    
    @Override
    public Feature getFeature(Class<? extends Feature> feature) {
    	// Only the FileAggregator feature is handled here, as a FileIterator over this album with
    	// null arguments; every other feature request goes to EntityBase.
    	if (FileAggregator.Util.equals(feature)){
    		return new FileAggregator.Util.FileAggregatorDefault<AbstractFile>(){
				@Override
				public Iterator<AbstractFile> createFileIterator() {
					return new FileIterator(Album.this, null, null, null);
				}
    			
    		};
    	}
    	return super.getFeature(feature);
    }
    public String getName() {
        return name;
    }

	public int getNsharees() {
		return nsharees;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public int getPerms() {
		return perms;
	}

	public AbstractFile getRoot() {
		return root;
	}

	public int getSecure() {
		return secure;
	}
	
	public String getShareid() {
		return shareid;
	}
	
    public Type getType() {
        return type;
    }

    /**
     * Null until the first listAlbumShares call; saveShare later replaces it with the caller's
     * list.
     */
    private volatile List<Sharee> sharees;
    public List<Sharee> listAlbumShares() throws IOException, TorvozaException{
        // Only the first call reaches the server and resets nsharees; later calls return the
        // cached list without refetching.
        if (sharees == null){
            sharees = AlbumHandler.listAlbumShares(albumid);
            nsharees = sharees.size();
        }
        return sharees;
    }
    
	@Override
	public FilesList listFiles(Integer limit,
			Integer offset, SearchCriteria search, SortCriteria sort,
			FilterCriteria filter) throws TorvozaException, IOException {
		// Paging, search, sort and filter arguments are ignored; the result is always the
		// shared-album listing.
		return listSharedAlbumFiles();
	}    
    
    /**
     * The fileService argument is used only in the fallback path, when no root was set.
     */
    public FilesList listOwnerAlbumFiles(FileService fileService) throws IOException, TorvozaException{
    	FilesList files;
    	if (root != null){
    		files = new FilesList(1);
    		files.add(root);
    	} else {
    		//find root file
    		Config.getLog().w("Found owner album WITHOUT root: " + name);
    		files = FileHandler.listAlbumFiles(albumid, fileService);
    	}
    	return files;
    }
    
    public FilesList listSharedAlbumFiles() throws IOException, TorvozaException{
    	FilesList files;
    	if (root != null){
    		files = new FilesList(1);
    		files.add(root);
    	} else {
    		//find root file
    		Config.getLog().w("Found shared album WITHOUT root: " + name);
    		files = FileHandler.listSharedAlbumFiles(albumid, SessionProvider.getSession());
            // Each SharedFile from the server is stamped with this album's id, as setRoot does for
            // the root.
            for (AbstractFile file:files){
            	if (file instanceof SharedFile) ((SharedFile)file).setAlbumid(albumid);
            }
    	}
    	
    	return files;
    }
    
    /**
     * The server delete comes first, so if it throws, the cached owner list is left unchanged.
     */
    public void remove() throws IOException, TorvozaException{
        AlbumHandler.deleteAlbum(albumid);
        SessionProvider.getSession().getUser().listOwnerAlbums().remove(this);
    }
    
    /**
     * The album leaves the local shared list before any server call, so a failing removeAlbumShare
     * leaves it gone locally but possibly still shared on the server.
     */
    public void removeMe() throws IOException, TorvozaException{
        List<User.Email> emails = SessionProvider.getSession().getUser().getEmails();
        SessionProvider.getSession().getUser().listSharedAlbums().remove(this);
        
        for (User.Email email : emails){
                // One removal call is sent per user email; if one throws, the remaining emails are
                // not sent.
                AlbumHandler.removeAlbumShare(this, Arrays.asList(email.getAddress()));
        }
        if (root != null) SessionProvider.getSession().getUser().listPublicLinks().remove(root.getEntityId());
        nsharees = 0;
    }
    
    /**
     * Precondition: listAlbumShares must have filled this.sharees first, because the copy below
     * throws on null. An empty new list deletes the whole album instead of editing shares.
     */
    public void saveShare(List<Sharee> sharees, String message) throws IOException, TorvozaException{
    	if (sharees.isEmpty()){
    		remove();
    	} else {
	        List<Sharee> forRemove = new ArrayList<Sharee>(this.sharees);
	        // Old sharees that no longer match any entry of the new list under Sharee.equals are
	        // revoked together in one call.
	        forRemove.removeAll(sharees);
	        if (!forRemove.isEmpty()){
	            AlbumHandler.removeAlbumShare(this, Sharee.getEmails(forRemove));
	        }
	
	        for (Sharee sharee : sharees){
	            // A new sharee with no match in the cached list is added; one that matches but has
	            // a different perm gets an update call; an unchanged one sends nothing.
	            int i = this.sharees.indexOf(sharee);
	            if (i == -1){
	                AlbumHandler.addAlbumShare(this, sharee, message);
	            } else {
	                Sharee old = this.sharees.get(i);
	                if (!old.getPerm().equals(sharee.getPerm())){
	                    AlbumHandler.updateAlbumShare(this, sharee);
	                }
	            }
	        }
	        
	        // The caller's list object becomes the cache itself, so later changes the caller makes
	        // to it show up here too.
	        this.sharees = sharees;     
	        nsharees = this.sharees.size();
    	}
    }

    protected void setRoot(AbstractFile root) {
		this.root = root;
		// A SharedFile root is tagged with this album's id.
		if (root instanceof SharedFile) ((SharedFile)this.root).setAlbumid(albumid);
	}

	@Override
    public String toString() {
        return "name:" + name + "; " + "id: " + albumid;
    }
    
    /**
     * toString yields the string sent to the server, while listAlbumShares maps numeric perms by
     * ordinal, so the declaration order (VIEW_DOWNLOAD = 0, FULL_ACCESS = 1) must stay fixed.
     */
    public enum Permission{
        VIEW_DOWNLOAD("readonly"),
        FULL_ACCESS("upload");

        private String value;

        private Permission(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
        
        @Override
        public String toString(){
            return value;
        }
    }
    
    public enum Type{
        RAW(0),
        DIRECTORY(1),
        SLIDESHOW(10000),
        SINGLE_FILE(10001),
        SHARED_PRINTER(10002);

        private final int value;

        private Type(int value){
            this.value = value;
        }

        /**
         * A linear scan of the values; for example, 10001 gives SINGLE_FILE and 5 logs an error
         * and gives RAW.
         */
        public static Type get(int type) {
            for(Type t:Type.values()){
            	if (t.getValue() == type) return t;
            }
            Config.getLog().e("Undefined album type: " + type);
            return RAW;
        }
        
        public int getValue() {
            return value;
        }
        
        public static Type getByFileType(AbstractFile.TYPE type) {
        	// DIRECTORY maps to DIRECTORY; every other file type, REGULAR included, maps to
        	// SINGLE_FILE.
        	return type.equals(AbstractFile.TYPE.DIRECTORY)?DIRECTORY:(type.equals(AbstractFile.TYPE.REGULAR)?SINGLE_FILE:SINGLE_FILE);
		}        
    }

    private static class Id implements Entity.Id{
		private static final long serialVersionUID = -6389205293479048668L;
		
		private final String albumId;
		public Id(String albumId){
			this.albumId = albumId;
		}

		@Override
		public Entity buildEntity() throws IOException, TorvozaException {
			// Owner albums are searched first, then albums shared with the user.
			for (Album  album: SessionProvider.getSession().getUser().listOwnerAlbums()){
				if (album.getAlbumid().equals(albumId)) return album;
			}
			// Owner albums are checked before shared ones here; getAlbumSafe uses the opposite
			// order, which matters only if an id appears in both lists.
			for (Album  album: SessionProvider.getSession().getUser().listSharedAlbums()){
				if (album.getAlbumid().equals(albumId)) return album;
			}
			throw new TorvozaException("Could not find album with id: " + albumId);
		}
    	
    }

	/**
	 * Any exception, including the not-found TorvozaException, is logged and turned into a null
	 * result.
	 */
	public static Album getAlbum(String albumId) {
		Album result = null;
		try{
			result = getAlbumSafe(albumId);
		} catch(Exception e){
			Config.getLog().e("Error getting album", e);
		}
		return result;
	}

	/**
	 * Unlike getAlbum, this method lets I/O and lookup failures reach the caller.
	 */
	public static Album getAlbumSafe(String albumId) throws IOException, TorvozaException {
		for (Album album : SessionProvider.getSession().getUser().listSharedAlbums()){
			if (album.getAlbumid().equals(albumId)) return album;
		}
		for (Album album : SessionProvider.getSession().getUser().listOwnerAlbums()){
			if (album.getAlbumid().equals(albumId)) return album;
		}
		throw new TorvozaException("Could not find album with id: " + albumId);
	}	
	
}
