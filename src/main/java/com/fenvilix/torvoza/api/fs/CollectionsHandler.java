/*
 * Declares how albums, file collections and music collections are created and listed as OwnerFile
 * entries, and how files are added to a collection; every operation may throw IOException or
 * TorvozaException.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;
import java.util.List;

public interface CollectionsHandler {

	/**
	 * Adds the given files to the given collection and returns a list of OwnerFile entries.
	 */
	List<OwnerFile> addToCollection(OwnerFile collection,
			List<OwnerFile> ofs) throws IOException, TorvozaException;

	OwnerFile createNewAlbum(String name) throws IOException,
			TorvozaException;

	OwnerFile createNewFileCollection(String name)
			throws IOException, TorvozaException;

	OwnerFile createNewMusicCollection(String name)
			throws IOException, TorvozaException;

	List<OwnerFile> listAlbums() throws IOException,
			TorvozaException;

	List<OwnerFile> listFileCollections() throws IOException,
			TorvozaException;

	List<OwnerFile> listMusicCollections() throws IOException,
			TorvozaException;

}
