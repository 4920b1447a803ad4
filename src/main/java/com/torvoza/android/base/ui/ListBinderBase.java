/*
 * A binder for an entity whose list content comes from a FileAggregator, with an options menu that
 * offers sorting and multi-select. It owns an inner ListBinderAdapter whose create hooks all
 * forward to this class, so subclasses customise the list by overriding methods here. bind finds
 * the view with id list and binds the adapter, which calls createOrigList to build the aggregator
 * from the entity, apply the stored filter and the selected sort, and return its observable list.
 * Picking a different sort in the dialog stores the new index and calls refresh.
 */
package com.torvoza.android.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.ActionModeListAdapter;
import com.torvoza.android.util.DialogUtils;

import info.fastpace.utils.ObservableList;

public class ListBinderBase<T extends Entity, E> extends TorvozaBinder<T> {

	/**
	 * Index into the sort_options array, which getSortCriteria maps to a SortCriteria; 0 means
	 * ascending by name.
	 */
	private int sortCriteria = 0;
	/**
	 * Set by createOrigList on each bind; until it is set, no sort entry is added to the menu.
	 */
	private FileAggregator<E> fileAggregator;
	/**
	 * Applied to the aggregator on the next createOrigList; setting it does not change a list that
	 * already exists.
	 */
	private FilterCriteria filterCriteria;

	private final ListBinderAdapter listBinderAdapter;

	/**
	 * Returns the inner class declared below, which shadows the top-level class of the same simple
	 * name.
	 */
	public ListBinderAdapter createBinderAdapter() {
		return new ListBinderAdapter();
	}

	public ListBinderBase() {
		// The adapter is built once here and reused across every bind and unbind.
		listBinderAdapter = createBinderAdapter();
	}

	@Override
	public void bind(T entity, ActivityBase0 activity, View mainView) {
		super.bind(entity, activity, mainView);
		// mainView must contain an AbsListView with id list; if none is found, the adapter skips
		// its whole bind.
		listBinderAdapter.bind(activity, (AbsListView) mainView
				.findViewById(R.id.list));
	}

	@Override
	public void unbind() {
		// The list adapter is released before the parent unbinds, which is the reverse of the
		// order in bind.
		listBinderAdapter.unbind();
		super.unbind();
	}

	@Override
	public void onResume() {
		super.onResume();
		listBinderAdapter.notifyChangedImpl();
	}

