package com.torvoza.android.list;

import android.database.DataSetObserver;

/**
 * The model behind the scene - the interface which allows to register a listener for model changes
 * 
 * 
 * @param <T>
 */
public interface AndroidListData<T> {
	/**
	 * @return the number of elements in the list of elements
	 */
	public int getCount();

	/**
	 * @param position
	 * @return the element at the given position
	 */
	public T getItem(int position);

	/**
	 * Register a listener for the model's changes
	 * 
	 * @param observer
	 * @see android.database.DataSetObservable#registerObserver(Object)
	 */
	public void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregisters a listener for the model's changes
	 * 
	 * @param observer
	 * @see android.database.DataSetObservable#unregisterObserver(Object)
	 */
    @SuppressWarnings("unused")
	public void unregisterDataSetObserver(DataSetObserver observer);

	/**
	 * AndroidListDataBase returns true here unless a subclass overrides it.
	 */
	public boolean isLoadingDone();

	/**
	 * Notify all the listeners about model change
	 */
	public void notifyDataSetChanged();

    public void remove(T element);

    public void update(T element);


    @SuppressWarnings("unused")
	public static class Util {
		private Util() {
		}

		/**
		 * Forwards every call to the wrapped instance, so subclasses override only what they
		 * change. Observers are registered on the inner instance, so its notifications reach them.
		 */
		public static class Decorator<T> extends info.fastpace.utils.Decorator<AndroidListData<T>> implements AndroidListData<T> {

			public Decorator(AndroidListData<T> inner) {
				super(inner);
			}

			@Override
			public int getCount() {
				return getInner().getCount();
			}

			@Override
			public T getItem(int position) {
				return getInner().getItem(position);
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				getInner().registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				getInner().unregisterDataSetObserver(observer);
			}

			@Override
			public boolean isLoadingDone() {
				return getInner().isLoadingDone();
			}

			@Override
			public void notifyDataSetChanged() {
				getInner().notifyDataSetChanged();
			}

			@Override
			public void remove(T element) {
				getInner().remove(element);
			}

			@Override
			public void update(T element) {
				getInner().update(element);
			}
		}
	}
}
