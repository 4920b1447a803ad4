/*
 * Runs doInBackground inside an AsyncTask and hands its value to onResult when the task completes.
 */
package com.torvoza.android.util;

public abstract class AsyncTaskAction<T> extends AsyncAction<T> {

	@Override
	public void run() {
        new AsyncTask<Object, Object, T>() {
			@Override
			protected T doInBackground(Object... params) {
				return AsyncTaskAction.this.doInBackground();
			}
			
			@Override
			protected void onPostExecuteSpecific(T result) {
				AsyncTaskAction.this.onResult(result);
			}
		}.execute();
	}
	
	@Override
	protected void onResult(T result) {
		// The default onResult only logs the value, so subclasses override it to use the result.
		Log.d("AsyncAction result: " + result);
	}
	
	protected abstract T doInBackground();

}
