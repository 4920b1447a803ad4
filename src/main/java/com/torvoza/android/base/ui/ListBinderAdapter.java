/*
 * Wires an AbsListView to a ListDataAdapter whose items come from an ObservableList that
 * subclasses supply. bind builds the adapter and its item binder through the create hooks,
 * attaches optional click and multi-choice listeners, and sets the adapter. It then wraps the list
 * from createOrigList in a DataListUiThread and gives that wrapper to the adapter as its items.
 * unbind detaches the adapter and clears its items and binder, and the getters return null until
 * bind has run with a non-null view.
 */
package com.torvoza.android.base.ui;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.torvoza.android.list.DataListUiThread;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.util.ActionModeListAdapter;

import info.fastpace.utils.ObservableList;

public abstract class ListBinderAdapter<E> {
    private Activity activity;
    /**
     * Wrapper around dataListOrig that the adapter reads; a new one is made on every bind.
     */
    private DataListUiThread<E> dataList;
    /**
     * The list returned by createOrigList, kept so callers can reach it without the wrapper.
     */
    private ObservableList<E> dataListOrig;
    private ListDataAdapter<E> listDataAdapter;
    private AbsListView listView;
    /**
     * Created only when createMultiChoiceModeListener returns a listener; otherwise it stays null
     * and unbind skips it.
     */
    private ActionModeListAdapter actionModeListAdapter;


    public void bind(Activity activity, AbsListView listView) {
        // With a null view the whole bind is skipped and no field is set.
        if (listView != null) {
            this.activity = activity;
            this.listView = listView;

            listDataAdapter = createAdapter(activity);
            // createBinder runs after the activity is stored, because the default binder is built
            // from that field.
            listDataAdapter.setBinder(createBinder());

            AdapterView.OnItemClickListener itemClickListener = createItemClickListener();
            if (itemClickListener != null)
                listView.setOnItemClickListener(itemClickListener);

            AbsListView.MultiChoiceModeListener multiChoiceModeListener = createMultiChoiceModeListener();
            if (multiChoiceModeListener != null) {
                actionModeListAdapter = new ActionModeListAdapter();
                actionModeListAdapter.adaptToListView(listView, multiChoiceModeListener);
            }

            listView.setAdapter(listDataAdapter);
            dataListOrig = createOrigList();
            // Items reach the adapter through the DataListUiThread wrapper rather than through the
            // raw list.
            dataList = new DataListUiThread<E>(dataListOrig);
            listDataAdapter.setItems(dataList);
        }
    }

    /**
     * Each step checks for null, so calling this before bind does nothing; dataList and
     * dataListOrig keep their values.
     */
    public void unbind() {
        if (listView != null)
            listView.setAdapter(null);
        if (listDataAdapter != null) {
            listDataAdapter.setItems(null);
            listDataAdapter.setBinder(null);
        }
        if (actionModeListAdapter != null) {
            actionModeListAdapter.unbind();
        }
    }

    protected abstract int getListItemResourceId();

    protected abstract ObservableList<E> createOrigList();

    protected ListDataAdapter<E> createAdapter(Activity activity) {
        return new ListDataAdapter<E>(activity, getListItemResourceId());
    }

    protected ListDataAdapter.Binder<E> createBinder() {
        return new ListDataAdapter.Binder.Util.BinderEmpty<E>(activity);
    }

    /**
     * Needs bind to have created listDataAdapter; ListBinderBase calls it from onResume and from
     * its own notifyChangedImpl.
     */
    protected void notifyChangedImpl() {
        listDataAdapter.notifyDataSetChanged();
    }

    protected AdapterView.OnItemClickListener createItemClickListener() {
        // Null means bind sets no item click listener.
        return null;
    }

    protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
        // Null means bind creates no ActionModeListAdapter.
        return null;
    }

    public DataListUiThread<E> getDataList() {
        return dataList;
    }

    public ObservableList<E> getDataListOrig() {
        return dataListOrig;
    }

    public ListDataAdapter<E> getListDataAdapter() {
        return listDataAdapter;
    }

    public AbsListView getListView() {
        return listView;
    }

    public ActionModeListAdapter getActionModeListAdapter() {
        return actionModeListAdapter;
    }

}