	@Override
	protected void notifyChangedImpl() {
		super.notifyChangedImpl();
		listBinderAdapter.notifyChangedImpl();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The sort entry is offered only after createOrigList has made an aggregator that reports
		// sort support.
		if (fileAggregator != null && fileAggregator.isSortCriteriaSupported()) {
			FileOption sortOption = new FileOption(R.string.sort, R.string.sort,
					com.torvoza.android.R.drawable.music_default_album_art);
			final Runnable sortRunnable = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(R.string.sort);
					// The current index preselects the matching row of sort_options.
					builder.setSingleChoiceItems(com.torvoza.android.R.array.sort_options,
							sortCriteria, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Choosing the current option only closes the dialog; a
									// different choice stores the index and calls refresh.
									if (sortCriteria != which) {
										sortCriteria = which;
										refresh();
									}
								}
							});
					builder.show();
				}
			};
			Pair<FileOption, Runnable> sortItem = Pair.create(sortOption,
					sortRunnable);
			addMenuItem(menu, sortItem);
		}

		// getCheckOption returns null when the list is empty or there is no action mode adapter,
		// and that value is passed on unchanged.
		addMenuItem(menu, getCheckOption());

	}

	private SortCriteria getSortCriteria() {
		// Example: index 2 gives descending original time and index 4 gives ascending size; any
		// index outside 0 to 5 falls back to ascending name, the same as 0.
		return sortCriteria == 0 ? SortCriteria.Ascending.NAME
				: sortCriteria == 1 ? SortCriteria.Descending.NAME
						: sortCriteria == 2 ? SortCriteria.Descending.ORIG_TIME
								: sortCriteria == 3 ? SortCriteria.Ascending.ORIG_TIME
										: sortCriteria == 4 ? SortCriteria.Ascending.SIZE
												: sortCriteria == 5 ? SortCriteria.Descending.SIZE
														: SortCriteria.Ascending.NAME;
	}

	/**
	 * Add selection option if needed. Meaning, list is not empty and an
	 * action mode adapter exists
	 * 
	 * @return Pair{@link FileOption}{@link Runnable}, or null
	 */
	protected Pair<FileOption, ? extends Runnable> getCheckOption() {
		Pair<FileOption, Runnable> selectFiles = null;
		// Reads the data list that bind built, so bind must have run first.
		if (!getListBinderAdapter().getDataList().isEmpty()) {
			ListBinderAdapter listBinderAdapter = getListBinderAdapter();
			final ActionModeListAdapter actionModeListAdapter = listBinderAdapter
					.getActionModeListAdapter();
			if (actionModeListAdapter != null) {
				selectFiles = new Pair<FileOption, Runnable>(new FileOption(
						R.string.select_files_action,
						R.string.select_files_action,
						com.torvoza.android.R.drawable.menu_create_playlist),
						new Runnable() {

							@Override
							public void run() {

								// The tip toast appears whenever the preference getter returns
								// false; the flag is only read here, never set.
								if (!PrivatePreferences.get()
										.getAnMarkSelectionActionTip()) {
									DialogUtils.showToast(getActivity(),
											R.string.selection_action_tip);
								}
								// Starts multi-select on the list through the adapter that was
								// attached at bind.
								actionModeListAdapter.startActionMode();
							}
						});
			}

		}
		return selectFiles;
	}

	/**
	 * Forwards each create hook to the enclosing binder, so subclasses override those methods on
	 * ListBinderBase rather than subclassing the adapter.
	 */
	public class ListBinderAdapter extends com.torvoza.android.base.ui.ListBinderAdapter<E> {

		@Override
		protected int getListItemResourceId() {
			return ListBinderBase.this.getListItemResourceId();
		}

		@Override
		protected ObservableList<E> createOrigList() {
			return ListBinderBase.this.createOrigList();
		}

		@Override
		protected AdapterView.OnItemClickListener createItemClickListener() {
			return ListBinderBase.this.createItemClickListener();
		}

		@Override
		protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
			return ListBinderBase.this.createMultiChoiceModeListener();
		}

		@Override
		protected ListDataAdapter<E> createAdapter(Activity activity) {
			return ListBinderBase.this.createAdapter(activity);
		}

		@Override
		protected ListDataAdapter.Binder<E> createBinder() {
			return ListBinderBase.this.createBinder();
		}
	}

	protected AdapterView.OnItemClickListener createItemClickListener() {
		return null;
	}

	protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
		return null;
	}

	protected ObservableList<E> createOrigList() {
		// Runs inside the adapter's bind: the aggregator is derived from the current entity, and
		// the filter and sort are applied before the list is created, so changes to either take
		// effect on the next creation.
		fileAggregator = FileAggregator.Util
				.validateSupport((Entity) getEntity());
		fileAggregator.setFilterCriteria(filterCriteria);
		fileAggregator.setSortCriteria(getSortCriteria());
		ObservableList<E> dataListOrig = fileAggregator.createObservableList();
		return dataListOrig;
	}

	public void setFilterCriteria(FilterCriteria filterCriteria) {
		this.filterCriteria = filterCriteria;
	}

	protected int getListItemResourceId() {
		return com.torvoza.android.R.layout.list_view_choose;
	}

	public ListBinderAdapter getListBinderAdapter() {
		return listBinderAdapter;
	}

	protected ListDataAdapter<E> createAdapter(Activity activity) {
		return new ListDataAdapter<E>(activity, getListItemResourceId());
	}

	protected ListDataAdapter.Binder<E> createBinder() {
		// Uses this binder's getActivity rather than the adapter's activity field.
		return new ListDataAdapter.Binder.Util.BinderEmpty<E>(getActivity());
	}

}
