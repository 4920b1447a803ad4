/*
 * Plays a remote video by choosing a URL: the stream URL first, then the HLS URL, otherwise a
 * dialog letting the user request a transcode or play the original. Before that dialog, a
 * background check decides whether the transcode choice is offered. The playing paths end in
 * play(), which opens an external player through ACTION_VIEW only when an activity can handle it,
 * then pauses MusicService. Transcode requests run in a background task with a progress dialog
 * around them.
 */
package com.torvoza.android.content.functionality;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.messaging.Webtrends;
import com.torvoza.android.music.functionality.MusicService;
import com.torvoza.android.util.AsyncTask;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class VideoPlayingLogic {
	private Activity activity;
	private AbstractFile file;

	public VideoPlayingLogic(Activity activity, AbstractFile file) {
		this.activity = activity;
		this.file = file;
	}

	/**
	 * Stream wins over HLS; the options dialog appears only when neither URL exists.
	 */
	public void playMovie() {
		if (file.getStreamUrl() != null)
			playStream();
		else {
			assert file.getStreamUrl() == null;
			if (file.getHlsUrl() != null)
				playHls();
			else
				showOptions();
		}
	}

	/**
	 * Without transcode support the dialog appears at once, with no transcode item. With support,
	 * the file is cast to OwnerFile and checked in the background. A failed check counts as not
	 * being optimized, so the transcode item is offered.
	 */
	private void showOptions() {
		if (!file.isTranscodeSupported())
			showOptions(R.id.seal_layout, false);
		else {
			DialogUtils.showProgressDialog(activity, R.id.privacy_plicy);
			final OwnerFile file = (OwnerFile) this.file;
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					Boolean isBeingOptimized;
					try {
						isBeingOptimized = file.isBeingOptimized();
					} catch (Exception e) {
						Log.e("Error checking if file is being optimized", e);
						isBeingOptimized = false;
					}
					return isBeingOptimized;
				};
				
				protected void onPostExecuteSpecific(Boolean isBeingOptimized) {
					DialogUtils.dismissProgressDialog();
					// A file already being optimized gets no transcode item, so the user cannot
					// request it twice.
					if (isBeingOptimized)
						showOptions(R.id.seal, false);
					else
						showOptions(R.id.seal_layout, true);
				};
			}.execute();
		}
	}

	/**
	 * The two item arrays differ by the leading transcode entry, and the click handler below
	 * relies on that layout.
	 */
	private void showOptions(int title, final boolean showTranscodeOption) {
		int optionsId;
		if (showTranscodeOption)
			optionsId = R.array.play_original;
		else
			optionsId = R.array.backup_connection_values;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setItems(optionsId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without the transcode option the list starts at "play original"
				if (optionsId == R.array.backup_connection_values)
					which++;
				
				// With the transcode option, index 0 transcodes and 1 plays the original. Without
				// it, a tap on index 0 becomes 1 and plays the original. Any other index only
				// dismisses the dialog.
				switch (which) {
				case 0:
					transcode();
					break;
				case 1:
					playOriginal();
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * The progress dialog opens in onPreExecute on the UI thread, and the request runs in the
	 * background. Any exception yields false, which picks the failure message for the toast before
	 * the dialog is dismissed.
	 */
	protected void transcode() {
		new android.os.AsyncTask<Object, Object, Boolean>() {
			@Override
			protected void onPreExecute() {
				DialogUtils.showProgressDialog(activity, R.id.enable_backup);
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					((OwnerFile)file).requestTranscode();
				} catch (Exception e) {
					Log.e("", e);
					return false;
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				DialogUtils.showToast(activity, activity.getText((success)?(R.id.menu_frame):(R.id.email)).toString(), Toast.LENGTH_LONG);
				DialogUtils.dismissProgressDialog();
			}
		}.execute();
	}
	
	private boolean playerInstalled(Intent intent) {
		// The player counts as installed when at least one activity resolves the intent with
		// MATCH_DEFAULT_ONLY.
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.isEmpty())
			return false;
		return true;
	}

	/**
	 * On a worker thread, the session's valtoken segment is stripped from the URL path and a go
	 * URL is generated from what remains. The AtomicReference hands the result to the UI thread.
	 * On error the observer shows a toast and logs; otherwise it plays the generated URL.
	 */
	private void playGenerateGoUrl(final String url, final String mimetype) {
		DialogUtils.showProgressDialog(activity, com.bezeq.cloud.android.R.string.opening_video);
		final AtomicReference<String> goUrl = new AtomicReference<String>();
		final CancelableTask generageGoUrlTask = new CancelableTask() {
			@Override
			protected void runImpl() throws Exception {
				URL u = new URL(url);
				String path = u.getPath();

				// remove the valtoken
				path = path.replace("/" + SessionProvider.getSession().getValtoken(), "");
				goUrl.set(SessionProvider.getSession().getUser().generateGoUrl(path, true));
			}
		};
		generageGoUrlTask.addObserver(new Observer<CancelableTask>() {
			@Override
			public void update(CancelableTask args) {
				if (generageGoUrlTask.isDone()) {
					Application.runOnUiThread(new Runnable() {
						public void run() {
							DialogUtils.dismissProgressDialog();
							
							if (generageGoUrlTask.getError() != null) {
								DialogUtils.showToast(activity, R.id.email);
								Log.e("", generageGoUrlTask.getError());
								return;
							}
							
							play(goUrl.get(), mimetype);
						}
					});
				}
			}
		});
		info.fastpace.utils.Thread.runInNewThread(generageGoUrlTask);
	}
	
	/**
	 * The activity starts and music pauses only when some activity can handle the intent;
	 * otherwise a toast naming the type is shown and a failure event is sent.
	 */
	private void play(String url, String mimetype) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimetype);
		
		if (!playerInstalled(intent))  {
			DialogUtils.showToast(activity, activity.getString(com.bezeq.cloud.android.R.string.cannot_play_video, intent.getType()), Toast.LENGTH_LONG);
			Log.i("No player installed.");
			Webtrends.sendEvent("play video", "play", 5, 
					"No player installed", "video");
		} else {
			Webtrends.sendEvent("play video", "play", 5, 
					null, "video");
			activity.startActivity(intent);
			notifyPlayStarting();
		}
	}
	
	public void playOriginal() {
		final String url = file.getFilenameUrl();
		Log.i("Playing original: " + url);
		play(url, file.getMimetype());
	}
	
	private void playStream() {
		final String url = file.getStreamUrl();
		Log.i("Playing stream(video/mpeg4): " + url);
		// Stream and HLS URLs are both launched with the fixed type "video/mp4", whatever the
		// file's own MIME type.
		play(url, "video/mp4");
	}
	
	private void playHls() {
		final String url = file.getHlsUrl();
		Log.i("Playing HLS: " + url);
		play(url, "video/mp4");
	}

	private void notifyPlayStarting() {
		MusicService.pause();
	}
}
