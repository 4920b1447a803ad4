/*
 * Groups media into calendar months. Its FileAggregator wraps each event from an EventIterator in
 * a RepresentationEvent whose name is the month and year. Each RepresentationEvent has its own
 * FileAggregator that lists that month's files. For a local file, it scans
 * BackupDiscoveryService's existing files for creation times inside that month and sorts them in
 * reverse time order. For a CrossServiceEvent, it hands back the event's own file iterator.
 * Refresh features do nothing, and uploads go through FilesEntity's upload feature.
 */
package com.torvoza.android.files.functionality;

import android.annotation.SuppressLint;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.LocalFileEntity;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.media.CrossServiceEvent;
import com.fenvilix.torvoza.api.media.EventIterator;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.torvoza.android.Application;
import com.torvoza.android.upload.functionality.BackupDiscoveryService;
import com.torvoza.android.util.ExifInterface;
import com.torvoza.android.util.Log;

import info.fastpace.utils.ComparatorDecorator;
import info.fastpace.utils.ObservableList;
import info.fastpace.utils.Observer;
import info.fastpace.utils.iterator.DataList;
import info.fastpace.utils.iterator.SplitIterator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MediaEntity extends EntitySingleton {

	private static final long serialVersionUID = -1312161565653246575L;

	@Override
	public String getName() {
		// Uses the same string resource as PhotosEntity, so both entities show the same title.
		return Application.get().getString(R.string.photos_name);
	}
	
	@Override
	public Feature getFeature(Class<? extends Feature> featureClass) {
		Feature f;
		// Each call builds a new feature object; a feature class not matched here gets null.
		if (FileAggregator.Util.equals(featureClass)) {
			f = new FileAggregator.Util.FileAggregatorDefault<RepresentationEvent>() {
				@SuppressWarnings("unchecked")
				@Override
				public SplitIterator<Entity, RepresentationEvent> createFileIterator() {
					// SplitIterator turns every source event into exactly one RepresentationEvent,
					// because split returns a one-element iterator.
					Iterator<CrossServiceEvent> remoteEvents = new EventIterator();
					return new SplitIterator<Entity, RepresentationEvent>(remoteEvents) {
						@Override
						protected Iterator<RepresentationEvent> split(Entity i) {
							RepresentationEvent e = new RepresentationEvent(i);
							return Arrays.asList(e).iterator();
						}
					};
				}
			};
		} else if (Refresh.Util.equals(featureClass)) {
			// Non-blocking and empty, so the observer passed to refresh is never called.
			f = new Refresh() {

				@Override
				public boolean isRefreshBlocking() {
					return false;
				}

				@Override
				public void refresh(Observer<?> observer) {
				}

				@Override
				public void cancel() {
					
				}
			};
		}  else if (UploadFeature.Util.equals(featureClass)) {
			// Upload requests are routed to FilesEntity's upload feature.
			f = UploadFeature.Util.getFeature(FilesEntity.GET());
		} else {
			f = null;
		}
		return f;
	}
	
	/**
	 * Wraps a month's representative entity; the display name is computed once, in the
	 * constructor.
	 */
	public static class RepresentationEvent extends EntityDecorator<Entity> {

		private static final long serialVersionUID = -4265045347260292117L;
		/**
		 * The pattern gives the full month name in the default locale, then a comma and the
		 * four-digit year.
		 */
		@SuppressLint("SimpleDateFormat")
		public static final SimpleDateFormat eventRepresentationFormat = new SimpleDateFormat("MMMM, yyyy");

		private String name;

		public RepresentationEvent(Entity e) {
			super(e);
			// Any inner entity that is not a CrossServiceEvent is cast to LocalFileEntity, so
			// another type throws ClassCastException here.
			if (e instanceof CrossServiceEvent) {
				CrossServiceEvent se = (CrossServiceEvent) e;
				// Fall back to the event's own name if its date can't be formatted
				name = e.getName();
				// If getDate or format throws (for example, format on a null date), the name stays
				// the event's own name and the error is only logged.
				try {
					Date date = se.getDate();
					name = eventRepresentationFormat.format(date);
				} catch (Exception ex) {
					Log.e("", ex);
				}
			} else {
				LocalFileEntity f = (LocalFileEntity) e;
				long t = ExifInterface.getCreationTime(f.getFile());
				name = eventRepresentationFormat.format(new Date(t));
			}
		}

		@Override
		public Entity getInner() {
			return super.getInner();
		}

		@Override
		public EntityDecorator.Id getEntityId() {
			return null;
		}

		@Override
		public Feature getFeature(Class<? extends Feature> featureClass) {
			Feature f;
			if (FileAggregator.Util.equals(featureClass)) {
				// Filter and sort settings are ignored, and each new iterable recomputes the
				// month's contents.
				f = new FileAggregator<Entity>() {
					
					@Override
					public void setFilterCriteria(FilterCriteria filterCriteria) {
					}
					
					@Override
					public void setSortCriteria(SortCriteria sortCriteria) {
					}
					
					@Override
					public boolean isSortCriteriaSupported() {
						return false;
					}
					
					@Override
					public boolean isNewIterableRefreshesData() {
						return true;
					}
					
					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public Iterator<Entity> createFileIterator() {
						Entity inner = getInner();
						if (inner instanceof LocalFileEntity) {
							LocalFileEntity f = (LocalFileEntity) inner;
							// The window is half-open, from the first of the month at midnight to
							// the first of the next month. Calendar.add rolls a December start
							// over into January of the next year.
							long from = getMonthStart(ExifInterface.getCreationTime(f.getFile()));
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(from);
							calendar.add(Calendar.MONTH, 1);
							long to = calendar.getTimeInMillis();
							List<LocalFileEntity> list = getFiles(from, to);
							// The cast through raw Iterator reinterprets the LocalFileEntity list
							// as Entity elements without copying it.
							Iterator<Entity> iterator = (Iterator<Entity>) (Iterator) list.iterator();
							return iterator;
						}
						// The remote case hands back the event's own file iterator unchanged.
						CrossServiceEvent e = (CrossServiceEvent) inner;
						Iterator<AbstractFile> iterator = e.createFileIterator();
						Iterator<Entity> it = (Iterator<Entity>) (Iterator) iterator;
						return it;
					}
					
					@Override
					public ObservableList<Entity> createObservableList() {
						// Each call drains a fresh iterator, so local months are rescanned from
						// disk every time.
						return new DataList<Entity>(createFileIterator());
					}
				};
			} else if (Refresh.Util.equals(featureClass)) {
				f = new Refresh() {

					@Override
					public boolean isRefreshBlocking() {
						return false;
					}

					@Override
					public void refresh(Observer<?> observer) {
					}

					@Override
					public void cancel() {
						
					}
				};
			} else {
				f = null;
			}
			return f;
		}

		@Override
		public String getName() {
			return name;
		}
		
	}
	
	/**
	 * Orders entities by ascending time. AbstractFile uses getOrigtime; anything else is cast to
	 * LocalFileEntity and uses its EXIF creation time.
	 */
	private static class Comparator implements java.util.Comparator<Entity> {

		@Override
		public int compare(Entity i1, Entity i2) {
			long d1, d2;
			if (i1 instanceof AbstractFile) {
				d1 = ((AbstractFile)i1).getOrigtime();
			} else {
				d1 = ExifInterface.getCreationTime(((LocalFileEntity)i1).getFile());
			}
			if (i2 instanceof AbstractFile) {
				d2 = ((AbstractFile)i2).getOrigtime();
			} else {
				d2 = ExifInterface.getCreationTime(((LocalFileEntity)i2).getFile());				
			}
			long r = d1 - d2;
			// Returning only the sign of the long difference avoids narrowing it to int. For
			// example, a gap of 2^32 ms would cast to 0.
			return r == 0 ? 0 : r > 0 ? 1 : -1;
		}
		
	}

	/**
	 * Rescans every discovered local file on each call, keeping files whose creation time t
	 * satisfies from <= t < to.
	 */
	private static List<LocalFileEntity> getFiles(long from, long to) {
		List<File> localMedia = BackupDiscoveryService.getExistingFiles();
		List<LocalFileEntity> list = new ArrayList<LocalFileEntity>();
		for (File f : localMedia) {
			long date = ExifInterface.getCreationTime(f);
			if (date >= from && date < to) {
				list.add(new LocalFileEntity(f));
			}
		}
		// Reversing the ascending Comparator puts later creation times first.
		Collections.sort(list, new ComparatorDecorator.Util.ComparatorReverse<LocalFileEntity>(new Comparator()));
		return list;
	}
	
	@SuppressLint("UseSparseArrays")
	protected Collection<LocalFileEntity> getLocalEvents() {
		List<File> localMedia = BackupDiscoveryService.getExistingFiles();
		HashMap<Long, LocalFileEntity> map = new HashMap<Long, LocalFileEntity>();
		for (File f : localMedia) {
			long date = ExifInterface.getCreationTime(f);
			long start = getMonthStart(date);
			LocalFileEntity e = map.get(start);
			if (e == null) {
				e =  new LocalFileEntity(f);
				map.put(start, e);
			}
		}
		return map.values();
	}
	
	/**
	 * clear() resets every field, including time of day. Setting year, month and day 1 then gives
	 * midnight on the first of the month in the default time zone. For example, 15:30 on the 17th
	 * maps to 00:00 on the 1st.
	 */
	private static long getMonthStart(long d1) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(d1);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		calendar.clear();
		calendar.set(year , month, 1);
		return calendar.getTimeInMillis();
	}	 
}
