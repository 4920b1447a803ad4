/*
 * A binder that drives an AbsListView through an AndroidListAdapter over AndroidListData instead
 * of a FileAggregator list. bind finds the list view, builds the adapter from createListItemBinder
 * and createDataList, attaches optional click and multi-choice listeners, and then sets the
 * adapter. Subclasses customise it by overriding those create methods. When the adapter has items
 * and multi-choice is enabled, the options list gains a multi-select entry.
 */
package com.torvoza.android.base.ui;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.list.AndroidListAdapter;
import com.torvoza.android.list.AndroidListData;
import com.torvoza.android.list.AndroidListDataInMemory;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.ActionModeListAdapter;
import com.torvoza.android.util.DialogUtils;

import info.fastpace.utils.ObservableList;

import java.util.ArrayList;
import java.util.List;

public class ListBinderBase2<T extends Entity, E> extends TorvozaBinder<T> {


	private AndroidListAdapter<E> listAdapter;
	/**
	 * Created only when createMultiChoiceModeListener returns a listener.
	 */
	private ActionModeListAdapter actionModeListAdapter;
	private AbsListView listView;


	@Override
	public void unbind() {
		// The parent unbinds first here, and the list view and action mode are released after it.
		super.unbind();
		if (listView != null) {
			listView.setAdapter(null);
		}
		if (actionModeListAdapter != null)
			actionModeListAdapter.unbind();

	}

	@Override
	public void bind(T allPhotosEntity, ActivityBase0 activity, View mainView) {
		super.bind(allPhotosEntity, activity, mainView);
		// mainView must contain an AbsListView with id list, because the calls below use it
		// without a null check.
		listView = (AbsListView) mainView.findViewById(R.id.list);
		listAdapter = createAdapter(activity);
		AdapterView.OnItemClickListener itemClickListener = createItemClickListener();
		if (itemClickListener != null)
			listView.setOnItemClickListener(itemClickListener);
		AbsListView.MultiChoiceModeListener multiChoiceModeListener = createMultiChoiceModeListener();
		if (multiChoiceModeListener != null) {
			actionModeListAdapter = new ActionModeListAdapter();
			actionModeListAdapter.adaptToListView(listView,
					multiChoiceModeListener);
		}
		// The adapter is set last, after the listeners are in place.
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void notifyChangedImpl() {
		super.notifyChangedImpl();
		// bind must have built listAdapter before any change notification arrives.
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected List<Pair<FileOption, ? extends Runnable>> getOptionsList() {
		List<Pair<FileOption, ? extends Runnable>> optionsList = super.getOptionsList();
		// getCheckOption can return null, and that null is still appended.
		optionsList.add(getCheckOption());
		return optionsList;
	}

	private Pair<FileOption, ? extends Runnable> getCheckOption() {
		Pair<FileOption, Runnable> selectFiles = null;
		// Both conditions are checked when the options are built, so a list that is empty at that
		// moment yields null.
		if (!this.getListAdapter().isEmpty() && actionModeListAdapter != null)
			selectFiles = new Pair<FileOption, Runnable>(new FileOption(
					R.string.select_files_action,
					R.string.select_files_action,
					com.torvoza.android.R.drawable.menu_create_playlist), new Runnable() {

				@Override
				public void run() {

					if (!PrivatePreferences.get()
							.getAnMarkSelectionActionTip()) {
						DialogUtils.showToast(getActivity(),
								R.string.selection_action_tip);
					}
					actionModeListAdapter.startActionMode();
				}
			});
		return selectFiles;
	}


	protected AndroidListAdapter<E> createAdapter(Activity activity) {
		// The binder is created before the data list, and both go into the new adapter.
		ListDataAdapter.Binder<E> binder = createListItemBinder();
		AndroidListData<E> androidListData = createDataList();
		return new AndroidListAdapter<E>(activity,androidListData, binder);
	}

	protected ListDataAdapter.Binder<E> createListItemBinder() {
		return new ListDataAdapter.Binder.Util.BinderEmpty<E>(getActivity());
	}


	protected AdapterView.OnItemClickListener createItemClickListener() {
		return null;
	}

	protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
		return null;
	}


	protected AndroidListData<E> createDataList() {
		// By default the data is an empty in-memory list; subclasses override this to supply
		// content.
		return new AndroidListDataInMemory<E>(new ObservableList<>(new ArrayList<E>()));
	}

	public AndroidListAdapter<E> getListAdapter() {
		return listAdapter;
	}

	public AbsListView getListView() {
		return listView;
	}
}
