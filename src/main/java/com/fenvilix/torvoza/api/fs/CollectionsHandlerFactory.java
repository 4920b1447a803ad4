/*
 * Supplies CollectionsHandler instances. A constant flag decides whether create returns
 * CollectionsHandlerImpl built from the API object, or a private handler whose every method
 * delegates to the static RpcMockup methods.
 */
package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.utils.RpcMockup;

import java.io.IOException;
import java.util.List;

public class CollectionsHandlerFactory {
	
	/**
	 * Read only by create; its value picks which handler that method builds.
	 */
	private static final boolean IS_PRODUCTION = true;
	public static CollectionsHandler create(TorvozaAPI api) {
		if (IS_PRODUCTION){
			return new CollectionsHandlerImpl(api);
		}
		return new CollectionsHandlerTest();
	}

	/**
	 * Each method passes its arguments straight to the matching RpcMockup method and returns that
	 * result unchanged. Unlike the interface, listFileCollections declares no checked exceptions.
	 */
	private static class CollectionsHandlerTest implements CollectionsHandler {

		@Override
		public List<OwnerFile> addToCollection(OwnerFile id,
				List<OwnerFile> collection) throws IOException,
				TorvozaException {
			return RpcMockup.addToCollection(id, collection);
		}

		@Override
		public OwnerFile createNewAlbum(String name) throws IOException,
				TorvozaException {
			return RpcMockup.createNewAlbum(name);
		}

		@Override
		public OwnerFile createNewFileCollection(String name)
				throws IOException, TorvozaException {
			return RpcMockup.createNewFileCollection(name);
		}

		@Override
		public OwnerFile createNewMusicCollection(String name)
				throws IOException, TorvozaException {
			return RpcMockup.createNewMusicCollection(name);
		}

		@Override
		public List<OwnerFile> listAlbums() throws IOException,
				TorvozaException {
			return RpcMockup.listAlbums();
		}

		@Override
		public List<OwnerFile> listFileCollections() {
			return RpcMockup.listFilesCollections();
		}

		@Override
		public List<OwnerFile> listMusicCollections() throws IOException,
				TorvozaException {
			return RpcMockup.listMusicCollections();
		}
	}
}
