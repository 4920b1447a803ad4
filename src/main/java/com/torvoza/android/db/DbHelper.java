/*
 * Stores Java-serialized objects as blobs in a single SQLite table, one row per pair of BlobKey
 * and user id, through a lazily created singleton helper. Each public load and save pair passes
 * through the private loadBlobObject and saveBlobObject methods. Those methods serialize with
 * ObjectOutputStream and write by trying an update first and inserting when no row matched. Most
 * keys live under the empty default user id, but the import folder id is stored per signed-in user
 * and is moved over from the default row the first time it is loaded. Loads give null when a row
 * is missing or cannot be read, and the collection loaders give an empty list instead.
 */
package com.torvoza.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.sharing.SharedFile;
import com.torvoza.android.Application;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Version 2 adds the userid column; onUpgrade rebuilds version-1 databases to match.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DEFAULT_USERID = "";

	/**
	 * Double-checked locking on the volatile INSTANCE means only one helper is ever built, and it
	 * is built from the application context.
	 */
	public static DbHelper getHelper() {
		if (INSTANCE == null) {
			synchronized (LOCK) {
				if (INSTANCE == null) {
					INSTANCE = new DbHelper(Application.get());
				}
			}
		}
		return INSTANCE;
	}

	private static volatile DbHelper INSTANCE;
	private static Object LOCK = new Object();
	private static final String DATABASE_NAME = "TORVOZA";
	
	private static final String BLOB_DICTIONARY_TABLE_NAME = "blob_dictionary";
	private static final String BLOB_DICTIONARY_KEY_COLUMN_CONTEXT = "key";
	
	private static final String BLOB_DICTIONARY_KEY_COLUMN_USERID = "userid";
	
	private static final String BLOB_DICTIONARY_VALUE_COLUMN = "value";
	
	/**
	 * The composite primary key lets each BlobKey hold one row per user id, with "" standing for
	 * the default user.
	 */
	private static final String BLOB_DICTIONARY_TABLE_CREATE = "create table blob_dictionary (key integer not null, userid string not null default \"\", value blob, PRIMARY KEY (key,userid));";

	
	

	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		
		database.execSQL(BLOB_DICTIONARY_TABLE_CREATE);

	}

	// Method is called during an upgrade of the database, e.g. if you increase
	// the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// Only a move from version 1 is handled. The table is rebuilt by creating a copy with the
		// new schema, copying the rows across, dropping the old table and renaming the copy.
		if(oldVersion == 1)
		{
			String tempTableName = "temp";
			
			// The replace turns the create statement into "create table temp (...)" with the same
			// columns and key.
			String createStatment = BLOB_DICTIONARY_TABLE_CREATE.replace(BLOB_DICTIONARY_TABLE_NAME, tempTableName);
			database.execSQL(createStatment);
			
			// Every version-1 row gets the empty user id, so it becomes a default-user row that
			// loadBlobObjectUserSpecific can later move to a real user.
			String copyStatement = "INSERT INTO " + tempTableName + " SELECT key, \"\", value FROM " + BLOB_DICTIONARY_TABLE_NAME;
			database.execSQL(copyStatement);
			
			String dropStatemnet = "drop table blob_dictionary";
			database.execSQL(dropStatemnet);
			
			String renameStatement = "alter table " + tempTableName + " rename to " + BLOB_DICTIONARY_TABLE_NAME;
			database.execSQL(renameStatement);
		}
		
	}
	
	/**
	 * Reads the row stored under the default empty user id.
	 */
	private static Object loadBlobObject(BlobKey blobKey)
	{
		return loadBlobObject(blobKey, DEFAULT_USERID);
	}
	
	/**
	 * Tries the current user's row first. When that row is missing, upgrade is true and a user is
	 * signed in, it falls back to the default row and rehomes it. For example, a value saved
	 * before sign-in under "" is copied to the user's id and its "" row is deleted.
	 */
	private static Object loadBlobObjectUserSpecific(BlobKey blobKey, boolean upgrade)
	{
		String userid = getUserId();
		Object object = loadBlobObject(blobKey, userid);

		if(object == null && upgrade && !userid.equals(DEFAULT_USERID))
		{
			//Hookup the object to current user
			object = loadBlobObject(blobKey, DEFAULT_USERID);
			if(object != null)
			{
				// The copy is written before the default row is cleared, so the object exists
				// under one of the two ids at every step.
				saveBlobObject(blobKey, userid, (Serializable)object);

				//Delete the DEFAULT_USER blob
				clearBlobObject(blobKey, DEFAULT_USERID);
			}
		}
		return object;
	}
	/**
	 * Returns the number of rows removed, which is 0 when no row matched.
	 */
	private static int clearBlobObject(BlobKey blobKey, String userid)
	{
		int deleted = getHelper().getWritableDatabase().delete(BLOB_DICTIONARY_TABLE_NAME,
				BLOB_DICTIONARY_KEY_COLUMN_CONTEXT + " = ? AND " + BLOB_DICTIONARY_KEY_COLUMN_USERID + " = ?",
				new String[] { getKeyAsString(blobKey), userid });
		return deleted;
	}
	
	/**
	 * Gives the empty default id when there is no session; otherwise it gives the session user's
	 * id.
	 */
	private static String getUserId() {
		String userid = DEFAULT_USERID;
		TorvozaAPI session = SessionProvider.getSession();
		if(session != null)
		{
			userid = session.getUser().getUserid();
		}
		return userid;
	}
	/**
	 * Looks up by the key's ordinal as text plus the user id. Any exception is logged and yields
	 * null, and the cursor is closed in finally either way.
	 */
	private static Object loadBlobObject(BlobKey context, String userid) {
		Cursor cursor = null;
		try {

			cursor = getHelper().getReadableDatabase().query(BLOB_DICTIONARY_TABLE_NAME, new String[] {BLOB_DICTIONARY_VALUE_COLUMN}, 
					BLOB_DICTIONARY_KEY_COLUMN_CONTEXT + " = ? AND "+ BLOB_DICTIONARY_KEY_COLUMN_USERID + " = ?", new String[] {getKeyAsString(context), userid}, null, null, null);

			byte[] bytes = null;
			// When there is no row, bytes stays null and readObjectFromBlob returns null.
			if (cursor.moveToFirst() && !cursor.isAfterLast() && cursor.getCount() >= 1) {
				bytes = cursor.getBlob(cursor.getColumnIndex(BLOB_DICTIONARY_VALUE_COLUMN));
			}
			return readObjectFromBlob(bytes);

		} catch (Exception ex) {
			Log.e("",ex);
			return null;
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex1) {
				}
			}
		}
	}
	
	/**
	 * A null blob gives null. A stream or class error is logged and also gives null.
	 */
	private static Object readObjectFromBlob(byte[] inputBlob) {
		Object value = null;
		if (inputBlob != null) {

			ObjectInputStream inputStream = null;
			try {
				inputStream = new ObjectInputStream(
						new ByteArrayInputStream(inputBlob));
				value = inputStream.readObject();
			} catch (Exception ex) {
				Log.e("Error loading object from DB", ex);
				return null;
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
		return value;
	}
	/**
	 * Writes by update-then-insert. When the update changes 0 rows, the key ordinal and user id
	 * are added to the same values and a new row is inserted.
	 */
	private static void saveBlobObject(BlobKey context, String userid, Serializable item)
	{
		ContentValues values = new ContentValues();
		Log.d("Writing object to blob...");
		// writeObjectToBlob returns null on failure, and a null blob is stored as SQL NULL, which
		// loads back as null.
		byte [] blob = writeObjectToBlob(item);
		Log.d("Writing object to blob - Finished.");
		
		values.put(BLOB_DICTIONARY_VALUE_COLUMN, blob);
		Log.d("Saving blob to DB... Key:"+context);
		int updatedRows = getHelper()
		.getWritableDatabase().update(BLOB_DICTIONARY_TABLE_NAME, values,
				BLOB_DICTIONARY_KEY_COLUMN_CONTEXT
						+ " = ? and "+ BLOB_DICTIONARY_KEY_COLUMN_USERID + " = ?",
				new String[] { getKeyAsString(context), userid });
		Log.d("Saving blob to DB - Finished. Updated rows: "+updatedRows);
		if (updatedRows == 0) {
			values.put(BLOB_DICTIONARY_KEY_COLUMN_CONTEXT, getKey(context));
			values.put(BLOB_DICTIONARY_KEY_COLUMN_USERID, userid);
			getHelper().getWritableDatabase().insert(BLOB_DICTIONARY_TABLE_NAME,
					null, values);
		}
		
	}
	/**
	 * Stored keys are enum ordinals, so reordering or inserting BlobKey constants would make
	 * existing rows answer to different keys.
	 */
	private static int getKey(BlobKey context) {
		return context.ordinal();
	}

	private static void saveBlobObject(BlobKey key, Serializable item)
	{
		saveBlobObject(key, DEFAULT_USERID, item);
	}
	/**
	 * Returns null if serialization throws; a partly written buffer is never returned.
	 */
	private static byte[] writeObjectToBlob(Serializable item) {

		
		byte[] buffer = null;

		ObjectOutputStream outputStream = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			outputStream = new ObjectOutputStream(byteArrayOutputStream);

			outputStream.writeObject(item);
			outputStream.flush();

			buffer = byteArrayOutputStream.toByteArray();

		} catch (Exception ex) {
			Log.e("Could not write convert object to byte arrary",ex);
		} finally {
			IOUtils.closeQuietly(outputStream);
		}
		return buffer;
	}

	/**
	 * The session is stored under the default user id, since reading the user id itself needs a
	 * session.
	 */
	public static TorvozaAPI loadSession() {
		return (TorvozaAPI)loadBlobObject(BlobKey.Session);
	}
	public static void saveSession(TorvozaAPI session)
	{
		saveBlobObject(BlobKey.Session, session);
	}
	
	/**
	 * upgrade is true here, so an import folder saved before a user existed is moved to the
	 * current user.
	 */
	public static ImportFolderId loadImportFolderId() {
		return (ImportFolderId)loadBlobObjectUserSpecific(BlobKey.ImportFolderId, true);
	}
	public static void saveImportFolderId(ImportFolderId importFolderId)
	{
		// Saved under the current user id, which is "" when no session exists.
		saveBlobObject(BlobKey.ImportFolderId, getUserId(), importFolderId);
	}
	
	private static String getKeyAsString(BlobKey key) {
		return Integer.toString(getKey(key));
	}

	/**
	 * An Id that also keeps a display name, worked out once at construction and serialized with
	 * it. For an OwnerFile the parent is its file service; for a SharedFile it is the parent
	 * album. When a parent is found, the name comes from a string resource formatted with the
	 * entity's name and the parent's name; otherwise it is the entity's own name.
	 */
	public static class ImportFolderId extends EntityDecorator.Id
	{
		public ImportFolderId(Entity entity)
		{
			super(entity.getEntityId());
			
	        String name = entity.getName();
            Entity parent = null;
	        if (entity instanceof OwnerFile) {
                OwnerFile entityFile = (OwnerFile) entity;
	            parent = FileService.getService(entityFile.getServiceId());
	        }
	        if (entity instanceof SharedFile) {
	            SharedFile sharedFile = (SharedFile) entity;
	            parent = sharedFile.getParentAlbum();
	        }
	        if (parent != null) {
	            name = Application.get().getString(R.string.default_destination_name, entity.getName(), parent.getName());
	        }
	        this.name = name;
		}
		/**
		 * A fixed serialVersionUID keeps blobs that are already stored readable after compatible
		 * changes to this class.
		 */
		private static final long serialVersionUID = 7051914263833119128L;
		private final String name;
		
        public String getName()
        {
        	return name;
        }
		
	}
	/**
	 * Each ordinal is the stored key, so the deprecated Uploads constant holds position 0 to keep
	 * the ordinals that follow it unchanged.
	 */
	private enum BlobKey {        
		@Deprecated Uploads,
        Session, 
        ImportFolderId,        
        Manuals,
        ManualsHistory,
        Backups,
        BackupsHistory,
        ManualsSourceHistory,
        SnapshotRestoreFile
    }
	
	/**
	 * Gives an empty list when the row is absent or unreadable; otherwise it makes an unchecked
	 * cast of the stored collection.
	 */
	public static Collection<? extends UploadData> loadManuals() {
		Object result = loadBlobObject(BlobKey.Manuals);
		if(result == null) return new ArrayList<UploadData>();
		else return (Collection<? extends UploadData>) result;
	}
	public static void saveManuals(List<UploadData> uploads) {
		saveBlobObject(BlobKey.Manuals, (Serializable) uploads);
	}

	public static Collection<? extends AbstractFile> loadManualsHistory() {
		Object result = loadBlobObject(BlobKey.ManualsHistory);
		if(result == null) return new ArrayList<AbstractFile>();
		else return (Collection<? extends AbstractFile>) result;
	}
	public static void saveManualsHistory(List<AbstractFile> manualsHistory) {
		saveBlobObject(BlobKey.ManualsHistory, (Serializable) manualsHistory);
	}
	/**
	 * Same pattern as the other loaders, for the history of local File sources.
	 */
	public static Collection<? extends File> loadManualsSourceHistory() {
		Object results = loadBlobObject(BlobKey.ManualsSourceHistory);
		if (results == null) return new ArrayList<File>();
		else return (Collection<? extends File>) results;
	}
	
	public static void saveManualsSourcesHistory(List<File> manualsSourceHistory) {
		saveBlobObject(BlobKey.ManualsSourceHistory, (Serializable) manualsSourceHistory);
	}

	public static Collection<? extends UploadData> loadBackups() {
		Object result = loadBlobObject(BlobKey.Backups);
		if(result == null) return new ArrayList<UploadData>();
		else return (Collection<? extends UploadData>) result;
	}
	public static void saveBackups(List<UploadData> uploads) {
		saveBlobObject(BlobKey.Backups, (Serializable) uploads);
	}

	public static Collection<? extends UploadData> loadBackupsHistory() {
		Object result = loadBlobObject(BlobKey.BackupsHistory);
		if(result == null) return new ArrayList<UploadData>();
		else return (Collection<? extends UploadData>) result;
	}
	/**
	 * A Set is stored here, but loadBackupsHistory hands it back only as a Collection.
	 */
	public static void saveBackupsHistory(Set<UploadData> backupsHistory) {
		saveBlobObject(BlobKey.BackupsHistory, (Serializable) backupsHistory);
	}
	
	

}
