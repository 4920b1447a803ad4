/*
 * Owns a list screen's adapter, loading footer and empty view for a caller that is not itself a
 * binder. The first bind finds the list view, builds an AndroidListAdapter from
 * createListItemBinder and createDataList, wires optional click and multi-choice listeners, and
 * sets the adapter. It then binds the footer and empty-view helpers to the same data and registers
 * itself as scroll listener, forwarding scroll events to the footer. The sticky-header bind builds
 * only the adapter and the helpers and leaves listView null. unbind detaches the adapter, action
 * mode, footer, empty view and scroll listener, then clears the view and adapter fields.
 */
package com.torvoza.android.base.ui;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.bezeq.cloud.android.R;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class ListHelper<E> implements AbsListView.OnScrollListener {

    private AndroidListAdapter<E> listAdapter;
    private ActionModeListAdapter actionModeListAdapter;
    private AbsListView listView;
    private ActivityBase0 activity;
    private View mainView;
    /**
     * Built during construction through an overridable factory and kept for the helper's whole
     * lifetime across binds.
     */
    protected final ListFooterBinder listFooterBinder = createListFooterBinder();

    protected final EmptyViewBinder emptyViewBinder = createEmptyViewBinder();

    /**
     * createListAdapter stores the new data list here each time it builds an adapter.
     */
    AndroidListData<E> androidListData;

    public void bind(ActivityBase0 activity, View mainView) {
        this.activity = activity;
        this.mainView = mainView;
        // The default finds the view with id list; subclasses can override findListView to choose
        // another.
        listView = findListView(mainView);
        listAdapter = createListAdapter(activity);
        AdapterView.OnItemClickListener itemClickListener = createItemClickListener();
        if (itemClickListener != null)
            listView.setOnItemClickListener(itemClickListener);
        AbsListView.MultiChoiceModeListener multiChoiceModeListener = createMultiChoiceModeListener();
        if (multiChoiceModeListener != null) {
            actionModeListAdapter = new ActionModeListAdapter();
            actionModeListAdapter.adaptToListView(listView,
                    multiChoiceModeListener);
        }
        listView.setAdapter(listAdapter);
        // The footer and the empty view take their data from the adapter that was just set.
        listFooterBinder.bind(mainView, listAdapter.getAndroidListData());
        // Scroll events come to this helper, which forwards them to the footer binder.
        listView.setOnScrollListener(this);
        emptyViewBinder.bind(activity, mainView, listAdapter.getAndroidListData());
    }

    /**
     * Binds to a sticky-header list; only the empty view, the loading footer
     * and the scroll listener are set up here.
     */
    public void bind(ActivityBase0 activity, View mainView, int version, StickyListHeadersListView photosListview) {
        this.activity = activity;
        this.mainView = mainView;
        // listView stays null on this path, so unbind skips the adapter and scroll-listener resets
        // for photosListview.
        listAdapter = createListAdapter(activity);

        emptyViewBinder.bind(activity, mainView, listAdapter.getAndroidListData());

        listFooterBinder.bind(mainView, listAdapter.getAndroidListData());
        photosListview.setOnScrollListener(this);
    }

    protected abstract ListDataAdapter.Binder<E> createListItemBinder();

    protected abstract AdapterView.OnItemClickListener createItemClickListener();

    protected AbsListView findListView(View mainView) {
        return (AbsListView) mainView.findViewById(R.id.list);
    }

    protected AndroidListAdapter<E> createListAdapter(Activity activity) {
        ListDataAdapter.Binder<E> binder = createListItemBinder();
        androidListData = createDataList();
        // Each call builds a new binder and data list and replaces androidListData.
        return new AndroidListAdapter<E>(activity, androidListData, binder);

    }

    protected AndroidListData<E> createDataList() {
        return new AndroidListDataInMemory<E>(new ObservableList<>(new ArrayList<E>()));
    }

    protected ListFooterBinder createListFooterBinder() {
        return new ListFooterBinder();
    }

    protected EmptyViewBinder createEmptyViewBinder(){
        return new EmptyViewBinder();
    }

    protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
        return null;
    }

    /**
     * Clears listAdapter, so onResume and refreshAndroidListData need a new bind before they run
     * again.
     */
    public void unbind() {
        if (listView != null)
            listView.setAdapter(null);
        if (actionModeListAdapter != null)
            actionModeListAdapter.unbind();
        // Reset so that each bind decides afresh whether multi-choice exists.
        actionModeListAdapter = null;
        if (listFooterBinder != null) {
            listFooterBinder.unbind();
        }
        // No null check is needed, because the field is final and set at construction.
        emptyViewBinder.unbind();
        if (listView != null)
            listView.setOnScrollListener(null);
        listView = null;
        listAdapter = null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        listFooterBinder.onScrollStateChanged(view, scrollState);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        listFooterBinder.onScroll(view, firstVisibleItem, visibleItemCount,
                totalItemCount);

    }

    public ActivityBase0 getActivity() {
        return activity;
    }

    public void onResume() {
        // Refreshes the adapter and then asks the empty view to re-evaluate its content.
        listAdapter.notifyDataSetChanged();
        emptyViewBinder.resetEmptyContentView();
    }

    public void refreshAndroidListData(){
        listAdapter.notifyDataSetChanged();
    }

    public AndroidListAdapter<E> getListAdapter() {
        return listAdapter;
    }

    public ListFooterBinder getListFooterBinder() {
        return listFooterBinder;
    }

    public AbsListView getListView() {
        return listView;
    }

    public EmptyViewBinder getEmptyViewBinder() {
        return emptyViewBinder;
    }

    /**
     * Returns the options with the selection option added. That entry is null
     * unless the list is not empty and an action mode adapter exists.
     *
     * @return list of Pair{@link FileOption}{@link Runnable}
     */
    public List<Pair<FileOption, ? extends Runnable>> getOptionsList() {
        // Builds a new list on each call; its single entry may be null.
        List<Pair<FileOption, ? extends Runnable>> optionsList = new ArrayList<>();
        optionsList.add(getCheckOption());
        return optionsList;
    }


    private Pair<FileOption, ? extends Runnable> getCheckOption() {
        Pair<FileOption, Runnable> selectFiles = null;
        // Checked when the options are built: an empty adapter or no multi-choice listener gives
        // null.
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
                    // Reads the field when the action runs, so it uses the action mode adapter
                    // created by the latest bind.
                    actionModeListAdapter.startActionMode();
                }
            });
        return selectFiles;
    }

    public View getMainView() {
        return mainView;
    }
}
