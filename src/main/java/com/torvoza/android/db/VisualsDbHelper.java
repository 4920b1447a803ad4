/*
 * Caches media file metadata in a local SQLite table, one row per file holding its id, origin
 * time, month bucket and the Java-serialized file object, and fills that table from remote file
 * services in background tasks. A single lazily created helper hands out cursors ordered newest
 * first, and getLoader starts either a full initial load or an incremental fetch of newer files.
 * Loaders, clear and clearLoader coordinate through loaderSync, which guards the current loader,
 * row writes and the newItemsCount counter. Running tasks notify their observers as rows arrive,
 * and getItem and getMonthItem decode rows from the returned cursors.
 */
package com.torvoza.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.FilesList;
import com.fenvilix.torvoza.api.iterator.CrossServiceFileIterator;
import com.fenvilix.torvoza.api.iterator.IterableIteratorAdapter;
import com.torvoza.android.Application;
import com.torvoza.android.util.Log;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.DateUtils;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;
import info.fastpace.utils.iterator.CombineIterator;
import info.fastpace.utils.iterator.PagingIterator2;
import info.fastpace.utils.iterator.PrefetchIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class VisualsDbHelper extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "VISUALS";
	
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_DATETIME = "DATETIME";
	public static final String COLUMN_MONTH = "MONTH";
	public static final String COLUMN_OBJECT = "OBJECT";
	private static final String DATABASE_NAME = TABLE_NAME;
	
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * ID is the primary key, so a file id can occupy at most one row; the loaders fill DATETIME
	 * with the file's origin time, and onCreate indexes DATETIME and MONTH for the ordering and
	 * month grouping used by the queries below.
	 */
	private static final String TABLE_CREATE = "create table " + TABLE_NAME
			+ " ("
			+ COLUMN_ID + " text primary key not null,"
			+ COLUMN_DATETIME + " integer not null,"
			+ COLUMN_MONTH + " integer not null,"
			+ COLUMN_OBJECT + " blob not null);";
	
	/**
	 * Number of files requested per search call; in the initial load a page shorter than this ends
	 * the paging.
	 */
	private static final int PAGE_SIZE = 500;
	/**
	 * Volatile so the double-checked locking in getHelper never hands another thread a half-built
	 * instance.
	 */
	private static volatile VisualsDbHelper INSTANCE;
	private static Object LOCK= new Object();
	/**
	 * Current background task; it is replaced, nulled and cancelled only while holding loaderSync.
	 */
	private volatile CancelableTask loader;
	/**
	 * Set once the initial loader's insert loop ends; getLoader cancels the previous task only
	 * when this is true.
	 */
	private boolean initDone = false;
	private Object loaderSync = new Object();
	private FilesList filesList;
	/**
	 * Last file service handed to the initial loader's iterator; the incremental fetch searches
	 * through it and does nothing while it is null.
	 */
	private FileService fileServiceGlobal;
	

	private VisualsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * The first call builds the helper from the application context; every later call returns that
	 * same instance.
	 */
	public static VisualsDbHelper getHelper() {
		if (INSTANCE == null) {
			synchronized (LOCK) {
				if(INSTANCE == null) {
					INSTANCE = new VisualsDbHelper(Application.get());
				}
			}
		}
		return INSTANCE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		db.execSQL("create index ORIG_TIME_IDX ON " + TABLE_NAME + " (" + COLUMN_DATETIME + ");");
		db.execSQL("create index MONTH_IDX ON " + TABLE_NAME + " (" + COLUMN_MONTH + ");");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Uses newItemsCount as the row limit; once the initial load has passed its first phase the
	 * count is Integer.MAX_VALUE, so every row is returned.
	 */
	public Cursor loadCursor() {
		return loadCursor(newItemsCount);
	}
	/**
	 * Returns all columns newest first; the incremental fetch reads only its first row to find the
	 * newest stored file.
	 */
	public Cursor loadCursor2() {
		final SQLiteDatabase db = getReadableDatabase();
		
		final String[] projection = { COLUMN_OBJECT };
		Cursor c = db.rawQuery("select * from " + TABLE_NAME + " ORDER BY " + COLUMN_DATETIME +" desc",null);
		System.out.println("cursor have number of elements" + c.getCount());
		
		return c;
	}
	/**
	 * A null limit means no limit, otherwise the number becomes the SQL limit; only OBJECT is
	 * selected, so these rows suit getItem but not getMonthItem.
	 */
	public Cursor loadCursor(Integer limit) {
		
		final SQLiteDatabase db = getReadableDatabase();
		
		final String[] projection = { COLUMN_OBJECT };
		Cursor c = db.query(TABLE_NAME, projection, null, null, null, null, COLUMN_DATETIME + " desc", limit == null ? null : "" + limit);
		
		return c;
	}

	/**
	 * Deleting and cancelling under the same lock the loaders hold while writing means a loader's
	 * next write sees the cancellation instead of refilling the emptied table.
	 */
	public void clear() {

		synchronized (loaderSync) {
			getWritableDatabase().delete(TABLE_NAME, null, null);
			clearLoader();
		}
	}
	
	/**
	 * The field is nulled before cancelling so the next getLoader call builds a fresh initial
	 * loader; the counter is reset only when a loader existed.
	 */
	public void clearLoader() {
		synchronized (loaderSync) {
			if ( loader != null) {
				CancelableTask oldLoader = loader;
				loader = null;
				oldLoader.cancel();
				newItemsCount = 0;
			}
			
		}
	}
	
	
	public int getNewItemsCount() {
		return newItemsCount;
	}
	private int newItemsCount = 0;
	private boolean newFilesuPLOAD = false;
	
	/**
	 * The cursor must sit on a row that includes OBJECT; the blob is read back with Java
	 * serialization, and any failure is rethrown unchecked.
	 */
	public static AbstractFile getItem(final Cursor cursor) {
		try {
			byte[] blob = cursor.getBlob(cursor.getColumnIndex(COLUMN_OBJECT));
			ObjectInputStream objectInputStream = new ObjectInputStream( new ByteArrayInputStream(blob) ) ;
			AbstractFile abstractFile = (AbstractFile)objectInputStream.readObject();
			return abstractFile;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * With no loader, an initial loader is built and started on a new thread. Otherwise the lock
	 * is taken and the current loader is replaced by an incremental fetch, or by a new initial
	 * loader if clearLoader nulled it meanwhile; the old task is cancelled only after the initial
	 * load finished, so a running initial load keeps going beside the fetch. The new task starts
	 * on a new thread and is returned.
	 */
	public CancelableTask getLoader() {
		if (loader == null) {
			synchronized (loaderSync) {
				if (loader == null) {
					initDone =false;
					loader = initLoader();
					info.fastpace.utils.Thread.runInNewThread(loader);
				}
			}
		}else{
			synchronized (loaderSync) {
				if (loader == null) {
					initDone =false;
					loader = initLoader();
				} else {
					CancelableTask oldLoader = loader;
					loader = getNewPhotos();
					if (initDone) {
						oldLoader.cancel();
					}
				}
				loader.getObservers().iterator();
				info.fastpace.utils.Thread.runInNewThread(loader);
			}
		}
		return loader;
	}
	
	/**
	 * Does nothing when no loader exists; the observer joins only the task current at the time of
	 * the call.
	 */
	public void addobserver(Observer<CancelableTask> observer){
		if (loader!=null) {
			loader.addObserver(observer);
		}
	}
	public boolean getIsInitDone() {
		return initDone;
	}

	/**
	 * Decides by the file name's MIME type; the fetch below keeps videos even when they have no
	 * thumbnail URL.
	 */
	private boolean isShowVideoPlayOverlay(AbstractFile item) {
		MimeType mimeType = MimeType.getMimeTypeFromFilename(item.getName());
		return mimeType.isVideo();
	}

	// Fetches files created since the newest stored one, using the last known file service
	private CancelableTask getNewPhotos(){
		return new CancelableTask() {
			SearchCriteria searchCriteria;
			// Uses the creation time of the newest stored row as the lower bound; with an empty
			// table nothing is fetched.
			@Override
			protected void runImpl() throws Exception {
				long newestTime = Long.MIN_VALUE;
				Cursor cursor = loadCursor2();
				if (cursor.getCount() !=0) {
					cursor.moveToFirst();
					AbstractFile abstractFile = VisualsDbHelper.getItem(cursor);
					newestTime = abstractFile.getCreationTime();
					Date date = new Date();
					date.setTime(newestTime);
					System.out.println("current last file in flatview " +date.toString()  );
				}
				cursor.close();
				if (newestTime != Long.MIN_VALUE) {
					// The bound is inclusive, so the newest stored file comes back again, and the
					// id check below updates it rather than inserting it twice.
					SearchCriteria imageOrVideo = SearchCriteria.OPERATOR.OR.create(SearchCriteria.MEDIATYPE.IMAGE, SearchCriteria.MEDIATYPE.VIDEO);
					searchCriteria = SearchCriteria.OPERATOR.AND.create(imageOrVideo,
							SearchCriteria.CTIME.greaterOrEqualTo(newestTime));
					loadFiles(searchCriteria, Long.MAX_VALUE);
				}
				
			}
			// Makes a single search call for the first PAGE_SIZE files sorted by modification
			// time, descending. IO and service errors are printed and leave the iterator null, so
			// the loop is skipped and observers get one final notification.
			protected void loadFiles(final SearchCriteria searchCriteria, long oldestTime) {
				final AtomicLong oldestTimeLong = new AtomicLong(oldestTime);
				Iterator<AbstractFile> iterator = null;
				
				try {
					if (fileServiceGlobal != null) {
						FilesList filesList = fileServiceGlobal.searchFiles(searchCriteria, 0,
								PAGE_SIZE , SortCriteria.Descending.MTIME);
						
						if (filesList.isEmpty()) {
							return;
						}
						oldestTimeLong.set(filesList.get(filesList.size() - 1).getCreationTime());
						iterator =  filesList.iterator();
				
					}} catch (IOException e) {
					e.printStackTrace();
				} catch (TorvozaException e) {
					e.printStackTrace();
				}
				
				try {
					SQLiteDatabase db = getWritableDatabase();
					while (iterator != null && iterator.hasNext()) {
						final AbstractFile abstractFile = iterator.next();
						ContentValues values = new ContentValues();
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							ObjectOutputStream objectOutputStream = new ObjectOutputStream( byteArrayOutputStream );
							objectOutputStream.writeObject(abstractFile);
							objectOutputStream.flush();
							byte[] blob =  byteArrayOutputStream.toByteArray();
						
						if (abstractFile.getThumbnailUrl() != null) {
							System.out.println(" abstractFile.getThumbnail()" + abstractFile.getThumbnailUrl());
						}else{
							System.out.println(" abstractFile.getThumbnail() NULL");
						}
						// Files with neither a thumbnail URL nor a video type are not stored;
						// observers are notified and the loop moves on.
						if (abstractFile.getThumbnailUrl() != null || isShowVideoPlayOverlay(abstractFile)) {
							
						}else{
							getNewPhotos();						
							notifyObservers(this);
							continue;
						}
						System.out.println("new abstractFile.toString() " + abstractFile.toString());
						values.put(COLUMN_ID, abstractFile.getId());
						values.put(COLUMN_DATETIME, abstractFile.getOrigtime());
						values.put(COLUMN_MONTH,DateUtils.getMonth(abstractFile.getOrigtime()));
						values.put(COLUMN_OBJECT,blob);
						// The cancel check and the write share the lock, so nothing is written
						// after clear or clearLoader cancels this task. An existing id gets its
						// blob replaced only when a thumbnail URL is present; a new id is
						// inserted.
						synchronized (loaderSync) {
							if (isCanceled()) {
								System.out.println("pogoiscanceled");
								return;
							}
							if (getRowWithId(abstractFile.getId()) == 1) {
								if (abstractFile.getThumbnailUrl() == null) {
									notifyObservers(this);
								}else{
									System.out.println("abstractFile.getId()" + abstractFile.getId());
									update(abstractFile);
									notifyObservers(this);
								}
							}else{
								db.insert(TABLE_NAME, null, values);
								notifyObservers(this);
							}
							System.out.println("POGO newItemsCount FROM GETLOADER before" +newItemsCount + " Integer.MAX_VALUE" + Integer.MAX_VALUE);
							// Integer.MAX_VALUE marks the end of counting: stopping there avoids
							// overflow and keeps loadCursor unlimited.
							if (newItemsCount!=Integer.MAX_VALUE) {
									++newItemsCount;
									notifyObservers(this);
							}
							notifyObservers(this);
						}
					}

				} catch (IOException e) {
					throw new RuntimeException(e);
				} 

				notifyObservers(this);
			}
		
		};
	}
	private CancelableTask initLoader() {

		return new CancelableTask() {
			
			
			@Override
			protected void runImpl() throws Exception {
				// Phase one: when the table has rows, files with an origin time above the newest
				// stored one are loaded, and each insert raises newItemsCount.
				long newestTime = Long.MIN_VALUE;
				Cursor cursor = loadCursor(1);
				if (cursor.getCount() !=0) {
					cursor.moveToFirst();
					AbstractFile abstractFile = VisualsDbHelper.getItem(cursor);
					newestTime = abstractFile.getOrigtime();
				}
				cursor.close();

				if (newestTime != Long.MIN_VALUE) {
					SearchCriteria searchCriteria= SearchCriteria.OPERATOR.OR.create(SearchCriteria.MEDIATYPE.IMAGE, SearchCriteria.MEDIATYPE.VIDEO);
					searchCriteria = SearchCriteria.OPERATOR.AND.create(searchCriteria, SearchCriteria.FILETYPE.equalTo(AbstractFile.TYPE.REGULAR));
					searchCriteria = SearchCriteria.OPERATOR.AND.create(searchCriteria,
							SearchCriteria.ORIG_TIME.greaterThan(newestTime));
					loadFiles(searchCriteria, Long.MAX_VALUE);
				}
				
				// Checked under the lock so a cancelled loader cannot overwrite the reset done by
				// clearLoader; from here on inserts are no longer counted.
				synchronized (loaderSync) {
					if (isCanceled()) {
						return;
					}
					newItemsCount = Integer.MAX_VALUE;
				}
				
				// Phase two: the last row of the newest-first cursor gives the oldest stored
				// origin time, and paging continues below it. Example: stored times 900 down to
				// 500 lead to a search for times below 500; an empty table keeps Long.MAX_VALUE,
				// so paging starts from the newest file.
				long oldestTime = Long.MAX_VALUE;

				cursor = loadCursor( null);
				if (cursor.getCount() !=0) {
					cursor.moveToLast();
					final AbstractFile abstractFile = VisualsDbHelper.getItem(cursor);
					oldestTime = abstractFile.getOrigtime();
				}
				cursor.close();

				SearchCriteria searchCriteria = SearchCriteria.OPERATOR.OR.create(SearchCriteria.MEDIATYPE.IMAGE, SearchCriteria.MEDIATYPE.VIDEO);
				searchCriteria = SearchCriteria.OPERATOR.AND.create(SearchCriteria.FILETYPE.equalTo(AbstractFile.TYPE.REGULAR), searchCriteria);

				loadFiles(searchCriteria, oldestTime);
			
				
			}

			// Each file service passed to createIterator is recorded in fileServiceGlobal and read
			// as a sequence of pages, which PagingIterator2 flattens into single files.
			protected void loadFiles(final SearchCriteria searchCriteria, final long oldestTime) {


				Iterator<AbstractFile> iterator1 = new CrossServiceFileIterator() {
				@Override
				protected Iterator<AbstractFile> createIterator(final FileService fileService) {
						fileServiceGlobal = fileService;
					Iterator<Iterator<AbstractFile>> pagesIterator = new PrefetchIterator<Iterator<AbstractFile>>(){
							final AtomicLong oldestTimeLong = new AtomicLong(oldestTime);
							private boolean prefetchFinished = false;
						@Override
						protected Iterator<AbstractFile> prefetch() {
										Iterator<AbstractFile> iterator2 = null;
										FilesList filesList;
										// Example: a full page of 500 whose last item has origin
										// time 1000 makes the next request ask for times below
										// 1000; a page of 120 sets prefetchFinished so no further
										// request is made. An error or an empty page yields null.
										if (!prefetchFinished ) {
											try {
												filesList = fileService.searchFiles(SearchCriteria.OPERATOR.AND.create(searchCriteria,
														 SearchCriteria.ORIG_TIME.lessThan(oldestTimeLong.get())), 0, PAGE_SIZE ,
												SortCriteria.Descending.ORIG_TIME);
												System.out.println("filesList.size()" + filesList.size());
											} catch (Exception e) {
												Log.e("", e);
												return iterator2;
											}
											if (!filesList.isEmpty()) {
												if (filesList.size() < PAGE_SIZE ) {
													prefetchFinished = true;
												}
												// The next page asks for ORIG_TIME strictly below
												// the origin time of this page's last item.
												oldestTimeLong.set(filesList.get(filesList.size() - 1).getOrigtime());
												iterator2 = filesList.iterator();
											}
											}
										return iterator2;
								
						}
							
					};
					
						return new PagingIterator2<AbstractFile>(pagesIterator);
				}
					
				  };
					
					// Files are compared by name, and combine keeps the first of each group of
					// elements the iterator combines.
					Iterator<AbstractFile> iterator = new CombineIterator<AbstractFile, AbstractFile>(iterator1) {

						@Override
						protected Comparator<AbstractFile> createComparator() {
							return new Comparator<AbstractFile>() {
								@Override
								public int compare(AbstractFile file1, AbstractFile file2) {
									return file1.getName().compareTo(file2.getName());
								}
							};
						}
						
					
						@Override
						protected AbstractFile combine(List<AbstractFile> combinedElements) {
							return combinedElements.get(0);
						}

						

					};
				try {
					// each found file is stored as a row
					int count = 0;
					SQLiteDatabase db = getWritableDatabase();
					// Each file is serialized and inserted only if its id is absent; exceptions
					// from the check or the insert are swallowed so one bad row does not stop the
					// load.
					for (AbstractFile abstractFile: new IterableIteratorAdapter<AbstractFile>(iterator)) {
						ContentValues values = new ContentValues();
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							ObjectOutputStream objectOutputStream = new ObjectOutputStream( byteArrayOutputStream );
							objectOutputStream.writeObject(abstractFile);
							objectOutputStream.flush();
							byte[] blob =  byteArrayOutputStream.toByteArray();
						
						values.put(COLUMN_ID, abstractFile.getId());
						values.put(COLUMN_DATETIME, abstractFile.getOrigtime());
						values.put(COLUMN_MONTH,DateUtils.getMonth(abstractFile.getOrigtime()));
						values.put(COLUMN_OBJECT,blob);
						synchronized (loaderSync) {
							if (isCanceled()) {
								break;
							}
							try{
							if (getRowWithId(abstractFile.getId()) == 0) {
							db.insert(TABLE_NAME, null, values);
							}
							} catch (Exception e) {

							}
							
							if (newItemsCount!=Integer.MAX_VALUE) {
								++newItemsCount;
							}
						}
						count++;
						// Observers are told of progress once every 500 files rather than after
						// each one.
						if (count%500==0) {
							notifyObservers(this);
						}
						
					}
					System.out.println("count " + count);
					// Also reached when the loop stops on cancellation; an IOException skips it.
					initDone = true;
				} catch (IOException e) {
				} 
				}
		};
	}

	/**
	 * Removes the row whose ID matches the file's id.
	 */
	public void remove(AbstractFile abstractFile) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { abstractFile.getId() });
	}
	/**
	 * Rewrites only the OBJECT blob; DATETIME and MONTH keep their stored values. A serialization
	 * failure is rethrown unchecked.
	 */
	public void update(AbstractFile abstractFile) {
		
		try {
			SQLiteDatabase db = this.getWritableDatabase();
	        ContentValues values = new ContentValues();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream( byteArrayOutputStream );
			objectOutputStream.writeObject(abstractFile);
			objectOutputStream.flush();
			byte[] blob =  byteArrayOutputStream.toByteArray();
		
			values.put(COLUMN_OBJECT,blob);
			db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[] { abstractFile.getId() });
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Groups by MONTH, so each month at or after oldestMonth appears once, newest first; read the
	 * value with getMonthItem.
	 */
	public Cursor loadMonthsCursor(long oldestMonth) {

		final SQLiteDatabase db = getReadableDatabase();
		
		final String[] projection = { COLUMN_MONTH };
		Cursor c = db.query(TABLE_NAME, projection, COLUMN_MONTH + " >= ? ", new String[]{Long.toString(oldestMonth)}, COLUMN_MONTH, null,COLUMN_MONTH + " desc");
		return c;
	}
	
	/**
	 * Same grouping as above over every stored month, with no lower bound.
	 */
	public Cursor loadMonthsCursor2(long oldestMonth) {

		final SQLiteDatabase db = getReadableDatabase();
		
		final String[] projection = { COLUMN_MONTH };
		Cursor c = db.query(TABLE_NAME, projection, null, null, COLUMN_MONTH, null,COLUMN_MONTH + " desc");
		return c;
	}

	/**
	 * Counts rows in months strictly after the selected one. Example: months 5, 5, 4, 3 with
	 * selectedMonth 4 give 2.
	 */
	public int getPhotosCountUpToMonth(long selectedMonth) {
		final SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select count(" + COLUMN_MONTH + ") from " + TABLE_NAME + " where " + COLUMN_MONTH + " > ?", new String[] { Long.toString(selectedMonth) });
		
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * Returns 1 if a row with this id exists and 0 otherwise; both loaders use it to choose
	 * between insert and update.
	 */
	public int getRowWithId(String currentId) {
		final SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select " + COLUMN_OBJECT + " from " + TABLE_NAME + " where " + COLUMN_ID + " = ?", new String[] { currentId });
		System.out.println("c.getcount COLUMN_ID" + c.getCount() + " ID " + currentId);
		if (c == null  ) {
			c.close();
			return 0;
		}
		if (c.getCount() ==0) {
			c.close();
			return 0;
		}
		c.close();
		return 1;
	}

	/**
	 * Expects a cursor that includes MONTH, such as those from the month queries above.
	 */
	public static Long getMonthItem(Cursor cursor) {

		Long  monthItem = cursor.getLong(cursor.getColumnIndex(COLUMN_MONTH));
		return monthItem;
	}
}
