/*
 * Routes a tapped entity to the right viewer. The list-and-position overloads handle images and
 * music against the surrounding list, and hand everything else to the single-entity view. That
 * method opens local files through an external app, resolves devices to a file service or device
 * listing, and browses containers as a fragment or activity. For leaf files it sends videos to
 * VideoPlayingLogic and downloads documents to the external cache before opening them. Progress
 * polling and download completion both finish on the UI thread.
 */
package com.torvoza.android.content.functionality;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.LocalFileEntity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.iterator.AbstractFileFilterIterator;
import com.fenvilix.torvoza.api.iterator.CategoryFilterIterator;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.base.ui.GridBinder;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.content.ui.SimpleImageViewer;
import com.torvoza.android.content.ui.SimpleImageViewer2;
import com.torvoza.android.files.functionality.DeviceEntity;
import com.torvoza.android.list.AndroidListData;
import com.torvoza.android.list.DataListUiThread;
import com.torvoza.android.login.functionality.ConnectionUtils;
import com.torvoza.android.messaging.Webtrends;
import com.torvoza.android.music.functionality.MusicService;
import com.torvoza.android.music.ui.PlaybackActivity;
import com.torvoza.android.music.ui.SongsListActivity;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Downloader;
import com.torvoza.android.util.Log;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Factory;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;
import info.fastpace.utils.iterator.DataList;
import info.fastpace.utils.iterator.IndexBasedIterator;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ContentUtilNew {
	/**
	 * Passes a null binder factory, so only the device, playlist and album rules in the full
	 * overload can supply one.
	 */
	public static void view(Activity activity, Entity content) {
		view(activity, content, null);
	}
	
	/**
	 * Only images get the list-aware viewer here, and it receives the unfiltered data with the
	 * original position; every other entity falls through to the single-entity view.
	 */
	public static void view(ActivityBase0 activity, AndroidListData<? extends Entity> data, int position) {
		Entity entity = data.getItem(position);
		if (entity instanceof AbstractFile) {
			AbstractFile file = (AbstractFile) entity;
			AbstractFile.Category category = file.getCategory();
			if (AbstractFile.Category.Image.equals(category)) {
				Intent intent = new SimpleImageViewer2.Intent(activity, (AndroidListData) data, position);
				activity.startActivity(intent);
				return;
			}
		}
		view(activity, entity);
	}
	
	/**
	 * Images open a viewer over only the image and video files, and music plays only the music
	 * files. Dropping the other entries shifts indexes, so the tapped file is looked up again in
	 * the filtered list.
	 */
	public static void view(Activity activity, List<? extends Entity> files, int position) {
		Entity entity = files.get(position);
		if (entity instanceof AbstractFile) {
			AbstractFile file = (AbstractFile) entity;
			AbstractFile.Category category = file.getCategory();
			if (AbstractFile.Category.Image.equals(category)) {
				Webtrends.sendEvent("view file", "view", 6, null, "photo");
				DataList<AbstractFile> optData;
									
				// The filtering runs in two stages: first keep entries that are AbstractFile, then
				// keep those whose category is Image or Video.
				AbstractFileFilterIterator itImages = new AbstractFileFilterIterator(
						new IndexBasedIterator<Entity>(files));
				CategoryFilterIterator itFilter = new CategoryFilterIterator(
						itImages, AbstractFile.Category.Image, AbstractFile.Category.Video);
					
				optData = new DataList<AbstractFile>(itFilter);
				// Example: for files [doc, img1, song, img2] and position 3, the filtered list is
				// [img1, img2] and newpos is 1.
				int newpos = position(optData, file);
				
				DataListUiThread<AbstractFile> dl = new DataListUiThread<AbstractFile>(optData);
				
				Intent intent = new SimpleImageViewer.Intent(activity, dl, newpos);
				activity.startActivity(intent);
				return;
			} else if (AbstractFile.Category.Music.equals(category)) {
				// Without an internet connection, nothing starts: a toast is shown and a failure
				// event carrying the reason is sent.
				if (!ConnectionUtils.isInetAvailable()) {
					DialogUtils.showToast(activity, R.id.text);
					Webtrends.sendEvent("play song", "play", 5, "Internet connection error", "song");
					
					return;
				}
				
				Webtrends.sendEvent("play song", "play", 5, null, "song");
				
				AbstractFileFilterIterator it = new AbstractFileFilterIterator(files.iterator());
				CategoryFilterIterator itMusic = new CategoryFilterIterator(it, AbstractFile.Category.Music);
				DataList<AbstractFile> optSongs = new DataList<AbstractFile>(itMusic);
				int newpos = position(optSongs, file);
	
				// The filtered songs and the remapped index go to MusicService before the playback
				// screen opens.
				MusicService.play(newpos, optSongs);
				Intent intent = new PlaybackActivity.Intent(activity);
				activity.startActivity(intent);
				return;
			}
		}
		view(activity, entity);
	}

	/**
	 * The activity must be a MenuActivity or the cast throws ClassCastException; the caller in the
	 * full overload checks instanceof first.
	 */
	public static void view(final Activity activity, final Fragment fragment) {
		MenuActivity center = (MenuActivity) activity;
		center.switchContent(fragment);
	}
	
	/**
	 * The steps run in order. A local file is opened and the method returns. A device is rewritten
	 * into another entity. A playlist or album type overrides the binder factory. Finally the
	 * entity is browsed as a container or handled as a leaf file.
	 */
	public static void view(final Activity activity, Entity content,
			Factory<? extends Binder<? extends Entity>> binderFactory) {
		if (content instanceof LocalFileEntity) {
			File file = ((LocalFileEntity) content).getFile();
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			MimeType mimeType = MimeType.getMimeTypeFromFilename(file.getName());
			Uri data = Uri.fromFile(file);
			intent.setDataAndType(data, mimeType.getMimetype());
			
			List<ResolveInfo> list = Application.get().getPackageManager()
					.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// No activity handles the guessed type, so the intent is widened to any type before
			// starting.
			if (list.isEmpty())
				intent.setDataAndType(data, "*/*");
			activity.startActivity(intent);
			
			return;
		} else if (content instanceof Device) {
			Device device = (Device) content;
			// An online device with exactly one file service is opened as that service. With zero
			// or several services it is wrapped in DeviceEntity with its own binder factory. An
			// offline device passes through unchanged.
			if (device.isOnline()) {
				if (device.getFileServices().size() == 1)
					content = (Entity) device.getFileServices().get(0);
				else {
					content = new DeviceEntity(device);
					binderFactory = new DeviceEntity.DeviceBinderFactory();
				}
			}
		}
		// These types replace whatever binder factory the caller passed.
		if (content instanceof AbstractFile) {
			if (((AbstractFile) content).getType() == AbstractFile.TYPE.MUSIC_PLAYLIST)
				binderFactory = new SongsListActivity.SongsListBinderFactory<Entity>();
			else if (((AbstractFile) content).getType() == AbstractFile.TYPE.PHOTO_ALBUM)
				binderFactory = new GridBinder.GridBinderFactory();
		}
		
		// Anything exposing a FileAggregator feature is browsed as a container: by swapping the
		// fragment inside a MenuActivity, otherwise in a new EntityActivity.
		FileAggregator<Entity> aggregator = FileAggregator.Util.getFeature(content);
		if (aggregator != null) {
			if (activity instanceof MenuActivity) {
				EntityFragment<Entity> fragment = EntityFragment.newInstance(content, binderFactory);
				view(activity, fragment);
			} else {
				Factory<Binder<Entity>> binder = (Factory<Binder<Entity>>) binderFactory;
				Intent intent = new EntityActivity.Intent<Entity>(activity, binder, content);
				activity.startActivity(intent);
			}
		} else if (!(content instanceof AbstractFile)) {
			Log.e("Should not get here. Not an AbstractFile and not a FileAggregator");
			return;
		} else {
			// Leaf files are handled by category. Video goes to VideoPlayingLogic, document-like
			// categories are downloaded first, and any other category shows a cannot-view toast.
			AbstractFile file = (AbstractFile) content;
			
			AbstractFile.Category category = file.getCategory();
			if (AbstractFile.Category.Video.equals(category)) {
				new VideoPlayingLogic(activity, file).playMovie();
			} else if (AbstractFile.Category.Text.equals(category)
					|| AbstractFile.Category.Excel.equals(category)
					|| AbstractFile.Category.PowerPoint.equals(category)
					|| AbstractFile.Category.Word.equals(category)
					|| AbstractFile.Category.Pdf.equals(category)
					|| AbstractFile.Category.Archive.equals(category)) {
				downloadAndView(activity, file);
			} else {
				DialogUtils.showToast(activity,
						activity.getString(com.bezeq.cloud.android.R.string.file_cannot_be_viewed), Toast.LENGTH_SHORT);
				return;
			}
		}
	}

	/**
	 * Returns the position of the file in the list, matched by id.
	 */
	private static int position(DataList<AbstractFile> optData, AbstractFile file) {
		// The scan compares ids with equals. If nothing matches, the result is the list size. For
		// example, three items with no match return 3.
		int i = 0;
		for(AbstractFile f : optData) {
			if (f.getId().equals(file.getId()))
				break;
			i++;
		}
		return i;
	}

	/**
	 * Three checks run in order: external storage is mounted, an app exists for the file's MIME
	 * type, and the target path stays inside the cache dir. Any failure returns before the
	 * download starts. Otherwise the download runs on a new thread while a progress dialog is
	 * shown, and on success the saved copy is opened.
	 */
	private static void downloadAndView(final Activity activity, final AbstractFile file) {
		if (!DeviceUtils.isExternalStorageMounted()) {
			Webtrends.sendEvent("view file", "view", 6, "External storage not mounted", "file");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setNeutralButton(R.id.terms_textview, null);
			builder.setMessage(R.id.google_play);
			builder.create().show();
			return;
		}
		
		if (!validateExternalAppExists(activity, file)) {
			Webtrends.sendEvent("view file", "view", 6, "Cannot find app to open file", "file");
			
			return;
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(com.bezeq.cloud.android.R.string.preparing, file.getName()));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setCanceledOnTouchOutside(false);
		File externalCacheDir = DeviceUtils.getExternalCacheDir();
		// The path is built from the remote file name. A name such as "../x" would resolve outside
		// the cache, so isInsideDir rejects it before anything is written.
		final File savedFile = new File(externalCacheDir, file.getName());
		if (!isInsideDir(externalCacheDir, savedFile)) {
			DialogUtils.showToast(activity, R.id.sprint);
			return;
		}
		final Downloader downloader = new Downloader(file.getFileUrl(), file.getSize(), savedFile);
		downloader.addObserver(new Observer<CancelableTask>() {
			public void update(CancelableTask args) {
				// The observer may be called on the download thread. It acts only when the
				// download is done and not canceled, and posts its UI work to the UI thread.
				if (!downloader.isCanceled() && downloader.isDone())
					Application.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If the dialog was already dismissed or canceled, the result is
							// ignored and nothing is opened.
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
								if (!downloader.isSuccessful()) {
									// A failure event is sent only for real errors, but the
									// failure toast is shown either way.
									if (!downloader.isCanceled()) {
										Webtrends.sendEvent("view file", 
												"view", 
												6, 
												downloader.getError().getMessage(), 
												"file");
									}
									
									DialogUtils.showToast(activity, R.id.sprint);
								} else {
									Webtrends.sendEvent("view file", 
											"view", 
											6, 
											null, 
											"file");
									
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(savedFile), file.getMimetype());
									activity.startActivity(intent);
								}
							}
						}
					});
			}
		});
		// Canceling the dialog cancels the download, which in turn makes the observer skip its UI
		// work.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				downloader.cancel();
			}
		});
		progressDialog.show();
		info.fastpace.utils.Thread.runInNewThread(downloader);
		// Polls the download progress while the dialog is shown
		new Runnable() {
			// The first call runs at once on the calling thread. Each later run is reposted every
			// 500 ms on the UI handler, and the loop stops by itself once the dialog is no longer
			// showing.
			public void run() {
				if (progressDialog.isShowing()) {
					int progress = downloader.getProgress();
					progressDialog.setProgress(progress);
					Application.getUiThreadHandler().postDelayed(this, 500);
				}
			}
		}.run();
	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing. The trailing separator keeps a
	 * sibling such as "/cache2/x" from matching base "/cache". A null dir falls back to the
	 * canonical form of an empty path, and an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File target) {
		try {
			String base = (dir != null ? dir : new File("")).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The query uses the MIME type only, with no data URI. On failure this method shows the toast
	 * itself, so callers only need to stop.
	 */
	private static boolean validateExternalAppExists(final Activity activity, final AbstractFile file) {
		boolean result = false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType(file.getMimetype());
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.isEmpty())
			DialogUtils.showToast(activity, activity.getString(com.bezeq.cloud.android.R.string.file_cannot_be_viewed_mimetype, 
					file.getMimetype()), Toast.LENGTH_LONG);
		else
			result = true;
		return result;
	}
}
