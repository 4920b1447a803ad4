/*
 * Exposes the rows of a Cursor as list items, converting the row at a position with a supplied
 * converter each time an item is requested; replacing the cursor notifies registered observers.
 */
package com.torvoza.android.list;

import android.database.Cursor;

public abstract class AndroidListDataInCursor<T> extends AndroidListDataBase<T> {
	private volatile Cursor cursor;
	private CursorToDataConverter<T> converter;

	public AndroidListDataInCursor(CursorToDataConverter<T> converter) {
		this.converter = converter;
	}

	@Override
	public int getCount() {
		// With no cursor set yet, the list reports zero rows.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public T getItem(int position) {
		cursor.moveToPosition(position);
		T item = converter.convert(cursor);
		return item;
	}

	public Cursor swapCursor(Cursor cursor) {
		Cursor old = this.cursor;
		this.cursor = cursor;
		mDataSetObservable.notifyChanged();
		return old;
	}

	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null)
			old.close();
	}

	public interface CursorToDataConverter<T> {
		public T convert(Cursor cursor);
	}
}
