package com.torvoza.android.base.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.Application;

/**
 * Base of the app's signed-in activities (native action bar and fragments). onCreate checks the
 * session, builds the screen in onCreateSpecific and then binds the action bar logo. It also starts
 * activities for ActivityResultHandlers and hands the results back to them.
 */
public abstract class ActivityBase0 extends Activity {

	/**
	 * Request codes given to result handlers start here, clear of the fixed codes used elsewhere
	 * (ActivityRequestCode ordinals, FolderChooser's 10).
	 */
	private static final int FIRST_HANDLER_REQUEST_CODE = 0x1000;

	private final SparseArray<ActivityResultHandler<?>> resultHandlers = new SparseArray<ActivityResultHandler<?>>();
	private int nextHandlerRequestCode = FIRST_HANDLER_REQUEST_CODE;
	private boolean active = false;

	/**
	 * Final, so every subclass gets the session check. Without a session the app restarts and
	 * onCreateSpecific is skipped.
	 */
	@Override
	final protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SessionProvider.getSession() == null) {
			Application.restart(this);
		} else {
			onCreateSpecific(savedInstanceState);
			bindActionbarLogo();
		}
	}

	/**
	 * Window features must be requested before calling super, which may set the content view.
	 */
	protected void onCreateSpecific(final Bundle savedInstanceState) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	/**
	 * True between onResume and onPause.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * The intent as stored in the activity, for subclasses that override getIntent to wrap it.
	 */
	protected final Intent getOriginalIntent() {
		return super.getIntent();
	}

	/**
	 * Home as up with the app icon, and the platform "up" arrow swapped for our own where the
	 * platform action bar has one.
	 */
	protected void bindActionbarLogo() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(com.torvoza.android.R.drawable.repeat_one);
			View up = findPlatformView("up");
			if (up instanceof ImageView) {
				((ImageView) up).setImageResource(com.torvoza.android.R.drawable.actionbar_up);
			}
		}
	}

	/**
	 * Lets a long action bar title scroll instead of being cut off.
	 */
	public void setActionbarTitleMarquee() {
		View title = findPlatformView("action_bar_title");
		if (title instanceof TextView) {
			TextView textView = (TextView) title;
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			textView.setMarqueeRepeatLimit(-1);
			textView.setSelected(true);
		}
	}

	/**
	 * Looks up a view of the platform's action bar by its id name; null when the platform has no
	 * such id or view.
	 */
	private View findPlatformView(String idName) {
		int id = Resources.getSystem().getIdentifier(idName, "id", "android");
		return id > 0 ? findViewById(id) : null;
	}

	/**
	 * The home item acts as back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts the intent under a new request code kept for the handler. The handler gets the result
	 * once, through onActivityResult.
	 */
	void startActivityForResult(Intent intent, ActivityResultHandler<?> handler) {
		int requestCode = nextHandlerRequestCode++;
		resultHandlers.put(requestCode, handler);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultHandler<?> handler = resultHandlers.get(requestCode);
		if (handler != null) {
			resultHandlers.remove(requestCode);
			handler.onActivityResult(resultCode, data);
		}
	}
}
