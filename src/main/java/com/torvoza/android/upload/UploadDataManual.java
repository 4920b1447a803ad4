/*
 * Upload data for a file sent to a destination the caller chooses. It adds nothing beyond the base
 * class.
 */
package com.torvoza.android.upload;

import com.fenvilix.torvoza.api.entity.Entity;

import java.io.File;

public class UploadDataManual extends UploadData
{
	private static final long serialVersionUID = -8594789989795696523L;
	
	public UploadDataManual(final File src, final Entity.Id entityId)
	{
		super(src, entityId);
	}
}
