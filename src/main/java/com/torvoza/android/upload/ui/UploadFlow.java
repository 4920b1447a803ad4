/*
 * Lets the user add files for upload to an entity, with choices limited by the requested MIME
 * types: capture a new photo or video, or pick existing photos, videos, music or any file. start()
 * collects string resource ids for the offered choices and shows them in a dialog, or skips the
 * dialog when exactly one choice remains in the type-limited branch. A chosen id leads to a
 * CaptureFlow or to start(MimeType). That method opens a content picker allowing multiple
 * selection, turns the returned URI or clip data into files, and queues each existing file with
 * UploadService. If no picker app matches, it shows a dialog offering to get one.
 */
package com.torvoza.android.upload.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.base.ui.ActivityResultHandler;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;

import info.fastpace.utils.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UploadFlow {
	
	private final ActivityBase0 activity;
	private final Entity entity;
	/**
	 * Null, empty, or containing ALL means every choice is offered.
	 */
	private final HashSet<MimeType> mimeTypes;
	
	public UploadFlow(ActivityBase0 activity, Entity entity, HashSet<MimeType> mimeTypes) {
		this.activity = activity;
		this.entity = entity;
		this.mimeTypes = mimeTypes;
	}
	
	public UploadFlow(ActivityBase0 activity, Entity entity, MimeType mimeTypeToUpload) {
		this(activity, entity, toSet(mimeTypeToUpload));
	}
	
	/**
	 * Builds the one-element set used by the single-type constructor.
	 */
	public static <E> HashSet<E> toSet(E e) {
		HashSet<E> hashSet = new HashSet<E>();
		hashSet.add(e);
		return hashSet;
	}
	
	public void start() {
		// Holds resource ids in display order; onClick maps the dialog index back through this
		// same list, so both must stay in step.
		final List<Integer> items = new ArrayList<Integer>();
		if (mimeTypes==null || mimeTypes.isEmpty() || mimeTypes.contains(MimeType.ALL)) {
			// Both camera entries appear only when the device has a camera and both capture
			// actions resolve; if either action is missing, neither entry is shown.
			if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && isActionAvailable(android.provider.MediaStore.ACTION_IMAGE_CAPTURE) && isActionAvailable(android.provider.MediaStore.ACTION_VIDEO_CAPTURE)) {
				items.add(R.string.capture_new_photo);
				items.add(R.string.capture_new_video);
			}
			items.add(R.string.photo_existing);
			items.add(R.string.video_existing);
			items.add(R.string.music_name);
			items.add(R.string.any_file);
		} else {
			// Only the image, video and music types add entries here; "any file" is offered only
			// in the branch above.
			if (mimeTypes.contains(MimeType.IMAGES_ALL)) {
				if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && isActionAvailable(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)) {
					items.add(R.string.capture_new_photo);
				}
				items.add(R.string.photo_existing);
			}
			if (mimeTypes.contains(MimeType.VIDEOS_ALL)) {
				if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && isActionAvailable(android.provider.MediaStore.ACTION_VIDEO_CAPTURE)) {
					items.add(R.string.capture_new_video);
				}
				items.add(R.string.video_existing);
			}
			if (mimeTypes.contains(MimeType.MUSIC_ALL)) {
				items.add(R.string.music_name);
			}
			// With one option, e.g. IMAGES_ALL on a device without camera, the picker opens
			// directly for the offered type. With zero options the dialog still shows, with no
			// entries.
			if (items.size()==1) {
				int only = items.get(0);
				// A lone item can only be one of the three "existing" entries, since each capture
				// entry is added together with its picker entry, so these tests map every possible
				// case to a type.
				start(only == R.string.photo_existing ? MimeType.IMAGES_ALL : only == R.string.video_existing ? MimeType.VIDEOS_ALL : MimeType.MUSIC_ALL);
				return;
			}
		}
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.upload_question);
		builder.setItems(toStrings(items), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				int res = items.get(which);
				// Compares against the ids collected in start(); an id matching no branch does
				// nothing.
				if (res == R.string.capture_new_photo) {
					new CaptureFlow(activity, entity, android.provider.MediaStore.ACTION_IMAGE_CAPTURE).run();
				} else if (res == R.string.capture_new_video) {
					new CaptureFlow(activity, entity, android.provider.MediaStore.ACTION_VIDEO_CAPTURE).run();
				} else if (res == R.string.photo_existing) {
					start(MimeType.IMAGES_ALL);
				} else if (res == R.string.video_existing) {
					start(MimeType.VIDEOS_ALL);
				} else if (res == R.string.music_name) {
					start(MimeType.MUSIC_ALL);
				} else if (res == R.string.any_file) {
					start(MimeType.ALL);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private CharSequence[] toStrings(List<Integer> items) {
		List<String> itemsList = new ArrayList<String>();
		for (Integer res : items) {
			// Turns each resource id into its localized text for the dialog.
			itemsList.add(activity.getString(res));
		}
		return itemsList.toArray(new String[itemsList.size()]);
	}
	
	protected void start(MimeType type) {
		
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// OPENABLE limits results to content that can be opened as a stream, LOCAL_ONLY asks for
		// on-device data, and ALLOW_MULTIPLE lets the picker return clip data.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.setType(type.getMimetype());
		
		// Checks for a matching picker before launching, so a missing one leads to the dialog
		// instead of a launch with no handler.
		List<ResolveInfo> resolveInfo = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(com.torvoza.android.R.id.settings);
			builder.setMessage(activity.getString(com.torvoza.android.R.id.refresh));
			builder.setNegativeButton(com.torvoza.android.R.id.terms_textview, null);
			builder.setPositiveButton(R.string.go_get_one, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.openintents.filemanager")));
				}
			});
			builder.create().show();
		} else {
			new ActivityResultHandler<List<File>>(activity) {
				
				@Override
				protected Intent createIntent() {
					// Wraps the picker intent in a chooser so the user can pick among matching
					// apps.
					return Intent.createChooser(intent, activity.getText(com.torvoza.android.R.id.import_enabled));
				}
				
				@Override
				protected void onResult(List<File> files) {
					boolean foundUnhandlebleFiles = false;
					// Files that are missing or unresolved from clip items are counted once for a
					// single toast; the rest are still queued, and upload's return value is not
					// checked.
					for (File file : files) {
						if (file != null && file.exists()) {
							upload(file);
						} else {
							foundUnhandlebleFiles=true;
						}

					}
					if (foundUnhandlebleFiles) {
						DialogUtils.showToast(activity, R.string.cannot_find_files);
					}
				}
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				protected List<File> convert(Intent result) {
					List<File> files = new ArrayList<File>();
					
					// A null result yields an empty list, so onResult queues nothing and shows no
					// toast.
					if (result != null) {
						// A single pick arrives in getData; clip data is read only when that gives
						// no file and the platform is API 16 or newer, where getClipData exists.
						File file = DeviceUtils.getFile(activity, result.getData());
						if (file != null) {
							files.add(file);
						} else if (Build.VERSION.SDK_INT >= 16) {

							//allow multiple
							ClipData data = result.getClipData();
							if (data != null) {
								for (int i = 0; i < data.getItemCount(); i++) {
									ClipData.Item item = data.getItemAt(i);
									Uri uri = item.getUri();
									file = DeviceUtils.getFile(activity, uri);
									// Unresolved URIs add null entries, which onResult reports as
									// unhandled.
									files.add(file);
								}
							}
						}

					}
					return files;
				}
				
			}.run();
			
		}
	}
	
	/**
	 * Returns null when UploadService declines the item, otherwise the queued UploadData.
	 */
	protected UploadData upload(File file) {
		UploadData data = new UploadData(file, entity.getEntityId());
		boolean success = UploadService.get().addAsync(data);
		if (!success) {
			data = null;
		}
		return data;
	}
	
	/**
	 * True when at least one activity handles the bare action with the default category.
	 */
	private boolean isActionAvailable(String strAction) {

		PackageManager packageManager = activity.getPackageManager();
		Intent intent = new Intent(strAction);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo.size() > 0) {
			return true;
		}

		return false;
	}
	
}
