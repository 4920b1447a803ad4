/*
 * Creates and lists photo albums, file collections and music playlists as files of a matching type
 * in the one file service that ServiceUtil gives for the API. Each public create or list method
 * picks a type and hands it to one of two private helpers. Creating needs that service and throws
 * without it, while listing returns an empty list instead. Adding files to a collection goes
 * straight to the collection's own createLinks.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.iterator.FileIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollectionsHandlerImpl implements CollectionsHandler {

	/**
	 * Resolved once in the constructor and may be null, so each helper checks it before use.
	 */
	private FileService collectionsService;
		
	public CollectionsHandlerImpl(TorvozaAPI torvozaAPI) {
		collectionsService = ServiceUtil.getCollectionsService(torvozaAPI);
	}
	
	private OwnerFile createCollection(String name, AbstractFile.TYPE type) throws IOException, TorvozaException {
		if(collectionsService == null) {
			throw new TorvozaException("Could not found a service to store collections");
		}
		// The current time in milliseconds is passed as the last argument, and the new file is
		// returned as is.
		return collectionsService.createFile(null, null, name, type, System.currentTimeMillis());
	}

	private List<OwnerFile> listCollections(AbstractFile.TYPE type) throws IOException, TorvozaException {
		List<OwnerFile> albums = null;
		
		if(collectionsService == null) {
			// Having no service is not an error here: callers get an empty, modifiable list.
			albums = new ArrayList<OwnerFile>();
		} else {
			// Matches only files whose type equals the requested one, sorted ascending by name,
			// with no extra argument for the last parameter.
			FileIterator iterator = new FileIterator(collectionsService.getAsSearchableFileProvider(), SearchCriteria.FILETYPE.equalTo(type), SortCriteria.Ascending.NAME, null);
		
			albums = new ArrayList<OwnerFile>();
			while(iterator.hasNext()) {
				// Every result is cast to OwnerFile, so the search must yield only OwnerFile
				// instances.
				albums.add((OwnerFile)iterator.next());
			}
		}
		
		return albums;
	}
	
	@Override
	public List<OwnerFile> addToCollection(OwnerFile collection, List<OwnerFile> files) throws IOException, TorvozaException {
		// No type check is made on the collection, so any OwnerFile accepts links to the given
		// files.
		return collection.createLinks(files);
	}

	@Override
	public OwnerFile createNewAlbum(String name) throws IOException, TorvozaException {
		return createCollection(name, AbstractFile.TYPE.PHOTO_ALBUM);
	}

	@Override
	public OwnerFile createNewFileCollection(String name) throws IOException, TorvozaException {
		return createCollection(name, AbstractFile.TYPE.FILE_COLLECTION);
	}

	@Override
	public OwnerFile createNewMusicCollection(String name) throws IOException, TorvozaException {
		return createCollection(name, AbstractFile.TYPE.MUSIC_PLAYLIST);
	}
	
	@Override
	public List<OwnerFile> listAlbums() throws IOException, TorvozaException {
		return listCollections(AbstractFile.TYPE.PHOTO_ALBUM); 
	}

	@Override
	public List<OwnerFile> listFileCollections() throws IOException, TorvozaException {
		return listCollections(AbstractFile.TYPE.FILE_COLLECTION);
	}
	
	@Override
	public List<OwnerFile> listMusicCollections() throws IOException, TorvozaException {
		return listCollections(AbstractFile.TYPE.MUSIC_PLAYLIST);
	}
}
