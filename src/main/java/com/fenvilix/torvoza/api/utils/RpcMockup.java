package com.fenvilix.torvoza.api.utils;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.OwnerFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the collection calls from memory instead of the server, so the collection screens can
 * be tried without one. Collections made here live until the process ends.
 */
public class RpcMockup {

	private static final List<OwnerFile> ALBUMS = new ArrayList<OwnerFile>();
	private static final List<OwnerFile> FILE_COLLECTIONS = new ArrayList<OwnerFile>();
	private static final List<OwnerFile> MUSIC_COLLECTIONS = new ArrayList<OwnerFile>();
	private static int lastId = 0;

	private static synchronized OwnerFile create(List<OwnerFile> list, String name, AbstractFile.TYPE type) {
		long now = System.currentTimeMillis();
		// Arguments in the order FileHandler.parseFile passes them.
		OwnerFile file = new OwnerFile(name, "mockup-" + (++lastId), "0", "mockup-device", "mockup-service", "", now,
				now, 0, "", "", type, name, "", Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, now, "", "", "", "",
				null);
		list.add(file);
		return file;
	}

	private static synchronized List<OwnerFile> list(List<OwnerFile> list) {
		return new ArrayList<OwnerFile>(list);
	}

	/**
	 * Returns the files as the members now in the collection.
	 */
	public static List<OwnerFile> addToCollection(OwnerFile collection, List<OwnerFile> files) {
		return new ArrayList<OwnerFile>(files);
	}

	public static OwnerFile createNewAlbum(String name) {
		return create(ALBUMS, name, AbstractFile.TYPE.PHOTO_ALBUM);
	}

	public static OwnerFile createNewFileCollection(String name) {
		return create(FILE_COLLECTIONS, name, AbstractFile.TYPE.FILE_COLLECTION);
	}

	public static OwnerFile createNewMusicCollection(String name) {
		return create(MUSIC_COLLECTIONS, name, AbstractFile.TYPE.MUSIC_PLAYLIST);
	}

	public static List<OwnerFile> listAlbums() {
		return list(ALBUMS);
	}

	public static List<OwnerFile> listFilesCollections() {
		return list(FILE_COLLECTIONS);
	}

	public static List<OwnerFile> listMusicCollections() {
		return list(MUSIC_COLLECTIONS);
	}
}
