package com.torvoza.android.list;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An {@link ListDataAdapter.Binder} implementation which allows to combine several binders
 * into one ({@link View} in order to bind one)
 *
 */
public class BinderComposite<T> implements ListDataAdapter.Binder<T> {
    /**
     * Varargs factory, equivalent to the constructor.
     */
    public static <T> ListDataAdapter.Binder<T> create(ListDataAdapter.Binder<T>... binders) {
        return new BinderComposite<T>(binders);
    }

    private ArrayList<ListDataAdapter.Binder<T>> binders = new ArrayList<ListDataAdapter.Binder<T>>();

    /**
     * Creates a new instance of a {@link ListDataAdapter.Binder} which combines other
     * binders and bind them all
     *
     * @param binders
     */
    public BinderComposite(ListDataAdapter.Binder<T>... binders) {
        // Binders run in the order given. A null array makes addAll throw NullPointerException.
        Collections.addAll(this.binders, binders);
    }

    @Override
    public View bind(T data, View view, ViewGroup dad) {
        // Each binder's return value is ignored. All of them bind the same view, which is
        // returned.
        for (ListDataAdapter.Binder<T> binder : binders) {
            binder.bind(data, view, dad);
        }
        return view;
    }
}
