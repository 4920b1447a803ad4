/*
 * Upload data whose destination always comes from BackupDestinationEntity.GET(). Equality and
 * hashing use only the source file, so two backups of the same file are treated as one entry.
 */
package com.torvoza.android.upload;

import com.torvoza.android.FilesEntity;
import com.torvoza.android.upload.functionality.BackupDestinationEntity;

import java.io.File;

public class UploadDataBackup extends UploadData
{
	private static final long serialVersionUID = -6992296417529182768L;

	public UploadDataBackup(File src)
	{
		super(src, BackupDestinationEntity.GET());
	}
	public static class BackupFileServiceImpl 
	{
		public static class Id extends FilesEntity.Id
		{
			private static final long serialVersionUID = 900242855399537265L;
		}
	}
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Hashes only the source file, to stay consistent with equals below.
		result = prime * result + ((getSrc() == null) ? 0 : getSrc().hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Unlike the base class this uses instanceof, so any UploadDataBackup subclass with the
		// same file also counts as equal.
		if (!(obj instanceof UploadDataBackup))
			return false;
		UploadDataBackup other = (UploadDataBackup) obj;
		if (getSrc() == null) 
		{
			if (other.getSrc() != null)
				return false;
		} 
		else if (!getSrc().equals(other.getSrc()))
			return false;
		return true;
	}
}
