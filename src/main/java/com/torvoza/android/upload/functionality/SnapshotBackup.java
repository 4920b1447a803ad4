/*
 * Runs as a cancelable task that first backs up contacts and then, if contacts were uploaded or
 * the snapshot is required, collects photo and video file ids. Automatic runs take the ids from
 * the upload history, while manual runs scan the MediaStore and upload each eligible file. The
 * collected Snapshot is written as JSON to a local cache file and uploaded into a per-device
 * folder under a hidden snapshot folder, with isCanceled checked between steps. A static instance
 * tracks the one manual run, and createSnapshot builds a path-based snapshot for the
 * phone-to-phone transfer.
 */
package com.torvoza.android.upload.functionality;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.FilesList;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.fenvilix.torvoza.api.upload.UploadProgress;
import com.google.gson.Gson;
import com.torvoza.android.Application;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.pref.ui.BackupContacts;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.util.ExifInterface;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.ServiceUtil;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.FileUtils;

public final class SnapshotBackup extends CancelableTask
{

	public static final String PROPERTY_CONTACTS = "contacts";

	public static final String PROPERTY_VIDEOS = "videos";

	public static final String PROPERTY_PHOTOS = "photos";

	/**
	 * Serialized with Gson into the snapshot file; photos and videos hold cloud file ids here, but
	 * createSnapshot fills them with local paths instead.
	 */
	public static class Snapshot
	{
		public static class Contacts
		{
			public int count;

			public String fileid;
		}

		public final List<String> photos = new ArrayList<String>();

		public final List<String> videos = new ArrayList<String>();

		public final Contacts contacts = new Contacts();
	}

	public static String IP;

	public static String PORT;

	private static final String SNAPSHOT_FOLDER_NAME = ".mobile_snapshot.v2";

	private static SnapshotBackup INSTANCE = null;

	public static SnapshotBackup get()
	{
		return INSTANCE;
	}

	/**
	 * Synchronized so two callers cannot both create a run; if one exists and is not done it is
	 * returned unchanged, otherwise a new run is flagged in preferences, started on its own thread
	 * and returned.
	 */
	public static synchronized SnapshotBackup startManual()
	{
		SnapshotBackup backup = INSTANCE;
		if (INSTANCE == null || INSTANCE.isDone())
		{
			PrivatePreferences.get().requestSnapshotBackup();
			INSTANCE = new SnapshotBackup();
			INSTANCE.addObserver(new Observer<CancelableTask>()
			{

				@Override
				public void update(CancelableTask instance)
				{
					// When the run finishes, the preference flag is cleared and the static slot
					// emptied so the next call starts a fresh run.
					if (instance.isDone())
					{
						PrivatePreferences.get().clearSnapshotBackup();
						INSTANCE = null;
					}
				}
			});
			info.fastpace.utils.Thread.runInNewThread(INSTANCE);
			backup = INSTANCE;
		}
		return backup;
	}

	private final boolean auto;

	private Entity destination;

	private final boolean must;

	private final Snapshot snapshot = new Snapshot();

	private LinkedList<File> photos = new LinkedList<File>();

	private LinkedList<File> videos = new LinkedList<File>();

	private final BackupContacts.BackupNowTask contactsBackupTask;

	private UploaderNew uploader;

	/**
	 * A manual run: auto is false and must is true, so a snapshot is always written even if
	 * contacts were not uploaded.
	 */
	public SnapshotBackup()
	{
		this(false, true);
	}

	/**
	 * An automatic run, where the caller decides whether the snapshot is required.
	 */
	public SnapshotBackup(boolean must)
	{
		this(true, must);
	}

	private SnapshotBackup(boolean auto, boolean must)
	{
		this.auto = auto;
		this.must = must;
		contactsBackupTask = new BackupContacts.BackupNowTask(auto);
	}

