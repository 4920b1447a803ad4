/*
 * Starts a camera capture of a photo or video, has the camera app write it to a timestamped file
 * in the app's external cache, and queues that file for upload to the given entity. The
 * constructor picks the file name prefix and extension from the capture action. run() hands an
 * anonymous ActivityResultHandler to the activity. That handler builds the capture intent aimed at
 * its file, may swap the file for the path behind a returned content URI in convert, and in
 * onResult either shows a not-found toast or adds the file to UploadService.
 */
package com.torvoza.android.upload.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.base.ui.ActivityResultHandler;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.util.DialogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureFlow {
	
	private static final String IMG_FILE_PREFIX = "IMG_";
	private static final String IMG_FILE_SUFFIX = ".jpg";
	private static final String VID_FILE_PREFIX = "VID_";
	private static final String VID_FILE_SUFFIX = ".mp4";
	private ActivityBase0 activity;
	private String action;
	private Entity entity;
	private String prefix;
	private String suffix;
	
	public CaptureFlow(ActivityBase0 activity, Entity entity, String action) {
		this.activity = activity;
		this.action = action;
		this.entity = entity;
		
		//set default values
		prefix = IMG_FILE_PREFIX;
		suffix = IMG_FILE_SUFFIX;
		
		// Any action other than video capture keeps the image defaults, so ACTION_IMAGE_CAPTURE
		// yields names like IMG_<timestamp>.jpg.
		if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
			prefix = VID_FILE_PREFIX;
			suffix = VID_FILE_SUFFIX;
		}
		
	}
	
	protected void run() {
		new ActivityResultHandler<Void>(activity) {
			
			// This initializer runs when the handler is built, after the constructor has set
			// prefix and suffix. The intent and the later checks all use this one path.
			File file = createTempFile();
			
			@Override
			protected Intent createIntent() {
				Intent intent = new Intent(action);
				// EXTRA_OUTPUT only names the target; nothing is created on disk here, so the file
				// exists only if the camera app writes it.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				return intent;
			}
			
			@Override
			protected void onResult(Void result) {
				// A zero-length file counts as missing. The file is also null when the content-URI
				// lookup found no row or no path.
				if (file == null || !file.exists() || file.length()==0) {
					DialogUtils.showToast(activity, R.string.file_not_found);
				} else {
					UploadData uploadData = new UploadData(file, entity.getEntityId());
					UploadService.get().addAsync(uploadData);
				}
			}
			
			@Override
			protected Void convert(Intent result) {
				// If nothing was written at the requested path, the file is resolved from the
				// returned content URI through the MediaStore DATA column. The platform may have
				// made the file empty before handing it to the camera.
				if ((!file.exists() || file.length() == 0) && result!=null && result.getData()!=null) {
					file= getFileFromContentUri(result.getData());
				}
				// The result travels through the file field, not the return value.
				return null;
			}
			
			private File getFileFromContentUri(Uri uri) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = activity.getContentResolver().query(uri,
						filePathColumn, null, null, null);
				// Each null return leaves file null, which onResult reports with the not-found
				// toast.
				if (cursor == null) {
					return null;
				}
				try {
					if (!cursor.moveToFirst()) {
						return null;
					}
					String filePath = cursor.getString(0);
					if (filePath == null) {
						return null;
					}
					File file = new File(filePath);
					return file;
				} finally {
					// Closes the cursor on every path once the query has returned one.
					cursor.close();
				}
		    }
			
			@SuppressLint("SimpleDateFormat")
			private File createTempFile() {
				// The timestamp has one-second resolution, so two captures in the same second of
				// the same type get the same name.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String fileName = prefix + timeStamp + suffix;
				File image = new File(Application.get().getExternalCacheDir(), fileName);
				return image;
			}
			
			
		}.run();
	}
}
