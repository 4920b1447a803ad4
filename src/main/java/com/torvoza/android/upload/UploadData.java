/*
 * Serializable record of one file queued for upload and its destination entity. It captures the
 * file's last-modified time at construction. Equality and hashing use only the destination id and
 * the source file. createUploader hands this record to a new Uploader, and the server's file id is
 * stored afterwards with setFileId.
 */
package com.torvoza.android.upload;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.upload.functionality.Uploader;

import java.io.File;
import java.io.Serializable;

public class UploadData implements Serializable
{
	private static final long serialVersionUID = 5202138585073712681L;

	private final UploadState uploadState = null;
	
	private final File src;
	private final Entity.Id entityId;
	private final long lastModified;
	
	private String fileid;
	
	/**
	 * src must not be null, since its lastModified() is read here. The time is a snapshot and is
	 * not refreshed if the file changes later.
	 */
	public UploadData(final File src, final Entity.Id entityId)
	{
		this.src = src;
		this.lastModified = src.lastModified();
		this.entityId = entityId;
	}
	
	public File getSrc()
	{
		return src;
	}
	
	public Entity.Id getEntityId()
	{
		return entityId;
	}
	
	public long getLastModified()
	{
		return lastModified;
	}

	public Uploader createUploader(TorvozaAPI session) 
	{
		return new Uploader(this, session);
	}

	@Override
	public String toString()
	{
		return "File: " + src.getName();
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Matches equals: lastModified and fileid are left out, so the same file to the same
		// entity hashes alike.
		result = prime * result + ((entityId == null) ? 0 : entityId.hashCode());
		result = prime * result + ((src == null) ? 0 : src.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a base record never equals a subclass record with the same
		// fields.
		if (getClass() != obj.getClass())
			return false;
		UploadData other = (UploadData) obj;
		if (entityId == null)
		{
			if (other.entityId != null)
				return false;
		} 
		else if (!entityId.equals(other.entityId))
			return false;
		if (src == null) 
		{
			if (other.src != null)
				return false;
		} 
		else if (!src.equals(other.src))
			return false;
		return true;
	}

	public void setFileId(String fileid)
	{
		this.fileid = fileid;
	}

	public String getFileId()
	{
		return fileid;
	}
}
