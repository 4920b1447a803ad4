/*
 * Identifies a shared file by its album id together with the id, service and device ids it
 * inherits. buildEntity rebuilds the live SharedFile from it: it looks up the album, fetches the
 * file by id from the album root's API URL, and writes the album id back onto the result. Equality
 * and hashing add the album id to the base identity, so one file reached through two albums gives
 * two distinct keys.
 */
package com.fenvilix.torvoza.api.sharing;

import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileId;

import java.io.IOException;
import java.net.MalformedURLException;

public class FileIdShared extends FileId {

	private static final long serialVersionUID = 4291537429621333399L;
	
	private final String albumid;

	public FileIdShared(String albumid, String id, String serviceid, String deviceid) {
		super(id, serviceid, deviceid);
		this.albumid = albumid;
	}
	
	/**
	 * The server reply carries no album id, so the album id is set here; without it the rebuilt
	 * file would lose its album's permissions and root checks.
	 */
	private SharedFile loadFile(Album parentAlbum) throws MalformedURLException, IOException, TorvozaException {
		SharedFileHandler fh = SharedFileHandler.getInstance(deviceid, serviceid);
		SharedFile file = fh.getFileByFileId(parentAlbum.getRoot().getApiURL(), id);
		file.setAlbumid(albumid);
		return file;
	}

	@Override
	public AbstractFile buildEntity() throws IOException, TorvozaException {
		Album parentAlbum = Album.getAlbumSafe(albumid);
		return loadFile(parentAlbum);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileIdShared other = (FileIdShared) obj;
		if (albumid == null) {
			if (other.albumid != null)
				return false;
		} else if (!albumid.equals(other.albumid))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((albumid == null) ? 0 : albumid.hashCode());
		return result;
	}
}
