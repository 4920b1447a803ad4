/*
 * Deprecated serializable holder for a destination, upload data and a flag. No method reads or
 * writes these fields.
 */
package com.torvoza.android.upload;

import com.fenvilix.torvoza.api.entity.Entity;

import java.io.Serializable;

@Deprecated
public class UploadState implements Serializable
{
	private static final long serialVersionUID = 9153668775962887191L;

	private Entity.Id dst;
	private UploadData uploadData;
	
	public UploadState()
	{
	}
	
	private boolean isOriginalUploaded = false; 
}
