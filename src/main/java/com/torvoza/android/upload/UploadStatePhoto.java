/*
 * Deprecated UploadState subtype that adds two flags, which this code only initializes to false.
 */
package com.torvoza.android.upload;

@Deprecated
public class UploadStatePhoto extends UploadState
{
	private static final long serialVersionUID = -2791576056241596286L;

	public UploadStatePhoto()
	{
		super();
	}
	
	protected boolean isTnUploaded = false;
	protected boolean isPvUploaded = false; 
}
