/*
 * Restores a saved snapshot (contacts, photos and videos) either from a cloud file or from a peer
 * device reached by host and port. A static restore method creates the single running instance,
 * sets which parts to restore and starts it on a new thread. An observer added in each constructor
 * clears that instance when the task is done, which is what lets the next restore start. runImpl
 * gets and parses the snapshot JSON, then runs the selected parts in turn and notifies observers
 * after each. The downloader, remote file and file id fields are rewritten as each file is
 * handled, so a UI can read progress through the getters.
 */
package com.torvoza.android.upload.functionality;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.NoSuchFileException;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.google.gson.Gson;
import com.torvoza.android.Application;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.Downloader;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.MemSize;
import com.torvoza.android.util.ServiceUtil;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SnapshotRestore extends CancelableTask {

	/**
	 * Set by restore and cleared by the done observer; volatile so get() on other threads sees the
	 * current value.
	 */
	private static volatile SnapshotRestore INSTANCE = null;

	public static SnapshotRestore get() {
		return INSTANCE;
	}

	public synchronized static SnapshotRestore restore(String host, int port, File snapshotLocalFile, boolean photosRestore, boolean videosRestore, boolean contactsRestore) {
		// Only one restore may run at a time; a second call before the first is done throws.
		if (INSTANCE != null) {
			throw new RuntimeException("Snapshot restore is already running. Cannot start another snapshot restore process.");
		}
		INSTANCE = new SnapshotRestore(host, port, snapshotLocalFile);
		INSTANCE.photosRestore = photosRestore;
		INSTANCE.videosRestore = videosRestore;
		INSTANCE.contactsRestore = contactsRestore;
		info.fastpace.utils.Thread.runInNewThread(INSTANCE);
		return INSTANCE;
	}

	public synchronized static SnapshotRestore restore(OwnerFile snapshotRemoteFile, boolean photosRestore, boolean videosRestore, boolean contactsRestore) {
		if (INSTANCE != null) {
			throw new RuntimeException("Snapshot restore is already running. Cannot start another snapshot restore process.");
		}
		INSTANCE = new SnapshotRestore(snapshotRemoteFile);
		INSTANCE.photosRestore = photosRestore;
		INSTANCE.videosRestore = videosRestore;
		INSTANCE.contactsRestore = contactsRestore;
		info.fastpace.utils.Thread.runInNewThread(INSTANCE);
		return INSTANCE;
	}

	private String host;

	private int port;

	/**
	 * The host variant reads an already local snapshot file; the downloads for each item go to the
	 * peer.
	 */
	public SnapshotRestore(String host, int port, File snapshotLocalFile) {
		this.host = host;
		this.port = port;
		this.snapshotLocalFile = snapshotLocalFile;

		addObserver(new Observer<CancelableTask>() {

			public void update(CancelableTask args) {
				// Observers run on every notify, so the instance is released only on the final,
				// done update.
				if (isDone()) {
					INSTANCE = null;
				}
			}
		});
	}

	private SnapshotRestore(OwnerFile snapshotRemoteFile) {
		this.snapshotRemoteFile = snapshotRemoteFile;

		addObserver(new Observer<CancelableTask>() {

			public void update(CancelableTask args) {
				if (isDone()) {
					INSTANCE = null;
				}
			}
		});
	}

	private File snapshotLocalFile;

	private OwnerFile snapshotRemoteFile;

	private SnapshotBackup.Snapshot snapshot;

	private Downloader downloader;

	private OwnerFile remoteFile;

	private String fileId = null;

	private boolean contactsFileDownloaded;

	private boolean photosRestore = true;

	private boolean videosRestore = true;

	private boolean contactsRestore = true;

	@Override
	protected void runImpl() throws Exception {
		// Cloud mode: the snapshot JSON is first downloaded into the external cache dir, and
		// runNow returns only after that download ends.
		if (snapshotLocalFile == null && host == null) {
			snapshotLocalFile = childFile(Application.get().getExternalCacheDir(), snapshotRemoteFile.getName());
			Downloader downloader = new Downloader(snapshotRemoteFile.getFileUrl(), snapshotRemoteFile.getSize(), snapshotLocalFile);
			runNow(downloader);

		}

		String snapshotContent = FileUtils.readFileToString(snapshotLocalFile);
		snapshot = new Gson().fromJson(snapshotContent, SnapshotBackup.Snapshot.class);
		notifyObservers(SnapshotRestore.this);

		if (contactsRestore) {
			restoreContacts();
			notifyObservers(SnapshotRestore.this);
		}
		if (photosRestore) {
			restoreFiles(snapshot.photos);
			notifyObservers(SnapshotRestore.this);
		}
		if (videosRestore) {
			restoreFiles(snapshot.videos);
			notifyObservers(SnapshotRestore.this);
		}

		// Peer mode reports completion with a /done request; reading the response code makes the
		// request actually go out and finish.
		if ((host != null) && (!isCanceled())) {
			URL aURL = new URL("http://" + host + ":" + port + "/done");
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			conn.setUseCaches(true);
			conn.addRequestProperty("Auth-Token", PeerToPeerMigrate.getIpHashed(DeviceUtils.getIp()));
			conn.connect();
			conn.getResponseCode();

		}

	}

	/**
	 * Restores each listed id into DCIM/Camera and removes it from the list once restored, so the
	 * list ends up holding only ids that were skipped or not reached before a cancel.
	 */
	private void restoreFiles(List<String> files) throws Exception {
		FileService service = ServiceUtil.getCloudService(SessionProvider.getSession());
		for (Iterator<String> iterator = files.iterator(); iterator.hasNext();) {
			if (isCanceled()) {
				break;
			}
			fileId = iterator.next();
			final File camreaFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
			camreaFolder.mkdirs();
			final File localFile;
			if (host == null) {
				try {
					// Cloud ids whose file no longer exists are logged and left in the list.
					remoteFile = service.getFileByFileId(fileId);
				} catch (NoSuchFileException e) {
					Log.i("File was not restored. Skipping... File id: " + fileId);
					continue;
				}
				localFile = childFile(camreaFolder, remoteFile.getName());
			} else {
				localFile = childFile(camreaFolder, fileId);
			}
			// Cloud files are downloaded again when missing or of a different size; in peer mode
			// an existing file of that name is kept as is.
			if ((!localFile.exists()) || ((host == null) && (localFile.length() != remoteFile.getSize()))) {
				final File temp = new File(Application.get().getExternalCacheDir(), localFile.getName());
				if (host == null) {
					// Requires the file size plus 10 MB to be free, e.g. a 25 MB file needs 35 MB
					// free in the camera folder or the restore stops with StorageFullException.
					double minFreeSpace = MemSize.Unit.MB.create(10.0).convert(MemSize.Unit.B).getSize();
					if ((remoteFile.getSize() + minFreeSpace) > camreaFolder.getFreeSpace()) {
						throw new StorageFullException();
					}
					// Downloads go to a temp file in the cache dir and are moved over the target
					// only on success, so a failed download never replaces an existing file.
					downloader = new Downloader(remoteFile.getFileUrl(), remoteFile.getSize(), temp);
				} else {
					// Peer downloads pass size 0 and name the wanted file in a header.
					downloader = new Downloader("http://" + host + ":" + port + "/getFile", 0, temp);
					String ip = DeviceUtils.getIp();
					downloader.putHeader("Auth-Token", PeerToPeerMigrate.getIpHashed(ip));
					downloader.putHeader("Filename", fileId);
				}

				final File localFileFinal = localFile;
				downloader.addObserver(new Observer<CancelableTask>() {

					public void update(CancelableTask downloader) {
						if (downloader.isSuccessful()) {
							try {
								localFileFinal.delete();
								FileUtils.moveFile(temp, localFileFinal);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					}
				});
				try {
					runNow(downloader);
				} catch (NoSuchFileException e) {
					Log.i("File was not restored. Skipping... File: " + localFile.getName());
					downloader = null;
					// A file missing on the source is skipped; it stays in the list and gets no
					// history entry or media scan.
					continue;
				}
			}
			downloader = null;
			// Only cloud restores are recorded in the backup history.
			if (!isPeerToPeer())
				UploadService.get().addToBackupHistory(localFile);
			// The media scan makes the restored file show up in gallery apps.
			MediaScannerConnection.scanFile(Application.get(), new String[] { localFile.getPath() }, null, null);

			iterator.remove();
			notifyObservers(this);

		}

	}

	/**
	 * Gets the contacts vCard and hands it to the system viewer to import; nothing happens when
	 * the snapshot has no contacts file or zero contacts.
	 */
	private void restoreContacts() throws Exception {
		if ((snapshot.contacts.fileid == null) || (snapshot.contacts.count == 0)) {
			return;
		}
		File localFile;
		if (host == null) {
			FileService service = ServiceUtil.getCloudService(SessionProvider.getSession());
			String fileid = snapshot.contacts.fileid;
			if (isCanceled()) {
				return;
			}
			OwnerFile remoteFile = service.getFileByFileId(fileid);
			localFile = childFile(Application.get().getExternalCacheDir(), remoteFile.getName());
			if ((!localFile.exists()) || (localFile.length() != remoteFile.getSize())) {
				Downloader downloader = new Downloader(remoteFile.getFileUrl(), remoteFile.getSize(), localFile);
				runNow(downloader);
			}
		} else {
			// Peer mode always downloads to one fixed cache name, replacing the file from any
			// earlier restore.
			localFile = new File(Application.get().getExternalCacheDir(), "TorvozaContacts");
			Downloader downloader = new Downloader("http://" + host + ":" + port + "/getFile", 0, localFile);
			downloader.putHeader("Auth-Token", PeerToPeerMigrate.getIpHashed(DeviceUtils.getIp()));
			downloader.putHeader("Filename", snapshot.contacts.fileid);
			runNow(downloader);
		}
		contactsFileDownloaded = true;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(localFile), "text/x-vcard");
		// The activity is started from the application context, which needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Application.get().startActivity(intent);
	}

	/**
	 * Keeps only the last path part of a name, so "a/b/c.jpg" becomes "c.jpg" inside the folder;
	 * empty, "." and ".." are rejected.
	 */
	private static File childFile(File folder, String name) throws IOException {
		String baseName = new File(name).getName();
		if (baseName.length() == 0 || baseName.equals(".") || baseName.equals("..")) {
			throw new IOException("Invalid file name: " + name);
		}
		return new File(folder, baseName);
	}

	public SnapshotBackup.Snapshot getSnapshot() {
		return snapshot;
	}

	public boolean isContactsFileDownloaded() {
		return contactsFileDownloaded;
	}

	/**
	 * The current file's downloader, or null between files.
	 */
	public Downloader getDownloader() {
		return downloader;
	}

	public OwnerFile getRemoteFile() {
		return remoteFile;
	}

	public String getFileId() {
		return fileId;
	}

	/**
	 * Host is set only by the peer constructor, so it marks peer mode.
	 */
	public boolean isPeerToPeer() {
		return host != null;
	}

	/**
	 * Fetches a thumbnail from the peer's /getTn for the given file id; BitmapFactory returns null
	 * when the bytes cannot be decoded.
	 */
	public Bitmap getThumbnail(String fileId) throws Exception {

		URL aURL = new URL("http://" + host + ":" + port + "/getTn");
		URLConnection conn = aURL.openConnection();
		conn.setUseCaches(true);
		conn.addRequestProperty("Auth-Token", PeerToPeerMigrate.getIpHashed(DeviceUtils.getIp()));
		conn.addRequestProperty("Filename", fileId);
		conn.connect();
		InputStream connis = conn.getInputStream();
		try {
			BufferedInputStream is = new BufferedInputStream(connis, 8192);
			return BitmapFactory.decodeStream(is);
		} finally {
			connis.close();
		}
	}

	public boolean isPhotosRestore() {
		return photosRestore;
	}

	public boolean isVideosRestore() {
		return videosRestore;
	}

	public boolean isContactsRestore() {
		return contactsRestore;
	}

}
