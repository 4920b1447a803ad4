/*
 * Keeps one JSON text record per file path in an SQLite "uploads" table and exposes it to callers
 * as a Map of strings. One instance is shared through getDB. Each operation takes the static lock,
 * opens the database, runs a query, update-then-insert or delete, and closes the database in
 * finally. Failures are logged rather than thrown. A map from lookupOrCreateUpload is a JSONMap
 * over the parsed JSON, and insertUpload serializes any map back to JSON text.
 */
package com.torvoza.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import info.fastpace.utils.Config;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDB extends SQLiteOpenHelper {
	public UploadDB(Context context) {
		super(context, "UploadDB", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The path is the primary key, so there is at most one record per path.
		String createSQL = "CREATE TABLE uploads (path TEXT NOT NULL PRIMARY KEY,json TEXT NOT NULL);";
		Config.getLog().i("UploadDB: onCreate() -- creating table: '"+createSQL+"'");
		synchronized(g_theLock) {
			db.execSQL(createSQL);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Config.getLog().w("UploadDB: onUpgrade("+oldVersion+", "+newVersion+") -- TODO: upgrade table");
	}

	/**
	 * The instance is created under the lock on first use with that caller's context; contexts
	 * passed on later calls are ignored.
	 */
	public static final UploadDB getDB(Context context) {
		synchronized(g_theLock) {
			if (g_theUploadDB == null) {
				g_theUploadDB = new UploadDB(context);
			}
		}
		return g_theUploadDB;
	}
	private static UploadDB g_theUploadDB = null;
	private static Object g_theLock = new Object(); /// All DB access must be using lock for thread safety
	
	/// Returns the record stored for the given path as a map of string fields,
	/// or an empty map if there is none or it cannot be read.
	/// NOTE: THIS METHOD MUST BE CALLED IN BACKGROUND
	public Map<String,String> lookupOrCreateUpload(String path) {
		JSONMap ret = null;
		SQLiteDatabase rdb = null;
		synchronized(g_theLock) {
		try {
			rdb = this.getReadableDatabase();
			if (rdb != null) {
				String json = null;
				// Java monitors are reentrant, so taking g_theLock again inside the outer block
				// does not block.
				synchronized(g_theLock) {
					Cursor dbc = rdb.query("uploads", new String[]{"path", "json"}, "path=?", new String[]{path}, null, null, null);
					if (dbc != null) {
						try {
							if (dbc.moveToFirst()) {
								// Index 1 is the json column, following the projection order
								// above.
								json = dbc.getString(1);
							}
						} finally {
							dbc.close();
						}
					}
				}
				// Malformed JSON throws into the catch below, leaving ret null.
				if (json != null) {
					JSONObject jsonObj = new JSONObject(json);
					ret = new JSONMap(jsonObj);
				}
			}
		} catch(Exception e) {
			Config.getLog().d("UploadDB: Failed looking up upload: '"+path+"' ("+e.toString()+")");
		} finally {
			// The database is closed after every call, and the next call opens it again.
			if (rdb != null) rdb.close();
		}
		}
		// The result is never null: it is an empty map over a fresh JSONObject. Nothing is written
		// here; a row exists only after insertUpload.
		if (ret == null) {
			ret = new JSONMap(new JSONObject());
		}
		return ret;
	}
	
	/// Inserts or updates the record for the given path, using json text serialized from record map;
	/// NOTE: THIS METHOD MUST BE CALLED IN BACKGROUND
	public void insertUpload(String path, Map<String,String> uploadRecord) {
		// Builds the JSON from the map's entries, so any Map implementation works, JSONMap
		// included.
		JSONObject jsonObj = new JSONObject(uploadRecord);
		SQLiteDatabase wdb = null;
		synchronized(g_theLock) {
		try {
			wdb = this.getWritableDatabase();
			if (wdb != null) {
				ContentValues vals = new ContentValues();
				vals.put("json", jsonObj.toString());
				synchronized(g_theLock) {
					// Fewer than 1 updated row means no record exists for the path, so the path is
					// added to the values and a new row is inserted.
					if (wdb.update("uploads", vals, "path=?", new String[]{path}) < 1) {
						vals.put("path", path);
						wdb.insert("uploads", null, vals);
					}
				}
			}
		} catch(Exception e) {
			Config.getLog().w("UploadDB: Failed inserting or updating upload record: '"+path+"' ("+e.toString()+"'");
		} finally {
			if (wdb != null) wdb.close();
		}
		}
	}
	
	/// Removes the record for the given path
	/// NOTE: THIS METHOD MUST BE CALLED IN BACKGROUND
	public void removeUpload(String path) {
		SQLiteDatabase wdb = null;
		synchronized(g_theLock) {
		try {
			wdb = this.getWritableDatabase();
			if (wdb != null) {
				synchronized(g_theLock) {
					wdb.delete("uploads", "path=?", new String[]{path});
				}
			}
		} catch(Exception e) {
			Config.getLog().w("UploadDB: Failed removing upload record: '"+path+"' ("+e.toString()+"'");
		} finally {
			if (wdb != null) wdb.close();
		}
		}
	}
	
	/**
	 * Wraps a single iterator so that JSONObject.keys() can drive a for-each loop. Because
	 * iterator() returns the same instance each time, it can be walked only once.
	 */
	private class MyIterableIterator implements Iterable<String> {
		MyIterableIterator(Iterator<String> iter) {
			m_iter = iter;
		}
		@Override
		public Iterator<String> iterator() {
			return m_iter;
		}
		
		private Iterator<String> m_iter;
	}
	
	/**
	 * A Map view whose reads and writes go straight to the wrapped JSONObject.
	 */
	public class JSONMap extends AbstractMap<String,String> {
		JSONMap(JSONObject jsonObj) {
			if (jsonObj == null) {
				m_jsonObj = new JSONObject();
			} else {
				m_jsonObj = jsonObj;
			}
		}
		@Override
		public Set<Entry<String, String>> entrySet() {
			Set<Entry<String,String>> ret = new HashSet<Entry<String,String>>();
			for (String jsonKey : new MyIterableIterator(m_jsonObj.keys())) {
				try {
					String jsonValue = m_jsonObj.getString(jsonKey);
					ret.add(new SimpleEntry<String,String>(jsonKey,jsonValue));
				} catch(JSONException e) {
					Config.getLog().w("UploadDB: Failed JSON field parsing ("+e.toString()+")");
				}
			}
			return ret;
		}
		@Override
		public String get(Object key) {
			String ret = null;
			try {
				ret = m_jsonObj.getString(key.toString());
			} catch (JSONException e) {
				// Not found -- return null
			}
			return ret;
		}
		@Override
		public String put(String key, String value) {
			String ret = null;
			try {
				ret = m_jsonObj.getString(key);
			} catch (JSONException e) {
				// old value not found -- ignore
			}
			try {
				m_jsonObj.put(key, value);	
			} catch (JSONException e) {
				// Ignore -- cannot save this field
			}
			return ret;
		}
		@Override
		public String remove(Object key) {
			String ret = get(key);
			m_jsonObj.remove(key.toString());
			return ret;
		}
		@Override
		public void clear() {
			// Replacing the object rather than emptying it leaves entry sets taken earlier
			// unchanged.
			m_jsonObj = new JSONObject();
		}
		private JSONObject m_jsonObj;
	}

}