	@Override
	protected void runImpl() throws Exception
	{

		// While the contacts task runs, uploader tracks that task's uploader so getUplpader
		// reports its progress; once the task is done the field is left as it was.
		contactsBackupTask.addObserver(new Observer<CancelableTask>()
		{

			@Override
			public void update(CancelableTask args)
			{
				if (!contactsBackupTask.isDone())
				{
					uploader = contactsBackupTask.getUploader();
				}
			}
		});

		runNow(contactsBackupTask);

		// Without must, nothing past the contacts backup happens unless contacts were actually
		// uploaded.
		if (must || contactsBackupTask.isContactsUploaded())
		{
			// Contact id and count are read from preferences rather than from the task.
			snapshot.contacts.fileid = PrivatePreferences.get().getLastContactsBackupedFileId();
			snapshot.contacts.count = (int) PrivatePreferences.get().getLastNumOfContactsBackedUp();

			destination = createDestination();

			if (isCanceled())
			{
				return;
			}

			if (auto)
			{
				// Automatic runs upload nothing here; they reuse ids from the upload history, skip
				// entries without an id, and classify the rest by the MIME type of the source
				// filename.
				Set<UploadData> backupsHistory = UploadService.get().getBackupsHistory();
				for (UploadData uploadData : backupsHistory)
				{
					if (uploadData.getFileId() != null)
					{
						MimeType mimeType = MimeType.getMimeTypeFromFilename(uploadData.getSrc().getName());
						if (mimeType.isImage())
						{
							snapshot.photos.add(uploadData.getFileId());
						}
						else if (mimeType.isVideo())
						{
							snapshot.videos.add(uploadData.getFileId());
						}
					}
				}
			}
			else
			{
				// Manual runs gather photos first and videos second, then upload in that order,
				// stopping at any cancel between steps.
				loadMediaFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photos);
				if (isCanceled())
				{
					return;
				}

				loadMediaFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos);
				if (isCanceled())
				{
					return;
				}

				upload(photos, snapshot.photos);
				if (isCanceled())
				{
					return;
				}

				upload(videos, snapshot.videos);
				if (isCanceled())
				{
					return;
				}
			}
			writeSnapshotFile();
		}
	}

	/**
	 * Wraps the cloud service so it reports a null entity id and, for the upload feature only,
	 * creates files through cloudService.createFile with the EXIF creation time in place of the
	 * given modified time; other features pass through unchanged.
	 */
	private Entity createDestination()
	{
		final FileService cloudService = ServiceUtil.getCloudService(SessionProvider.getSession());
		EntityDecorator<FileService> d = new EntityDecorator<FileService>(cloudService)
		{
			@Override
			public Entity.Id getEntityId()
			{
				return null;
			}

			@Override
			public Feature getFeature(Class<? extends Feature> type)
			{
				if (UploadFeature.Util.equals(type))
				{
					@SuppressWarnings("unchecked")
					UploadFeature feature = (UploadFeature) super.getFeature(type);
					return new UploadFeature.Util.Decorator<UploadFeature>(feature)
					{
						@Override
						public AbstractFile createFile(File input, String remoteName, long modified) throws IOException, TorvozaException
						{
							OwnerFile newFile = cloudService.createFile(null, input, remoteName,
									ExifInterface.getCreationTime(input));
							return newFile;
						}
					};
				}
				else
				{
					return super.getFeature(type);
				}
			}
		};
		return d;
	}

	/**
	 * Uploads files in list order, stopping at the first cancel seen, and appends each non-null id
	 * to the snapshot list.
	 */
	private void upload(List<File> photos, Collection<String> snapshotPhotos) throws Exception
	{
		for (File file : photos)
		{
			if (isCanceled())
			{
				break;
			}
			String id = upload(file);
			if (id != null)
			{
				snapshotPhotos.add(id);
			}
		}
	}

	/**
	 * Uploads one file and returns its cloud id; a SocketException whose message contains
	 * ECONNRESET triggers a connectivity reset, a rebuilt destination and a recursive retry, while
	 * any other exception propagates.
	 */
	private String upload(File file) throws Exception
	{
		String id = null;
		try
		{
			uploader = new UploaderNew(file, destination);
			runNow(uploader);
			id = uploader.getAbstractFile().getId();
		}
		catch (Exception e)
		{
			if (e instanceof SocketException && e.getMessage().contains("ECONNRESET"))
			{
				// reset connectivity and try again
				ConnectivityService.resetAsync(null);
				// The semaphore starts at zero, so the acquire below blocks until the session
				// callback has rebuilt destination and released it once.
				final Semaphore lock = new Semaphore(0);
				ConnectivityService.handleSessionState(new Observer<Exception>()
				{
					// recreate destination
					@Override
					public void update(Exception args)
					{
						destination = createDestination();
						lock.release();
					}
				});
				lock.acquireUninterruptibly();
				// try again
				id = upload(file);
			}
			else
			{
				throw e;
			}
		}
		return id;
	}

	/**
	 * A file qualifies if it is a regular file, its path contains "dcim" in any case, and its name
	 * maps to an image or video type; for example "/sdcard/DCIM/Camera/a.jpg" qualifies but
	 * "/sdcard/Download/a.jpg" does not.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isEligableForBackup(File f)
	{
		boolean found = f.isFile() && f.getPath().toLowerCase().contains("dcim");
		if (found)
		{
			MimeType mimeType = MimeType.getMimeTypeFromFilename(f.getName());
			found = mimeType.isImage() || mimeType.isVideo();
		}
		return found;
	}

	/**
	 * Adds eligible files newest first by date added; a null cursor adds nothing, and an exception
	 * is logged and swallowed, leaving whatever was added before it.
	 */
	public static void loadMediaFiles(Uri uri, Collection<File> photos)
	{
		Cursor cursor = null;
		try
		{
			boolean test = false;
			try
			{
				// Ask the MediaStore to sort the media files by date added, and
				// return a cursor over the sorted list of media files.
				cursor = Application.get().getContentResolver().query(uri, null, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
				if (cursor == null)
				{
					return;
				}
				int i = 0;
				// Only files passing isEligableForBackup are counted in i.
				while (cursor.moveToNext() && (!test || i < 3))
				{
					int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// The column "_data" contains the path to the media file on
					// the filesystem.
					String image = cursor.getString(column_index_data);
					File f = new File(image);
					if (isEligableForBackup(f))
					{
						photos.add(f);
						i++;
					}
				}
			}
			catch (Exception e)
			{
				Log.e("", e);
			}
		}
		finally
		{
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch (Exception e)
					{
						// ignore
					}
				}
			}
		}
	}

	/**
	 * Writes the snapshot JSON to the external cache, then finds or creates the device folder
	 * inside the snapshot folder, creates the remote file, attaches photo, video and contact
	 * counts as properties, and uploads the local copy to it.
	 */
	private void writeSnapshotFile() throws Exception
	{
		if (isCanceled())
		{
			return;
		}
		Calendar cal = Calendar.getInstance();
		// automatic backups use the start of the day as snapshot time
		if (auto)
		{
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		long time = cal.getTimeInMillis();
		String filename = "Android_" + time + "_" + Build.MODEL;
		File localFile = new File(Application.get().getExternalCacheDir(), filename);

		String snapshotAsString = new Gson().toJson(snapshot);
		FileUtils.writeStringToFile(localFile, snapshotAsString);

		if (!isCanceled())
		{
			OwnerFile snapshotBackupFolder = getBackupSnapshotFolder();
			// Create device folder inside the snapshot folder if it doesn't exist
			String folderName = "Android_" + Build.MODEL;
			// Lists at most one child whose name equals folderName, so an empty result means the
			// device folder must be created.
			FilesList listFiles = snapshotBackupFolder.listFiles(0, 1, null, null, FilterCriteria.NAME.equals(folderName));
			if (listFiles.isEmpty())
			{
				snapshotBackupFolder = snapshotBackupFolder.createFile(folderName, AbstractFile.TYPE.DIRECTORY,
						System.currentTimeMillis());
			}
			else
			{
				snapshotBackupFolder = (OwnerFile) listFiles.get(0);
			}

			// upload snapshot to the backup folder
			AbstractFile remoteSnapshotFile = snapshotBackupFolder.createFile(filename, AbstractFile.TYPE.REGULAR,
					System.currentTimeMillis());
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(SnapshotBackup.PROPERTY_PHOTOS, snapshot.photos.size() + "");
			properties.put(SnapshotBackup.PROPERTY_VIDEOS, snapshot.videos.size() + "");
			// The contacts property uses the task's count, not snapshot.contacts.count, which came
			// from preferences.
			properties.put(SnapshotBackup.PROPERTY_CONTACTS, contactsBackupTask.getNumOfContacts() + "");
			remoteSnapshotFile.update(properties);
			UploadProgress t = new UploadProgress(remoteSnapshotFile.getFileUrl(), localFile, remoteSnapshotFile, "*/*", false);
			runNow(t);
		}
	}

	/**
	 * @return the contactsBackupTask
	 */
	public BackupContacts.BackupNowTask getContactsBackupTask()
	{
		return contactsBackupTask;
	}

	/**
	 * Looks up the snapshot folder at the root and creates it on the path-missing code; an
	 * IOException or any other error code propagates to the caller.
	 */
	public static OwnerFile getBackupSnapshotFolder() throws IOException, TorvozaException
	{
		OwnerFile snapshotBackupFolder;
		FileService cloudService = ServiceUtil.getCloudService(SessionProvider.getSession());

		try
		{
			snapshotBackupFolder = cloudService.getFileByPath("/" + SNAPSHOT_FOLDER_NAME);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (TorvozaException e)
		{
			// 804: path does not exist
			if (e.getCode() == 804)
			{
				// Create snapshot folder if doesn't exist
				snapshotBackupFolder = cloudService.createFile("0", null, SNAPSHOT_FOLDER_NAME, AbstractFile.TYPE.DIRECTORY,
						null, null, System.currentTimeMillis());
			}
			else
			{
				throw e;
			}
		}
		return snapshotBackupFolder;
	}

	/**
	 * @return the photos
	 */
	public LinkedList<File> getPhotos()
	{
		return photos;
	}

	/**
	 * @return the videos
	 */
	public LinkedList<File> getVideos()
	{
		return videos;
	}

	/**
	 * @return the snapshot
	 */
	public Snapshot getSnapshot()
	{
		return snapshot;
	}

	/**
	 * @return the uplpader
	 */
	public UploaderNew getUplpader()
	{
		return uploader;
	}

	/**
	 * Builds a snapshot from local paths rather than cloud ids, with the TORVOZA_CONTACTS marker
	 * in place of a contacts file id.
	 */
	public static Snapshot createSnapshot()
	{
		// Uses the live contacts count and a fixed marker rather than a contacts file id.
		Snapshot snapshot = new Snapshot();
		snapshot.contacts.count = BackupContacts.getContactsCount();
		snapshot.contacts.fileid = PeerToPeerMigrate.TORVOZA_CONTACTS;
		Collection<File> files = new ArrayList<File>();
		loadMediaFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files);
		for (File file : files)
		{
			snapshot.photos.add(file.getPath());
		}
		// The list is reused, so clearing it keeps photo paths out of the videos list.
		files.clear();
		loadMediaFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, files);
		for (File file : files)
		{
			snapshot.videos.add(file.getPath());
		}
		return snapshot;
	}

}
