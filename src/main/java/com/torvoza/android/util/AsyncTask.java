/*
 * Lets a caller discard an AsyncTask's result: after ignore(), the final onPostExecute no longer
 * calls onPostExecuteSpecific.
 */
package com.torvoza.android.util;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

	private boolean ignore = false;
	
	@Override
	protected final void onPostExecute(Result result) {
		if(!ignore) {
			onPostExecuteSpecific(result);
		}
	}
	
	protected void onPostExecuteSpecific(Result result) {	
	}
	
	public void ignore() {
		ignore = true;
	}
	
}
