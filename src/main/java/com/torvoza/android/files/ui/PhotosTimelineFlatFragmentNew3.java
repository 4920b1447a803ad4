/*
 * Shows the user's photos as a scrolling grid read from a local database cursor, beside a months
 * panel whose rows sit under sticky year headers and both follow and drive the grid's scroll
 * position. The fragment creates one FlatGridBinder, kept in a static field, which owns a
 * GridHelper for the photos and a MonthsHelperSticky for the months and passes bind, onResume and
 * unbind on to both. The grid publishes the capture time of its first visible photo through
 * scrollGridObservable and announces each cursor reload through dataLoadObservable. The months
 * helper listens to both, so it can highlight the current month and reload its own cursor. Tapping
 * a month jumps the grid to that month's photos, and a jump flag stops the scroll event this
 * causes from moving the month selection again.
 */
package com.torvoza.android.files.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.base.ui.ActivityRequestCode;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EmptyViewBinder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.base.ui.GridBinder2;
import com.torvoza.android.base.ui.ListFooterBinder;
import com.torvoza.android.base.ui.ListHelper;
import com.torvoza.android.base.ui.TorvozaBinder;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.db.VisualsDbHelper;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.list.AndroidListAdapter;
import com.torvoza.android.list.AndroidListData;
import com.torvoza.android.list.AndroidListDataInCursor;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.login.ui.AutoUploadPage;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.upload.functionality.Uploader;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.DateUtils;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observable;
import info.fastpace.utils.Observer;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PhotosTimelineFlatFragmentNew3 extends EntityFragment<AllPhotosEntity> {

	/**
	 * Shared formatter that turns a timestamp into the short month name of the default locale.
	 * Both month-row builders below call it while building rows.
	 */
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat MONTH_SHORT_FORMAT = new SimpleDateFormat("MMM");

	/**
	 * Holds the binder most recently returned by createBinder, so the static
	 * ConnectivityIntentReceiver2 can reach it without a fragment reference. It stays null until
	 * createBinder first runs, and both callers in this class check for that.
	 */
	static FlatGridBinder flatgridbinder;

	@Override
	public void onResume() {
		super.onResume();
		// Resuming the binder reloads the grid cursor, resumes the months helper and re-evaluates
		// the backup strip.
		if (flatgridbinder != null) {
			Log.i("pogo", "flatgridbinder onresume");
			flatgridbinder.onResume();
		}
	}
	
	@Override
	public void onDestroy() {
		// Detaches the observer that the grid's empty-content message may have registered, so an
		// upload finishing after destruction does not call refresh on this fragment's binder.
		Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Re-applies the grid's empty-content view whenever the tab is shown or hidden. This
		// reaches the grid through the static binder, so createBinder must already have run.
		flatgridbinder.gridHelper.getEmptyViewBinder().resetEmptyContentView();
	}

	@Override
	protected boolean isInTab() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		return root;
	}

	@Override
	protected Binder<AllPhotosEntity> createBinder() {
		// The binder is also written to the static field, so a newer fragment instance replaces
		// the reference held for an older one.
		flatgridbinder = new FlatGridBinder();
		return flatgridbinder;
	}

	@Override
	protected AllPhotosEntity createEntity() {
		return new AllPhotosEntity();
	}

	@Override
	protected AllPhotosEntity getEntity() {
		return super.getEntity();
	}

	/**
	 * Drives the whole screen. selected_month_position is shared across the nested classes: the
	 * months helper writes it when the grid scrolls or a month is tapped, and Stickyadapter reads
	 * it to paint the highlighted row.
	 */
	private class FlatGridBinder extends TorvozaBinder<AllPhotosEntity> {
		/**
		 * Index in the months list of the highlighted month. It starts at 0, so the first row is
		 * painted as selected before any scroll has happened.
		 */
		int selected_month_position = 0;
		private GridHelper gridHelper;
		private MonthsHelperSticky monthsListHelper;

		/**
		 * Observer whose update methods do nothing. GridHelper subclasses it to react to events
		 * from the upload service.
		 */
		public class CustomObserver implements Observer {
			@Override
			public void update(Object args) {
			}

			public void update(Observable o, Object arg) {
			}
		};

		public FlatGridBinder() {
			gridHelper = createGridHelper();
			monthsListHelper = createMonthsListHelpersticky();
		}

		@Override
		protected List<Pair<FileOption, ? extends Runnable>> getOptionsList() {
			List<Pair<FileOption, ? extends Runnable>> optionsList = super.getOptionsList();
			// Grid options are added only after the grid has a list view. The toggle goes first in
			// the menu, but it is left out when the grid shows no photos, because an empty grid
			// also has no months to show.
			if (gridHelper.getListView() != null) {
				// add toggle month list option, but not if the list is empty
				if (gridHelper.getListView().getCount() != 0) {
					optionsList.add(0, getToggleMonthBar());
				}
				optionsList.addAll(gridHelper.getOptionsList());
			}
			return optionsList;
		}

		/**
		 * Builds the menu entry that shows or hides the months panel, stores the new state in
		 * PrivatePreferences and slides the panel in or out.
		 */
		private Pair<FileOption, ? extends Runnable> getToggleMonthBar() {
			return new Pair<FileOption, Runnable>(new FileOption(R.string.toggle_date_bar, R.string.toggle_date_bar,
					com.torvoza.android.R.drawable.actionbar_logo), new Runnable() {
				@Override
				public void run() {
					boolean invisible = false;
					View view = getMainView().findViewById(R.id.months_layout);
					StickyListHeadersListView stickyListView = (StickyListHeadersListView) view.findViewById(R.id.list);
					// Here "invisible" is true when the panel is currently shown, so it describes
					// the state after the toggle. For example, a visible panel becomes GONE, the
					// preference is saved as false and the slide-hide animation plays.
					invisible = view.getVisibility() == View.VISIBLE;
					view.setVisibility(invisible ? View.GONE : View.VISIBLE);
					PrivatePreferences.get().setMonthsShow(invisible ? false : true);

					int animationRes = invisible ? R.animator.slide_hide_to_left : R.animator.slide_show_from_left;
					Animation slide = AnimationUtils.loadAnimation(Application.get(), animationRes);
					view.startAnimation(slide);
				}
			});
		}

		@SuppressWarnings("unused")
		private MonthsHelper createMonthsListHelper() {
			return new MonthsHelper();
		}

		private MonthsHelperSticky createMonthsListHelpersticky() {
			return new MonthsHelperSticky();
		}

		@Override
		public void bind(AllPhotosEntity entity, ActivityBase0 activity, View mainView) {
			// The grid is bound before the months panel because the observers the months helper
			// registers during its own bind read the grid's adapter when they fire.
			super.bind(entity, activity, mainView);
			gridHelper.bind(activity, mainView.findViewById(R.id.grid_layout));
			monthsListHelper.bind(activity, mainView.findViewById(R.id.months_layout));
		}
		@Override
		public int getContentViewLayoutId() {
			return com.torvoza.android.R.layout.menu_storage_indicator;
		}

		@Override
		protected void postRefresh() {
			Log.i("pogo","in refresh delete album: "+PrivatePreferences.get().is_DELETE_ALBUM());
			// While the delete-album flag is set, refresh does nothing here. Otherwise the visuals
			// database helper is cleared before the base refresh reloads the content.
			if(!PrivatePreferences.get().is_DELETE_ALBUM()){
				VisualsDbHelper.getHelper().clear(); 
				super.postRefresh();
			}

		}

		private GridHelper createGridHelper() {
			return new GridHelper();
		}

		@Override
		public void unbind() {
			System.out.println("unbind "+((AllPhotosEntity)getEntity()).startRefresh);
			// While the delete-album flag is set, the whole unbind is skipped, so both helpers
			// stay bound and startRefresh keeps its value.
			if(!PrivatePreferences.get().is_DELETE_ALBUM()){
				getMainView().findViewById(R.id.months_layout).setVisibility(View.GONE);
				
				// Base first, then grid, then months. The grid unbind clears its observables,
				// which also removes the observers that the months helper added to them.
				super.unbind();
				gridHelper.unbind();
				monthsListHelper.unbind();
				((AllPhotosEntity) getEntity()).startRefresh = false;
			}
		}
		
		
		@Override
		public void onResume(){
			super.onResume();
			// The grid resumes first, because it reloads its cursor and may replace its loader
			// before the months helper and the backup strip are updated.
			gridHelper.onResume();
			monthsListHelper.onResume();
			resetBackupStrip();
		}
		

		/**
		 * The strip is hidden when backup is enabled. Otherwise its button opens AutoUploadPage,
		 * and because the activity is started from the fragment with the AutoUploadEnable ordinal
		 * as request code, the result comes back to this fragment.
		 */
		private void resetBackupStrip() {
			View emptyStrip = getMainView().findViewById(R.id.empty_strip);
			if (PrivatePreferences.get().isBackupEnabled()) {
				emptyStrip.setVisibility(View.GONE);
			}
			else {
				emptyStrip.setVisibility(View.VISIBLE);
				Button enableBackup = (Button) getMainView().findViewById(R.id.enable_backup);
				enableBackup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new AutoUploadPage.Intent(FlatGridBinder.this.getActivity());
						PhotosTimelineFlatFragmentNew3.this.startActivityForResult(intent,
								ActivityRequestCode.AutoUploadEnable.ordinal());
					}
				});
			}
		}

		/**
		 * Months list built on a plain ListView. Instead of sticky headers, it shows the year
		 * inline on the row where a new year begins.
		 */
		private class MonthsHelper extends ListHelper<Long> {
			/**
			 * Position most recently passed to getView. The row binder reads it to find the
			 * previous row, so it is valid only during that getView call.
			 */
			private int requestedPosition;
			private long selectedMonth = -1;
			/**
			 * Set when a month is tapped so the grid scroll that the jump causes is not fed back
			 * into the selection. It is cleared 100 ms after the first scroll event that sees it.
			 */
			private volatile boolean jumpRequested = false;

			@Override
			protected EmptyViewBinder createEmptyViewBinder() {
				return new EmptyViewBinder() {
					@Override
					public void showEmptyContentMessage() {
						// no empty message for the months list
					}
				};
			}

			@Override
			protected AdapterView.OnItemClickListener createItemClickListener() {
				return new AdapterView.OnItemClickListener() {

					// Each item is a month timestamp. The photo count up to that month serves
					// directly as the grid position to select and flash, so a count of 37 selects
					// grid position 37.
					@SuppressWarnings("unused")
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// Find first photo that should be selected in the grid
						long firstMonthPhotoToSelect = (Long) getListAdapter().getItem(position);
						MonthsHelper.this.selectedMonth = firstMonthPhotoToSelect;

						// Scroll to and select this month and all photos beneath
						int positionInGrid = VisualsDbHelper.getHelper().getPhotosCountUpToMonth(
								firstMonthPhotoToSelect);
						jumpRequested = true;
						gridHelper.getListView().setSelection(positionInGrid);
						// flash the first photo of the selected month
						Application.getUiThreadHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// This runs from the UI handler queue after the click handler
								// returns, so setSelection has already been applied. The child
								// index is the grid position minus the first visible position; for
								// example, target 37 with first visible 35 gives child 2.
								int firstVisiblePosition = gridHelper.getListView().getFirstVisiblePosition();
								View selectedView = gridHelper.getListView().getChildAt(
										positionInGrid - firstVisiblePosition);
								Animation anim = new AlphaAnimation(1.0f, 0.0f);
								anim.setDuration(500);
								// REVERSE with one repeat fades the photo out over 500 ms and back
								// in over another 500 ms.
								anim.setRepeatMode(AlphaAnimation.REVERSE);
								anim.setRepeatCount(1);
								selectedView.startAnimation(anim);
							}
						}, 0);
					}
				};
			}

			/**
			 * Hides the loading texts and the main progress bar, because the months panel mirrors
			 * the grid's loading state and needs no progress display of its own.
			 */
			@Override
			protected ListFooterBinder createListFooterBinder() {
				return new ListFooterBinder() {
					@Override
					public void bind(View mainView, AndroidListData<?> androidListData) {
						super.bind(mainView, androidListData);
						// hide the loading texts and the main progress bar
						mainView.findViewById(R.id.loading_main).findViewById(R.id.text).setVisibility(View.GONE);
						mainView.findViewById(R.id.loading_main).findViewById(R.id.progress_bar).setVisibility(
								View.GONE);
						mainView.findViewById(R.id.loading_footer).findViewById(R.id.text).setVisibility(View.GONE);
					}
				};
			}

			/**
			 * Reduces the grid's timestamp to its month and does nothing while that month is
			 * already selected. Otherwise it searches the rows in order for an equal month value,
			 * checks that row and scrolls it toward the middle of the list.
			 */
			private void setPositionFromMilliseconds(long timeStamp) {
				long currentMonth = DateUtils.getMonth(timeStamp);
				if (currentMonth != selectedMonth) {
					selectedMonth = currentMonth;
					for (int i = 0; i < getListAdapter().getCount(); i++) {
						long monthTemp = (Long) getListAdapter().getItem(i);
						if (monthTemp == selectedMonth) {
							ListView listView = (ListView) getListView();
							listView.setItemChecked(i, true);
							View child = listView.getChildAt(0);
							if (child == null) {
								listView.smoothScrollToPosition(i);
								return;
							}

							int height = listView.getHeight();
							int itemHeight = child.getHeight();
							// Centering offset: a 900-pixel list with 100-pixel rows places the
							// row 400 pixels from the top. Before any row has been laid out there
							// is no height to measure, so the branch above falls back to a plain
							// scroll.
							listView.smoothScrollToPositionFromTop(i, height / 2 - itemHeight / 2);
							return;
						}
					}
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void bind(ActivityBase0 activity, View mainView) {
				super.bind(activity, mainView);
				// The panel is drawn in the primary colour at 75% opacity, so it overlays the
				// grid.
				mainView.setBackgroundColor(PhotosTimelineFlatFragmentNew3.this.getResources()
						.getColor(R.color.primary_default));
				mainView.setAlpha(0.75f);
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				Observer<Long> scrollObserver = new Observer<Long>() {
					@Override
					public void update(final Long timeStamp) {
						if (jumpRequested) {
							Application.getUiThreadHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									jumpRequested = false;
								}
							}, 100);
						}
						else {
							setPositionFromMilliseconds(timeStamp);
						}
					}
				};
				gridHelper.scrollGridObservable.addObserver(scrollObserver);
				Observer<Void> observer = new Observer<Void>() {

					@Override
					public void update(Void args) {
						// Runs after every grid cursor reload: it reloads the months up to the
						// grid's oldest photo, applies the saved panel visibility and rebuilds the
						// menu so the toggle option can appear.
						loadDataInUiThread();
						boolean isShow = PrivatePreferences.get().isSetMonthsShow();
						getMainView().setVisibility(isShow ? View.VISIBLE : View.GONE);
						getActivity().invalidateOptionsMenu();
					}
				};
				gridHelper.addDataLoadObserver(observer);
			}

			@Override
			protected AndroidListAdapter<Long> createListAdapter(Activity activity) {
				ListDataAdapter.Binder<Long> binder = createListItemBinder();
				AndroidListData<Long> androidListData = createDataList();
				AndroidListAdapter<Long> adapter = new AndroidListAdapter<Long>(activity, androidListData, binder) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Records the position before the binder runs, because
						// ListDataAdapter.Binder receives no position and the row binder needs it
						// to compare years with the previous row.
						requestedPosition = position;
						return super.getView(position, convertView, parent);
					}
				};
				return adapter;
			}

			@Override
			protected ListDataAdapter.Binder<Long> createListItemBinder() {
				return new ListDataAdapter.Binder<Long>() {
					@Override
					public View bind(Long item, View view, ViewGroup viewGroup) {
						// create layout for each month
						if (view == null) {
							view = PhotosTimelineFlatFragmentNew3.this.getActivity().getLayoutInflater()
									.inflate(com.torvoza.android.R.layout.snapshot, viewGroup, false);
						}

						// get the year of the month
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(item);
						int year = calendar.get(Calendar.YEAR);

						// The year label appears on row 0 and on every row whose year differs from
						// the row before it. For example, if rows 4 and 5 fall in 2021 and 2020,
						// row 5 shows "2020".
						boolean newYear;
						// show the year on the first month of each year
						if (requestedPosition == 0) {
							newYear = true;
						}
						else {
							Long previousItem = (Long) getListAdapter().getAndroidListData().getItem(
									requestedPosition - 1);
							calendar.setTimeInMillis(previousItem);
							int previousYear = calendar.get(Calendar.YEAR);

							newYear = year != (previousYear);
						}

						TextView yearTextView = (TextView) view.findViewById(R.id.year_list_item);
						yearTextView.setVisibility(newYear ? View.VISIBLE : View.GONE);
						if (newYear) {
							yearTextView.setText(String.valueOf(year));
						}

						Date date = new Date(item);
						TextView monthTextView = (TextView) view.findViewById(R.id.month_list_item);
						monthTextView.setText(MONTH_SHORT_FORMAT.format(date));
						return view;
					}
				};
			}

			public void loadDataInUiThread() {
				// load the months up to the date of the last (oldest) item in the photos list
				AndroidListAdapter<AbstractFile> gridAdapter = gridHelper.getListAdapter();
				int count = gridAdapter.getCount();
				// An empty grid passes Long.MAX_VALUE as the bound instead of a photo's capture
				// time.
				long lastDate = (count == 0) ? Long.MAX_VALUE : ((AbstractFile) gridAdapter.getItem(count - 1))
						.getOrigtime();
				Cursor cursor = VisualsDbHelper.getHelper().loadMonthsCursor2(lastDate);
				AndroidListDataInCursor<Long> uh = (AndroidListDataInCursor<Long>) MonthsHelper.this.getListAdapter()
						.getAndroidListData();
				uh.changeCursor(cursor);
				Log.i("pogoCheck", "lastdate" + lastDate);
			}

			@Override
			protected AndroidListData<Long> createDataList() {
				// Turns each cursor row into a month timestamp. The list cannot be edited: remove
				// and update throw, so changes must go through the grid's data.
				AndroidListDataInCursor.CursorToDataConverter<Long> converter = new AndroidListDataInCursor.CursorToDataConverter<Long>() {
					@Override
					public Long convert(Cursor cursor) {
						return VisualsDbHelper.getMonthItem(cursor);
					}
				};
				AndroidListDataInCursor<Long> androidListDataInCursor = new AndroidListDataInCursor<Long>(converter) {
					@Override
					public boolean isLoadingDone() {
						// months follow the grid's loading status
						return gridHelper.getListAdapter().getAndroidListData().isLoadingDone();
					}

					@Override
					public void remove(Long t) {
						// removing is done in the grid
						throw new RuntimeException("Should not get here");
					}

					@Override
					public void update(Long t) {
						// updating is done in the grid
						throw new RuntimeException("Should not get here");
					}
				};
				return androidListDataInCursor;
			}

		}

		/**
		 * Adapter for the sticky months list. The header id of a row is its calendar year, so
		 * consecutive rows of one year share a header, and the section arrays map each year to the
		 * first row of that year.
		 */
		private class Stickyadapter extends AndroidListAdapter<Long> implements StickyListHeadersAdapter, SectionIndexer {
			int requestedPosition = 0;
			/**
			 * The section arrays are filled while the adapter is being built and recomputed on
			 * notifyDataSetChanged. mSectionIndices must be declared first
			 * because getSectionYears reads it.
			 */
			private int[] mSectionIndices = getSectionIndices();
			/**
			 * These initializers run after the AndroidListAdapter constructor returns, which is
			 * when getItem is first used here. The existing note explains why the indices field
			 * must come first.
			 */
			private String[] mSectionYears = getSectionYears();
			Activity activity;

			public Stickyadapter(Context c, AndroidListData<Long> androidListData, ListDataAdapter.Binder<Long> binder) {
				super(c, androidListData, binder);
				// The context is cast to Activity, so a non-Activity context throws
				// ClassCastException. The activity is used to inflate rows and headers.
				activity = (Activity) c;
			}

			@Override
			public void notifyDataSetChanged() {
				// Indices are rebuilt before years, because years are read from the new indices,
				// and both are rebuilt before super notifies the list so it sees the new sections.
				mSectionIndices = getSectionIndices();
				mSectionYears = getSectionYears();
				super.notifyDataSetChanged();
			}

			/**
			 * Builds a new row view on every call. The row at selected_month_position is painted
			 * black on white; the others get white text on the default_end colour at full alpha.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				requestedPosition = position;
				Long item = (Long) getItem(position);
				Log.i("pogo ", " item" + item);
				// create layout for each month
				View view = activity.getLayoutInflater().inflate(com.torvoza.android.R.layout.snapshot, parent, false);

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(item);
				int year = calendar.get(Calendar.YEAR);

				Date date = new Date(item);
				TextView monthTextView = (TextView) view.findViewById(R.id.month_list_item);
				monthTextView.setText(MONTH_SHORT_FORMAT.format(date));
				if (position == selected_month_position) {
					monthTextView.setTextColor(Color.BLACK);
					monthTextView.setBackgroundResource(android.R.color.white);
				}
				else {
					monthTextView.setAlpha((float) 1);
					monthTextView.setBackgroundResource(com.torvoza.android.R.color.default_end);
					monthTextView.setTextColor(Color.WHITE);
				}
				return view;
			}

			@Override
			public View getHeaderView(int position, View convertView, ViewGroup parent) {
				// The header shows the year of the given row's timestamp.
				View view = activity.getLayoutInflater().inflate(R.layout.year_month_split_item, parent, false);
				Calendar cal = Calendar.getInstance();
				Long item = (Long) getItem(position);
				Log.i("pogo", " headeritem" + item);
				cal.setTimeInMillis(item);
				int year = cal.get(Calendar.YEAR);

				TextView yeattext = (TextView) view.findViewById(R.id.year_list_item);

				yeattext.setText(year + "");
				return view;
			}

			@Override
			public long getHeaderId(int position) {
				// Returns the calendar year as the id. A row from 2020 gets 2020, so all 2020 rows
				// that sit next to each other fall under one header.
				Calendar cal = Calendar.getInstance();
				Long item = (Long) getItem(position);
				cal.setTimeInMillis(item);
				int year = cal.get(Calendar.YEAR);

				return year;
			}

			@Override
			public Object[] getSections() {
				return mSectionYears;
			}

			/**
			 * Scans every row and records 0 plus each index where the year changes from the
			 * previous row. For example, years 2021, 2021, 2020, 2020, 2019 give indices 0, 2 and
			 * 4. When the data is null or empty, the result is an empty array.
			 */
			private int[] getSectionIndices() {
				ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
				if (getAndroidListData() != null && getAndroidListData().getCount() > 0) {
					Long firstItem = (Long) getItem(0);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(firstItem);
					int lastFirstyear = calendar.get(Calendar.YEAR);
					sectionIndices.add(0);

					for (int i = 0; i < getCount(); i++) {
						Long curItem = (Long) getItem(i);
						Calendar cal_cur = Calendar.getInstance();
						cal_cur.setTimeInMillis(curItem);
						int Curyear = cal_cur.get(Calendar.YEAR);
						if (Curyear != lastFirstyear) {
							lastFirstyear = Curyear;
							sectionIndices.add(i);
						}
					}
				}

				int[] sections = new int[sectionIndices.size()];
				for (int i = 0; i < sectionIndices.size(); i++) {
					sections[i] = sectionIndices.get(i);
				}
				Log.i("sections", sections.toString());
				return sections;
			}

			/**
			 * Gives one year string per section start. Indices 0, 2 and 4 over the rows above give
			 * "2021", "2020" and "2019".
			 */
			private String[] getSectionYears() {

				String[] years = new String[mSectionIndices.length];
				for (int i = 0; i < mSectionIndices.length; i++) {
					Long curItem = (Long) getItem(mSectionIndices[i]);
					Calendar cal_cur = Calendar.getInstance();
					cal_cur.setTimeInMillis(curItem);
					int Curyear = cal_cur.get(Calendar.YEAR);
					years[i] = String.valueOf(Curyear);

				}
				return years;

			}

			@Override
			public int getPositionForSection(int section) {
				// An empty index table returns 0. Otherwise the section is clamped into range, so
				// with indices 0, 2 and 4 a request for section 7 uses section 2 and returns 4.
				if (mSectionIndices.length == 0) {
					return 0;
				}

				if (section >= mSectionIndices.length) {
					section = mSectionIndices.length - 1;
				}
				else if (section < 0) {
					section = 0;
				}
				return mSectionIndices[section];
			}

			/**
			 * Returns the section before the first start that is greater than the position. With
			 * indices 0, 2 and 4, position 3 stops at start 4 and returns 1, and position 5 passes
			 * every start and returns 2. A negative position, or an empty table, gives -1.
			 */
			@Override
			public int getSectionForPosition(int position) {
				for (int i = 0; i < mSectionIndices.length; i++) {
					if (position < mSectionIndices[i]) {
						return i - 1;
					}
				}
				return mSectionIndices.length - 1;
			}

		}

		/**
		 * Months panel in use on this screen. It builds its own Stickyadapter and
		 * StickyListHeadersListView in bind instead of relying on the base helper to create the
		 * adapter.
		 */
		private class MonthsHelperSticky extends ListHelper<Long> {
			StickyListHeadersListView stickyList;
			Stickyadapter stickyadapter;
			/**
			 * Same role as in MonthsHelper: it makes the grid scroll caused by a month tap skip
			 * re-selection, and it is cleared 100 ms later.
			 */
			private volatile boolean jumpRequested = false;
			private long selectedMonth = -1;
			/**
			 * Row index found by the last scroll-driven search, copied into the binder-wide
			 * selected_month_position.
			 */
			private int selectedposition = -1;
			private boolean firsttimeShow=true;

			public MonthsHelperSticky() {
			}

			@Override
			public void onResume() {
				System.out.println("selected month "+selectedMonth);
				super.onResume();
			}

			@Override
			protected ListFooterBinder createListFooterBinder() {
				return new ListFooterBinder() {
					View loadingFooter;

					// Keeps the loading_footer view so onScroll can hide it later. The loading
					// texts and the main progress bar are hidden at once.
					@Override
					public void bind(View mainView, AndroidListData<?> androidListData) {
						Log.i("pogo","mainview res id: "+PhotosTimelineFlatFragmentNew3.this.getResources().getResourceName(mainView.getId()));
						super.bind(mainView, androidListData);
						mainView.findViewById(R.id.loading_main).findViewById(R.id.text).setVisibility(View.GONE);
						mainView.findViewById(R.id.loading_main).findViewById(R.id.progress_bar).setVisibility(
								View.GONE);
						mainView.findViewById(R.id.loading_footer).findViewById(R.id.text).setVisibility(View.GONE);
						// footer shown while more items are loading
						loadingFooter = mainView.findViewById(R.id.loading_footer);
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						AndroidListData<?> androidListDatainsticky = stickyadapter.getAndroidListData();
						// loading state of the grid's list data
						if (gridHelper.getListAdapter().getAndroidListData().isLoadingDone()) {
							System.out.println("pogo isloadingdone" + androidListDatainsticky.getCount());
							loadingFooter.setVisibility(View.GONE);
							gridHelper.getListFooterBinder().getLoadingFooter().setVisibility(View.GONE);
							gridHelper.getListFooterBinder().getLoadingMain().setVisibility(View.GONE);
						}
					}
				};
			}

			/**
			 * Works like the MonthsHelper version, but it also stores the matched row in
			 * selected_month_position, so Stickyadapter paints the highlight the next time it
			 * builds that row. It measures the first child through getListChildAt because the view
			 * is a sticky-header list.
			 */
			private void setPositionFromMilliseconds(long timeStamp) {
				Log.i("pogo-test","setPositionFromMilliseconds");
				long currentMonth = DateUtils.getMonth(timeStamp);
					Log.i("pogo","selectedposition"+selectedposition);
					if (currentMonth != selectedMonth) {
						selectedMonth = currentMonth;
							for (int i = 0; i < stickyadapter.getCount(); i++) {
								long monthTemp = (long) stickyadapter.getItem(i);
								Log.i("pogo-test","monthTemp item "+monthTemp);
								if (monthTemp == selectedMonth) {
									Log.i("pogo-test","monthTemp == selectedMonth "+monthTemp );
									  selectedposition=i;
									selected_month_position=this.selectedposition;
									stickyList.setItemChecked(i, true);
									
									View child = stickyList.getListChildAt(0);
									if (child == null) {
										stickyList.smoothScrollToPosition(i);
										return;
									}

									int height = stickyList.getHeight();
									int itemHeight = child.getHeight();
									// Centering example: a 900-pixel list with 100-pixel rows
									// scrolls the row to 400 pixels from the top.
									stickyList.smoothScrollToPositionFromTop(i, height / 2 - itemHeight / 2);
									return;
								}
						}
					}
					else{
						Log.i("pogo-test","currentMonth "+currentMonth+" equals selectedmonth "+currentMonth);
				}
				
				
			}

			@SuppressWarnings("deprecation")
			@Override
			public void bind(ActivityBase0 activity, View mainView) {

				// The adapter and the list view are created before super.bind, because this helper
				// passes the list view to the base bind explicitly.
				stickyadapter = createListAdapter(activity);
				stickyList = (StickyListHeadersListView) mainView.findViewById(R.id.list);
				super.bind(activity, mainView, 1, stickyList);
				// The panel starts hidden. loadDataInUiThread shows it once the months cursor has
				// rows and the saved preference allows it.
				getMainView().setVisibility(View.GONE);
				AdapterView.OnItemClickListener itemClickListener = createItemClickListener();
				if (itemClickListener != null) {
					stickyList.setOnItemClickListener(itemClickListener);
				}
				mainView.setBackgroundColor(PhotosTimelineFlatFragmentNew3.this.getResources()
						.getColor(R.color.primary_default));
				mainView.setAlpha(0.75f);
				stickyList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
					
					// Scroll events are ignored while a tap-driven jump is pending. Otherwise they
					// move the highlighted month to match the grid's first visible photo.
					Observer<Long> scrollObserver = new Observer<Long>() {
						@Override
						public void update(final Long timeStamp) {
							if (jumpRequested) {
								Application.getUiThreadHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										jumpRequested = false;
									}
								}, 100);
							}
							else {
								Log.i("pogo","scrollObserver-update");
									setPositionFromMilliseconds(timeStamp);
							}
						}
					};
					gridHelper.scrollGridObservable.addObserver(scrollObserver);
					
					// After each grid reload, the months are reloaded, the grid's empty view is
					// re-evaluated and the menu is rebuilt.
					Observer<Void> observer = new Observer<Void>() {
						@Override
						public void update(Void args) {
							loadDataInUiThread();
							gridHelper.getEmptyViewBinder().resetEmptyContentView();
							getActivity().invalidateOptionsMenu();
							Log.i("pogo","observer - update");
						}
					};
					gridHelper.addDataLoadObserver(observer);
					// The adapter is attached last, after the click listener, observers and choice
					// mode are set up.
					stickyList.setAdapter(stickyadapter);
				
			}

			@Override
			public void unbind() {
				// Unlike the other helpers, this one does not call super.unbind. It releases its
				// binders, scroll listener, adapter and list view itself.
				listFooterBinder.unbind();
				emptyViewBinder.unbind();
				stickyList.setOnScrollListener(null);
				stickyadapter = null;
				if (stickyList != null) {
					stickyList = null;
				}
			}

			public void loadDataInUiThread() {
				// load the months up to the date of the last (oldest) item in the photos list
				AndroidListAdapter<AbstractFile> gridAdapter = gridHelper.getListAdapter();
				// Nothing happens before the grid adapter exists, because the bound for the months
				// query comes from the grid's last item.
				if(gridAdapter !=null){
					int count = gridAdapter.getCount();
					// For an empty grid the bound is Long.MAX_VALUE. Otherwise it is the capture
					// time of the last item in the grid.
					long lastDate = (count == 0) ? Long.MAX_VALUE : ((AbstractFile) gridAdapter.getItem(count - 1))
							.getOrigtime();
					Date date = new Date();
					date.setTime(lastDate);
					System.out.println("lastDate of last gridview item " + date.toString());
					Cursor cursor = VisualsDbHelper.getHelper().loadMonthsCursor2(lastDate);
					System.out.println("cursor stickymonthlist : " + cursor.getCount());
					AndroidListDataInCursor<Long> uh = (AndroidListDataInCursor<Long>) stickyadapter
							.getAndroidListData();
					uh.changeCursor(cursor);

					uh.notifyDataSetChanged();
					System.out.println("test2 " + stickyadapter.getCount());
					// Notifying the adapter also rebuilds the sticky section arrays from the new
					// cursor.
					stickyadapter.notifyDataSetChanged();
					View loadingFooter = getMainView().findViewById(R.id.loading_footer);
					// Visibility changes only when there is at least one month. With an empty
					// cursor, the panel keeps whatever visibility it had.
					if (uh.getCount() > 0) {
						boolean isShow = PrivatePreferences.get().isSetMonthsShow();
						Log.i("pogo","isShow"+isShow);
						getMainView().setVisibility(isShow ? View.VISIBLE : View.GONE);
						loadingFooter.setVisibility(View.VISIBLE);
					}
	
					// The footer shown above is hidden again once the grid's loader reports it is
					// done.
					if (uh.isLoadingDone()) {
						System.out.println("pogo isloadingdone" + uh.getCount());
						loadingFooter.setVisibility(View.GONE);
					}
				}
				

			}

			public void refreshMonthsAdapter() {

				AndroidListDataInCursor<Long> uh = (AndroidListDataInCursor<Long>) stickyadapter
						.getAndroidListData();
				// Uses 0 as the bound instead of the grid's last capture time. The grid calls this
				// once its loader is done, so the months list is no longer limited to the photos
				// loaded so far.
				Cursor cursor = VisualsDbHelper.getHelper().loadMonthsCursor2(0);
				uh.changeCursor(cursor);
				uh.notifyDataSetChanged();
			}

			@Override
			protected AndroidListData<Long> createDataList() {
				AndroidListDataInCursor.CursorToDataConverter<Long> converter = new AndroidListDataInCursor.CursorToDataConverter<Long>() {
					@Override
					public Long convert(Cursor cursor) {
						return VisualsDbHelper.getMonthItem(cursor);
					}
				};
				AndroidListDataInCursor<Long> androidListDataInCursor = new AndroidListDataInCursor<Long>(converter) {
					@Override
					public boolean isLoadingDone() {
						// months follow the grid's loading status
						return gridHelper.getListAdapter().getAndroidListData().isLoadingDone();
					}

					@Override
					public void remove(Long t) {
						// removing is done in the grid
						throw new RuntimeException("Should not get here");
					}

					@Override
					public void update(Long t) {
						// updating is done in the grid
						throw new RuntimeException("Should not get here");
					}
				};
				return androidListDataInCursor;
			};

			/**
			 * No item binder is needed, because Stickyadapter.getView builds its rows itself
			 * without calling the base adapter.
			 */
			@Override
			protected ListDataAdapter.Binder<Long> createListItemBinder() {
				return null;
			}

			@Override
			protected AdapterView.OnItemClickListener createItemClickListener() {
				return new AdapterView.OnItemClickListener() {

					// Apart from what MonthsHelper does on a tap, this also marks the tapped row
					// as selected and re-notifies the adapter so the highlight moves at once.
					@SuppressWarnings("unused")
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// Find first photo that should be selected in the grid
						long firstMonthPhotoToSelect = (Long) stickyadapter.getItem(position);
						MonthsHelperSticky.this.selectedMonth = firstMonthPhotoToSelect;
						selected_month_position=position;

						// Scroll to and select this month and all photos beneath
						int positionInGrid = VisualsDbHelper.getHelper().getPhotosCountUpToMonth(
								firstMonthPhotoToSelect);
						
						// The flag must be set before setSelection, so the scroll event that the
						// jump produces is ignored instead of re-selecting a month.
						jumpRequested = true;
						
						gridHelper.getListView().setSelection(positionInGrid);

						// flash the first photo of the selected month
						Application.getUiThreadHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// The flash is skipped when the target photo is not among the
								// grid's current child views.
								int firstVisiblePosition = gridHelper.getListView().getFirstVisiblePosition();
								View selectedView = gridHelper.getListView().getChildAt(
										positionInGrid - firstVisiblePosition);
								if (selectedView != null) {
									Animation anim = new AlphaAnimation(1.0f, 0.0f);
									anim.setDuration(500);
									anim.setRepeatMode(AlphaAnimation.REVERSE);
									anim.setRepeatCount(1);
									selectedView.startAnimation(anim);
								}
							}
						}, 0);
						
						stickyadapter.notifyDataSetChanged();
					}
				};
			}

			/**
			 * Both messages are suppressed so the months panel never shows an empty or
			 * connectivity notice of its own.
			 */
			@Override
			protected EmptyViewBinder createEmptyViewBinder() {
				return new EmptyViewBinder() {
					@Override
					public void showEmptyContentMessage() {
						// no empty message for the months list
					}

					@Override
					protected void showNowConnectivityMessage() {
						// no connectivity message for the months list
					}
				};
			}

			@SuppressWarnings("deprecation")
			@Override
			protected Stickyadapter createListAdapter(Activity activity) {
				ListDataAdapter.Binder<Long> binder = createListItemBinder();
				AndroidListData<Long> listdata = createDataList();
				Stickyadapter adapter2 = new Stickyadapter(activity, listdata, binder);
				return adapter2;
			}

		}

		/**
		 * Photo grid fed by a cursor from VisualsDbHelper. The helper's loader task reports
		 * progress, every report reloads the cursor and fires dataLoadObservable, and scrolling
		 * publishes the first visible photo's capture time.
		 */
		private class GridHelper extends ListHelper<AbstractFile> {
			/**
			 * Loading task obtained from VisualsDbHelper. Whether it is done decides isLoadingDone
			 * for the grid and for both months lists.
			 */
			private CancelableTask loader;
			private CancelableTask loader2;
			private CustomObserver uploadStateUpdater;
			private Observable<Void> dataLoadObservable = new Observable<Void>();
			private Observable<Long> scrollGridObservable = new Observable<Long>();
			int newMediaDataCount = 0;
			/**
			 * Kept so onResume and the upload-driven observers can swap the cursor directly.
			 */
			AndroidListDataInCursor<AbstractFile> androidListDataInCursor;

			@SuppressWarnings("unused")
			public boolean onOptionsItemSelected(MenuItem item) {
				System.out.println("item selected" + item.getItemId() + " " + item.getTitle());
				return true;
			}

			@Override
			public void bind(ActivityBase0 activity, View mainView) {
				Log.i("pogo","bind");
				((AllPhotosEntity) FlatGridBinder.this.getEntity()).startRefresh = false;
				// the loader must be set before super.bind creates the data list
				loader = VisualsDbHelper.getHelper().getLoader();
				// Runs after the loader is assigned, because the data list that super.bind creates
				// reads the loader in its initializer.
				super.bind(activity, mainView);
				newMediaDataCount = VisualsDbHelper.getHelper().getNewItemsCount();
				Log.i("pogo","data_count init"+newMediaDataCount);
				// Listeners are registered after super.bind, once the data list and adapter exist.
				register_listeners();
			}

			/**
			 * On each event from the upload service, it switches to the UI thread and, when a
			 * loader exists, subscribes a reload observer both to VisualsDbHelper and to a newly
			 * fetched loader.
			 */
			public void register_listeners() {
				uploadStateUpdater = new CustomObserver() {
					@Override
					public void update(Object args) {
						Log.i("pogo","update finished");
						Application.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Observer<CancelableTask> load_observer = new Observer<CancelableTask>() {
									@Override
									public void update(final CancelableTask args) {
										Application.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Log.i("pogo","loader notify event");
												// Reloads the whole cursor. The swap is skipped when
												// either the data list or the cursor is null, but
												// the adapter is still notified.
												Cursor cursor = VisualsDbHelper.getHelper().loadCursor(null);
												if (androidListDataInCursor != null && cursor != null) {
													androidListDataInCursor.changeCursor(cursor);
												}
												if (getListAdapter()!=null){
													getListAdapter().getAndroidListData().notifyDataSetChanged();
													getListAdapter().notifyDataSetChanged();
													
												// The first row's OBJECT column holds a serialized
												// AbstractFile. If that photo has no thumbnail URL
												// yet, a new loader is fetched. Failures here, such
												// as an empty cursor, are caught and printed.
												try {
													cursor.moveToFirst();
													byte[] blob = cursor.getBlob(cursor.getColumnIndex("OBJECT"));
													final ObjectInputStream ois = new ObjectInputStream((new ByteArrayInputStream(blob)));
													AbstractFile tempfile = ((AbstractFile) ois.readObject());
													if (tempfile != null) {
														System.out.println("tempfile" + tempfile.getFilename() + " getThumbnail"+tempfile.getThumbnail() + " getThumbnailUrl."+tempfile.getThumbnailUrl());
														if (tempfile.getThumbnailUrl()==null){
															loader = VisualsDbHelper.getHelper().getLoader();
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												}
											}
										});

									}
								};
								if (loader != null ) {
									VisualsDbHelper.getHelper().addobserver(load_observer);
									loader = VisualsDbHelper.getHelper().getLoader();
									loader.addObserver(load_observer);
								}
							}
						});
					}
				};
				UploadService.get().addObserver(uploadStateUpdater);
			}
			
			@Override
			public void onResume(){
				Log.i("pogo","onresume");
				Log.i("pogo","in refresh delete album: "+PrivatePreferences.get().is_DELETE_ALBUM());
					// A finished loader is replaced so later progress is tracked, and the months
					// footer is hidden because nothing is loading.
					if (loader!=null && loader.isDone())
					{
						loader = VisualsDbHelper.getHelper().getLoader();
						Log.i("pogo","onresume - loader.isdone");
						monthsListHelper.getListFooterBinder().getLoadingFooter().setVisibility(View.GONE);
						newMediaDataCount = VisualsDbHelper.getHelper().getNewItemsCount(); 
						Log.i("pogo","data_count init"+newMediaDataCount);
					}
					
					// The cursor is reloaded on every resume, whether or not the loader was
					// finished, and the grid footer is then hidden.
					Cursor cursor = VisualsDbHelper.getHelper().loadCursor(null);
					androidListDataInCursor.changeCursor(cursor);	
					if (getListAdapter()!=null){
						getListAdapter().notifyDataSetChanged();
					}
					listFooterBinder.getLoadingFooter().setVisibility(View.GONE); 
			}

			@Override
			public void unbind() {
				Log.i("pogo","grid- unbind");
				// Clearing both observables also removes the observers that the months helper
				// registered during its bind.
				scrollGridObservable.clearObservers();
				dataLoadObservable.clearObservers();
				UploadService.get().removeObserver(uploadStateUpdater);
				// Clears the loader held by VisualsDbHelper and drops this helper's reference
				// before the base unbind.
				VisualsDbHelper.getHelper().clearLoader();
				loader = null;
				super.unbind();
			}

			/**
			 * Observers added here are called with null after every loadData run on the UI thread.
			 */
			public void addDataLoadObserver(Observer<Void> observer) {
				dataLoadObservable.addObserver(observer);
			}

			@Override
			protected ListDataAdapter.Binder<AbstractFile> createListItemBinder() {
				GridBinder2.BinderImplementation binder = new GridBinder2.BinderImplementation(getActivity());
				return binder;
			}

			@Override
			protected AdapterView.OnItemClickListener createItemClickListener() {
				return new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unused")
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The viewer receives the whole list data and the tapped position instead
						// of a single file.
						ContentUtilNew.view(getActivity(), getListAdapter().getAndroidListData(), position);
					}
				};
			}

			@SuppressWarnings("unchecked")
			@Override
			protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
				// Puts the month-bar toggle at the top of the options shown while items are
				// selected.
				return new ListBinderEntity.MultiChoiceModeListenerImpl<AbstractFile>(
						(Entity) FlatGridBinder.this.getEntity(), getActivity(), getListAdapter()) {

					@Override
					protected List<Pair<FileOption, ? extends Runnable>> getOptions(AbstractFile entity) {
						List<Pair<FileOption, ? extends Runnable>> optionsList = super.getOptions(entity);
						Pair<FileOption, ? extends Runnable> option = getToggleMonthBar();
						optionsList.add(0, option);
						return optionsList;
					}
				};
			}

			@Override
			protected AndroidListData<AbstractFile> createDataList() {
				AndroidListDataInCursor.CursorToDataConverter<AbstractFile> converter = new AndroidListDataInCursor.CursorToDataConverter<AbstractFile>() {
					@Override
					public AbstractFile convert(Cursor cursor) {
						return VisualsDbHelper.getItem(cursor);
					}

				};
				androidListDataInCursor = new AndroidListDataInCursor<AbstractFile>(converter) {
					{
						// This initializer loads the data once and subscribes to the loader, so
						// each loader update reloads the cursor unless the loader was cancelled.
						// It reads GridHelper.this.loader, so loader must be set before
						// createDataList runs.
						loadData();
						Observer<CancelableTask> o1 = new Observer<CancelableTask>() {
							@Override
							public void update(final CancelableTask args) {
								Log.i("pogo","update");
								if (!GridHelper.this.loader.isCanceled()) {
									loadData();
								}
							}
						};
						GridHelper.this.loader.addObserver(o1);
					}

					@Override
					public boolean isLoadingDone() {
						Log.i("pogo","finish getting new files  -  loader.isDone()"+GridHelper.this.loader.isDone());
						return GridHelper.this.loader.isDone();
					}

					public boolean isInitDone() {
						return VisualsDbHelper.getHelper().getIsInitDone();
					}

					// Posts to the UI thread. A non-null cursor is swapped in, and if changeCursor
					// throws, the previous cursor stays. Data-load observers are notified either
					// way, even when the cursor is null.
					private void loadData() {
						Application.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Cursor cursor = VisualsDbHelper.getHelper().loadCursor();
								if (cursor != null) {
									try{
										changeCursor(cursor);
									}catch(Exception e){
										// keep the current cursor
									}
								}
								dataLoadObservable.notifyObservers(null);
								Log.i("pogo","finish loadData");
							}
						});
					}

					@Override
					public void remove(AbstractFile t) {
						// Removal and update write to the database first and then reload the whole
						// cursor, instead of editing the list in place.
						VisualsDbHelper.getHelper().remove(t);
						loadData();
					}

					@Override
					public void update(AbstractFile t) {
						Log.i("pogo","update listdata");
						VisualsDbHelper.getHelper().update(t);
						loadData();
					}
				};

				return androidListDataInCursor;

			}

			@Override
			protected EmptyViewBinder createEmptyViewBinder() {
				return new EmptyViewBinder() {
					@Override
					public void showEmptyContentMessage() {
						// Removing before adding stops repeated calls from stacking registrations.
						// While the empty message shows, the observer waits for an upload that
						// should refresh the grid.
						Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
						View emptyRootView = GridHelper.this.getMainView().findViewById(R.id.empty_root);
						if (emptyRootView != null) {
							Uploader.UPLOAD_OBSERVABLE.addObserver(uploadToEmptyObserver);
							emptyRootView.setVisibility(View.VISIBLE);
							TextView textView = (TextView) GridHelper.this.getMainView().findViewById(R.id.empty_root_text);
							textView.setText(Html.fromHtml(Application.get().getString(R.string.empty_photos)));
							ImageView imageView = (ImageView) GridHelper.this.getMainView().findViewById(R.id.empty_root_image);
							imageView.setImageResource(com.torvoza.android.R.drawable.empty_screens_auto_pload);
							GridHelper.this.getMainView().setBackgroundResource(com.torvoza.android.R.color.list_category);
							// An empty grid also hides the months panel if it is visible.
							if (monthsListHelper!=null && monthsListHelper.getMainView()!=null && monthsListHelper.getMainView().getVisibility()==View.VISIBLE ){
								monthsListHelper.getMainView().setVisibility(View.GONE);
							}
						}
					}

					@Override
					protected void hideEmptyContentMessage() {
						// Once content is shown, the upload observer is no longer needed and the
						// list background is restored.
						Uploader.UPLOAD_OBSERVABLE.removeObserver(uploadToEmptyObserver);
						View emptyRootView = GridHelper.this.getMainView().findViewById(R.id.empty_root);
						if (emptyRootView != null) {
							emptyRootView.setVisibility(View.GONE);
							GridHelper.this.getMainView().setBackgroundResource(com.torvoza.android.R.color.navbar_item_text);
						}
					}
				};
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				Log.i("pogo"
								, "firstVisibleItem" + firstVisibleItem + " visibleItemCount" + visibleItemCount
								+ " totalItemCount " + totalItemCount);
				// With no visible items, nothing is published. Otherwise the first visible photo's
				// capture time goes to the months helper, e.g. to highlight the month of the photo
				// at the top of the grid.
				if (visibleItemCount != 0) {
					Long fullTimeStamp = ((AbstractFile) getListAdapter().getItem(firstVisibleItem)).getOrigtime();
					scrollGridObservable.notifyObservers(fullTimeStamp);
				
					// Once loading is done, every further scroll reloads the months list without a
					// date bound.
					if (androidListDataInCursor.isLoadingDone()) {
						System.out.println("pogo month notify");
						monthsListHelper.refreshMonthsAdapter();
					}
				}
			}

		}
	}

	/**
	 * Reacts to a finished upload while the grid shows its empty message. Uploads that are neither
	 * images nor videos are ignored.
	 */
	private Observer<AbstractFile> uploadToEmptyObserver = new Observer<AbstractFile>() {
		@Override
		public void update(AbstractFile file) {
			if (new MimeType(file.getMimetype()).isImage() || new MimeType(file.getMimetype()).isVideo()) {
				// The refresh runs only when removeObserver returns true, and removal also keeps
				// this observer from refreshing again for later uploads.
				if (Uploader.UPLOAD_OBSERVABLE.removeObserver(this)) {
					getBinder().refresh();
				}
			}
		}
	};

	/**
	 * Static receiver, so it needs no fragment instance. It reaches the screen through the static
	 * flatgridbinder field.
	 */
	public static class ConnectivityIntentReceiver2 extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// Connected means an active network exists and reports itself connected. A null
			// network info counts as disconnected.
			boolean isConnected = activeNetInfo != null && activeNetInfo.isConnected();
			if (isConnected) // has a connection
			{
				// On reconnect, the database loader is cleared and the binder is resumed, which
				// reloads the grid cursor. If no binder has been created yet, only the loader is
				// cleared.
				Log.i("NET", "connected" + isConnected);
				// refresh the list
				VisualsDbHelper.getHelper().clearLoader();
				if (flatgridbinder != null) {
					flatgridbinder.onResume();
				}
			}
			else {
				Log.i("NET", "not connected" + isConnected);
			}
		}
	}
}
