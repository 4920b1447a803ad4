/*
 * Hands list status handling to two helpers: a ListFooterBinder that receives the list view's
 * scroll events and an EmptyViewBinder for the empty-content view. Both are bound to the adapter's
 * Android list data after super.bind and released in unbind. onResume resets the empty view, then
 * refreshes if a connection exists while the helper reports no-connection mode.
 */
package com.torvoza.android.base.ui;

import android.view.View;
import android.widget.AbsListView;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.login.functionality.ConnectionUtils;

public class ListBinder2<T extends Entity, E> extends ListBinderBase2<T, E> implements AbsListView.OnScrollListener {

    /**
     * Built during field initialisation, so an overriding create method runs before the subclass's
     * own fields are set.
     */
    private ListFooterBinder listFooterBinder = createListFooterBinder();
    private EmptyViewBinder emptyViewBinder = createEmptyViewBinder();

    protected ListFooterBinder createListFooterBinder() {
        return new ListFooterBinder();
    }

    protected EmptyViewBinder createEmptyViewBinder() {
        return new EmptyViewBinder();
    }

    @Override
    public void bind(T entity, ActivityBase0 activity, View mainView) {
        super.bind(entity, activity, mainView);
        listFooterBinder.bind(mainView, getListAdapter().getAndroidListData());
        emptyViewBinder.bind(activity, mainView, getListAdapter().getAndroidListData());

        getListView().setOnScrollListener(this);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        listFooterBinder.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        listFooterBinder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void unbind() {
        super.unbind();
        // With the listener cleared, no scroll event reaches the footer helper after it is
        // unbound.
        getListView().setOnScrollListener(null);
        listFooterBinder.unbind();
        emptyViewBinder.unbind();
    }

    @Override
    public void onResume() {
        emptyViewBinder.resetEmptyContentView();
        refreshOnReconnect();
        super.onResume();
    }

    protected void refreshOnReconnect() {
        if (ConnectionUtils.isInetAvailable() && emptyViewBinder.isInNoConnectionMode()) {
            refresh();
        }
    }
}
