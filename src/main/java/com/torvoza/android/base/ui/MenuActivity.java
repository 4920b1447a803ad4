/*
 * Hosts the app's main screen: a SlidingMenu side panel that holds a MenuFragment, and a content
 * frame whose fragments are tracked in a stack of (menu ordinal, fragment tag) entries. That stack
 * is kept in step with the FragmentManager back stack. switchContent adds, attaches or shows a
 * fragment, hides the previous one and pushes an entry. onBackPressed pops an entry before the
 * framework pops the back stack, and the back-stack listener then makes the new top fragment
 * visible and re-selects its menu row. The stack is saved with the instance state, and creation
 * also runs one-off prompts and analytics events.
 */
package com.torvoza.android.base.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.user.Plan;
import com.clyng.mobile.CMClientListener;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.files.functionality.FilesEntity;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.login.ui.BackupEnableMessageActivity;
import com.torvoza.android.login.ui.UpgradeActivity;
import com.torvoza.android.messaging.Clyng;
import com.torvoza.android.pref.ui.PreferencesAboutUs;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.search.ui.SearchActivity;
import com.torvoza.android.upload.functionality.Peer2PeerBackupActivity;
import com.torvoza.android.upload.functionality.SnapshotRestoreActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@SuppressWarnings("rawtypes")
public class MenuActivity extends ActivityBase<Entity> {

	/**
	 * Bundle key under which onSaveInstanceState stores fragmentsStack and onCreateSpecific reads
	 * it back.
	 */
	private static final String FRAGMENT_STACK_KEY = "Fragment Stack";

	/**
	 * Delay in milliseconds before switchContent opens or closes the side menu after committing.
	 */
	private static final int SHOW_DELAY = 50;

	/**
	 * Each switchContent call that commits a transaction pushes one entry, and onBackPressed pops
	 * one. The top entry names the visible fragment and its menu row, and the whole stack is
	 * replaced by the restored list on recreation.
	 */
	private Stack<StackEntry> fragmentsStack = new Stack<StackEntry>();

	private SlidingMenu menu;
	private MenuFragment menuFragment;

	public SlidingMenu getMenu() {
		return this.menu;
	}
	
	/**
	 * Delegates to the top content fragment's binder. It falls back to a new BinderBase when there
	 * is no fragment or the fragment returns null, so callers never get null.
	 */
	@Override
	public Binder<Entity> getBinder() {
		@SuppressWarnings("unchecked")
		EntityFragment<Entity> lastFragment = (EntityFragment<Entity>) this.getLastFragment();
		Binder<Entity> binder = lastFragment == null ? null : lastFragment.getBinder();
		return binder == null ? new BinderBase<Entity>() : binder;
	}

	/**
	 * Order matters here: menuFragment must be set before the back-stack listener or onNewIntent
	 * can run, because selectMenuEntry uses it.
	 */
	@Override
	public void onCreateSpecific(Bundle savedInstanceState) {
		super.onCreateSpecific(savedInstanceState);
		
		this.setContentView(R.layout.download_software);
		
		PrivatePreferences.get().markAppOpened();
		
		boolean debugTestP2P = false;
		if (debugTestP2P) {
			// manual test of the p2p backup / snapshot restore screens
			boolean server = false;
			
			if (server) {
				android.content.Intent p2pintent = new Peer2PeerBackupActivity.Intent(this);
				startActivity(p2pintent);
			} else {
				android.content.Intent restoreIntent = new SnapshotRestoreActivity.Intent(this);
				startActivity(restoreIntent);
			}
		}

		this.tryOfferRating();

		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(com.bezeq.cloud.android.R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.ten_sec_back);
		menu.setBehindOffsetRes(com.bezeq.cloud.android.R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

		menu.setMenu(R.layout.sharing_view);

		// On a fresh start a new MenuFragment is put in the menu frame. After recreation the
		// FragmentManager has already restored it, so it is looked up instead of being added a
		// second time.
		if (savedInstanceState == null) {
			menuFragment = new MenuFragment();
			getFragmentManager().beginTransaction()
					.replace(com.bezeq.cloud.android.R.id.menu_frame, menuFragment).commit();
		} else {
			menuFragment = (MenuFragment) getFragmentManager()
					.findFragmentById(com.bezeq.cloud.android.R.id.menu_frame);

			// restore fragment stack.
			Serializable serializable = savedInstanceState
					.getSerializable(FRAGMENT_STACK_KEY);
			// The saved value is the Stack written by onSaveInstanceState. Its entries are copied
			// into a new Stack so the field stays a Stack.
			if (serializable != null) {
				@SuppressWarnings("unchecked")
				List<StackEntry> restoredList = (List<StackEntry>) serializable;
				fragmentsStack = new Stack<StackEntry>();
				fragmentsStack.addAll(restoredList);
			}

			// detach all fragments except the last one. (Send detach signal).
			if (this.fragmentsStack.size() > 1) {

				String lastFragTag = getLastFragTag();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				for (int i = 0; i < this.fragmentsStack.size() - 1; i++) {
					String fragTag = this.fragmentsStack.get(i).getFragTag();
					if (!lastFragTag.equals(fragTag)) {
						FragmentBase0 frag = (FragmentBase0) getFragmentManager()
								.findFragmentByTag(fragTag);
						frag.markForDetach();
						transaction.detach(frag);
					}
				}
				transaction.commit();
			}
		}

		// register for backStackChangedEvent.
		getFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						selectMenuEntry();
						Fragment lastFragment = getLastFragment();
						if (lastFragment != null) {
							if (lastFragment.isDetached()) {
								FragmentTransaction transaction = getFragmentManager()
										.beginTransaction();
								transaction.attach(lastFragment);
								transaction.commit();
							} else if (lastFragment.isHidden()) {
								FragmentTransaction transaction = getFragmentManager()
										.beginTransaction();
								transaction.show(lastFragment);
								transaction.commit();
							}
						}
					}
				});

		this.sendClyngEventIfappIntall();
		this.sendClyngEventIfAppUpdate();
		this.sendClyngEventIfAccountCreated();
		
		// The launch intent goes through the same path as later intents, so an entity passed at
		// start is opened too.
		this.onNewIntent(getIntent());
		
		// tryShowBackupMessage may start another activity and finish this one.
		tryShowBackupMessage();
		tryShowTrialUpgradeDialog();
	}
	
	/**
	 * Shows only when the user has a cloud trial plan whose term date, compared in milliseconds
	 * with the current time, has passed. Upgrading opens UpgradeActivity and finishes this
	 * activity. Cancelling also finishes it, and a touch outside does not dismiss the dialog.
	 */
	private void tryShowTrialUpgradeDialog(){
		Plan cloudTrialPlan = SessionProvider.getSession().getUser().getCloudTrialPlan();
		if (cloudTrialPlan != null) {
			if (cloudTrialPlan.getTermdate() <= System.currentTimeMillis()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(com.bezeq.cloud.android.R.string.account_expired_title);
				builder.setMessage(com.bezeq.cloud.android.R.string.account_expired_message);
				builder.setPositiveButton(com.bezeq.cloud.android.R.string.go_unlimited, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.content.Intent intent = new UpgradeActivity.Intent(MenuActivity.this);
						startActivity(intent);
						finish();
					}
				});
				
				// When a non-cloud device exists, the dialog appears only until the user closes it
				// once; the flag is stored before the app restarts. Once the flag is set, this
				// returns without showing anything. Without such a device, the only other way out
				// is to sign out.
				if(Device.isNonCloudExist(SessionProvider.getSession())) {
					if (PrivatePreferences.get().isTrialDialogShown()) {
						return;
					}
					builder.setNegativeButton(com.bezeq.cloud.android.R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PrivatePreferences.get().markTrialDialogShown();
							ConnectivityService.resetAsync(null);
							Application.restart(MenuActivity.this);
						}
					});
				} else {
					builder.setNegativeButton(com.bezeq.cloud.android.R.string.sign_out, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Application.logout(MenuActivity.this);
						}
					});
				}
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				
				AlertDialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		}
	}
	/**
	 * The offer flag is cleared before the dialog is built, so "No thanks" and dismissing both
	 * leave it off. "Remind me later" calls resetRateState instead.
	 */
	private void tryOfferRating() {
		if (PrivatePreferences.get().shoudOfferRate()) {
			PrivatePreferences.get().setRateOfferEnabled(false);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(com.bezeq.cloud.android.R.string.rate);
			
			builder.setMessage(com.bezeq.cloud.android.R.string.rate_dialog_desc);
			builder.setNegativeButton(com.bezeq.cloud.android.R.string.no_thanks, null);
			builder.setNeutralButton(com.bezeq.cloud.android.R.string.remind_me_later, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PrivatePreferences.get().resetRateState();
				}
			});
			builder.setPositiveButton(com.bezeq.cloud.android.R.string.rate_now, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferencesAboutUs.rateTorvoza(MenuActivity.this);
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Until the backup-enabled message is confirmed, every creation redirects to
	 * BackupEnableMessageActivity and finishes this activity.
	 */
	private void tryShowBackupMessage() {
		boolean isBackupEnabledMessageConfirmed = 	PrivatePreferences.get().isBackupEnabledMessageConfirmed();
		if (!isBackupEnabledMessageConfirmed) {
			android.content.Intent intent = new BackupEnableMessageActivity.Intent(this);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Returns null when nothing has been pushed; an entry's tag can itself be null (see
	 * switchContent).
	 */
	public String getLastFragTag() {
		return fragmentsStack.isEmpty() ? null : fragmentsStack.peek().getFragTag();
	}

	/**
	 * The intent is stored first because getIntent rewraps whatever intent is current. The entity
	 * it carries, if any, is opened through ContentUtilNew.view.
	 */
	@Override
	protected void onNewIntent(android.content.Intent intent) {
		this.setIntent(intent);
		Entity e = this.getIntent().getEntity();
		if(e != null) {
			ContentUtilNew.view(this, e);
		}
	}
	
	/**
	 * isFirstTimeCompareAndSet checks and records the key in one call, so the install event is
	 * sent at most once. The callbacks ignore both success and error.
	 */
	private void sendClyngEventIfappIntall() {
		if (PrivatePreferences.get().isFirstTimeCompareAndSet("install_detected")) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(Clyng.Param.DeviceOS.getKey(), "Android");
			params.put(Clyng.Param.Version.getKey(), Application.get().getAppVersion());
			params.put(Clyng.Param.MobileCarrier.getKey(), Clyng.getMobileCarrierValue());
			Clyng.sendEvent(Clyng.Event.AppInstall, params, new CMClientListener() {
				@Override
				public void onSuccess() {/* nop */}
				
				@Override
				public void onError(Exception e) {/* nop */}
			});
		}
	}
	
	/**
	 * Sends the update event whenever the stored version string differs from the current app
	 * version. It records the new version right after starting the send, without waiting for the
	 * result.
	 */
	private void sendClyngEventIfAppUpdate() {
		String currentAppVersion = Application.get().getAppVersion().toString();
		if (!PrivatePreferences.get().getLastAppUpdateClyngEventVersion().equals(currentAppVersion)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(Clyng.Param.DeviceOS.getKey(), "Android");
			params.put(Clyng.Param.Version.getKey(), Application.get().getAppVersion());
			params.put(Clyng.Param.MobileCarrier.getKey(), Clyng.getMobileCarrierValue());
			Clyng.sendEvent(Clyng.Event.AppUpdate, params, new CMClientListener() {
				@Override
				public void onSuccess() {/* nop */}
				
				@Override
				public void onError(Exception e) {/* nop */}
			});
			
			PrivatePreferences.get().setLastAppUpdateClyngEventVersion();
		}
	}

	/**
	 * Unlike the other two events, this one has no gate and no carrier parameter, so it is sent on
	 * every creation.
	 */
	private void sendClyngEventIfAccountCreated() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(Clyng.Param.DeviceOS.getKey(), "Android");
		params.put(Clyng.Param.Version.getKey(), Application.get().getAppVersion());
		Clyng.sendEvent(Clyng.Event.CreateAccount, params, new CMClientListener() {
			@Override
			public void onSuccess() {/* nop */}
			
			@Override
			public void onError(Exception e) {/* nop */}
		});
	}
	
	/**
	 * With the side menu open, the system SearchManager starts SearchActivity, passing the extras
	 * of an entity intent for FilesEntity.GET() as app data. Otherwise the request goes to the top
	 * fragment's binder.
	 */
	@Override
	@SuppressWarnings({ "unchecked" })
	public boolean onSearchRequested() {
		if (this.menu.isMenuShowing()) {
			SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
			if (searchManager != null) {
				EntityActivity.Intent<Entity> intent = new EntityActivity.Intent<Entity>(this, FilesEntity.GET());
				searchManager.startSearch(null, false,
						new ComponentName(this,	SearchActivity.class),
						intent.getExtras(), false);
				return true;
			}
		} else {
			EntityFragment<?> lastFragment = getLastFragment();
			return ((EntityFragment<?>) lastFragment).getBinder().onSearchRequested();
		}

		return false;
	}
	
	/**
	 * Looks up the fragment by the top entry's tag. The result is null when the stack is empty or
	 * when no fragment carries that tag.
	 */
	@SuppressWarnings({ "unchecked" })
	protected EntityFragment<? extends Entity> getLastFragment() {
		return  ((EntityFragment<? extends Entity>) (this.fragmentsStack.isEmpty() ? null
				: getFragmentManager().findFragmentByTag(getLastFragTag())));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stack and StackEntry are both Serializable, so the whole stack goes into the bundle for
	 * onCreateSpecific to rebuild.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(FRAGMENT_STACK_KEY, fragmentsStack);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Highlights the menu row stored with the top entry. It is called from the back-stack listener
	 * and needs a non-empty stack.
	 */
	protected void selectMenuEntry() {
		StackEntry stackEntry = this.fragmentsStack.peek();
		menuFragment.selectEntry(stackEntry.getMenuOrdinal());
	}

	/**
	 * The home button, enabled in bindActionbarLogo, toggles the side menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			menu.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returning true without inflating anything leaves the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void bindActionbarLogo() {
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
	}
	
	/**
	 * Back first closes an open side menu. Otherwise the top entry is popped before the framework
	 * pops the fragment back stack, so the listener sees the new top.
	 */
	@Override
	public void onBackPressed() {
		boolean isMenuShowing = menu.isMenuShowing();
		if(isMenuShowing) {
			menu.showContent();
		} else  {
			if (!this.fragmentsStack.isEmpty()) {
				this.fragmentsStack.pop();
			}
			super.onBackPressed();
		}
	}

	public static class Intent extends ActivityBase.Intent<Entity> {

		/**
		 * Wraps an existing platform intent; getIntent uses this to convert the intent the
		 * activity received.
		 */
		protected Intent(android.content.Intent intent) {
			super(intent);
		}

		public Intent(Context context) {
			this(context, null);
		}

		public Intent(Context packageContext, Entity entity) {
			super(packageContext, null, entity, MenuActivity.class);
		}
	}

	/**
	 * Serializable pair saved with the instance state: the menu row to highlight and the tag under
	 * which the fragment was added.
	 */
	private static class StackEntry implements Serializable {
		private static final long serialVersionUID = -6162805540320628024L;

		private int menuOrdinal = 0;
		private String fragTag = null;

		public StackEntry(int menuOrdinal, String fragTag) {
			this.menuOrdinal = menuOrdinal;
			this.fragTag = fragTag;
		}

		/**
		 * @return the menuOrdinal
		 */
		public int getMenuOrdinal() {
			return menuOrdinal;
		}

		/**
		 * @return the fragTag
		 */
		public String getFragTag() {
			return fragTag;
		}
	}

	/**
	 * Keeps the current menu selection by reusing the top entry's ordinal, or 0 when the stack is
	 * empty.
	 */
	public void switchContent(Fragment fragment) {
		int menuOrdinal = 0;
		if (!fragmentsStack.isEmpty()) {
			menuOrdinal = fragmentsStack.peek().getMenuOrdinal();
		}

		switchContent(fragment, menuOrdinal);
	}

	/**
	 * With a null fragment, the menu item at menuOrdinal is mapped to a MenuEntry. Its tag is also
	 * the class name given to Fragment.instantiate, and an existing fragment with that tag is
	 * reused. An unmapped item returns before anything is committed.
	 */
	public void switchContent(Fragment fragment, int menuOrdinal) {
		final FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(
				R.animator.fragment_slide_left_enter,
				R.animator.fragment_slide_left_exit,
				R.animator.fragment_slide_right_enter,
                R.animator.fragment_slide_right_exit);

		String fragTag = null;
		if (fragment == null) {
			MenuFragment.Item menuItem = (MenuFragment.Item) menuFragment.getItem(menuOrdinal);
			MenuFragment.MenuEntry entry = MenuFragment.MenuEntry.valueOfOverride(menuItem);
			if(entry == null) {
				return;
			}

			fragTag = entry.getTag();
			fragment = getFragmentManager().findFragmentByTag(fragTag);
			fragment = fragment != null ? fragment : Fragment.instantiate(this, fragTag);
		}

		// Detached fragments are reattached and hidden ones are shown; in those cases a
		// caller-supplied fragment keeps a null tag in its entry. Otherwise the fragment is added
		// under its menu tag, or under the current time in milliseconds as a string.
		if (fragment.isDetached()) {
			transaction.attach(fragment);
		} else if(fragment.isHidden()) {
			transaction.show(fragment);
		} else {
			if (fragTag == null) {
				fragTag = Long.toString(System.currentTimeMillis());
			}
			transaction.add(com.bezeq.cloud.android.R.id.content_frame, fragment, fragTag);
		}

		// Picking the fragment already on top only closes the menu. The transaction is never
		// committed and nothing is pushed.
		Fragment lastFragment = getLastFragment();
		if (lastFragment == fragment) {
			menu.showContent();
		} else {
			// The old top is hidden rather than removed and the change goes on the back stack, so
			// Back restores it through the listener. The first fragment has no predecessor and is
			// not put on the back stack.
			if(lastFragment != null) {
				transaction.hide(lastFragment);
				transaction.addToBackStack(null);
			}
			
			// commitAllowingStateLoss lets this commit run even after the state has been saved.
			transaction.commitAllowingStateLoss();
			
			// on the very first content view keep the menu open, otherwise show the content
			final boolean isFirst = isFirstFragment() && PrivatePreferences.get().isFirstContentViewCompareAndSet();
			// Because of the &&, the preference is only checked and set while the stack is still
			// empty, before the push below. The menu is opened or closed SHOW_DELAY ms later on
			// the UI thread.
			Application.getUiThreadHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(isFirst) {
						menu.showMenu();
					} else {
						menu.showContent();
					}
				}
			}, SHOW_DELAY);
			// The entry is pushed last, after getLastFragment and isFirstFragment have read the
			// previous top.
			fragmentsStack.push(new StackEntry(menuOrdinal, fragTag));
		}
	}
	
	public boolean isFirstFragment() {
		return fragmentsStack.isEmpty();
	}
	
	/**
	 * Converts the received intent to MenuActivity.Intent once and stores it with setIntent, so
	 * later calls return the same wrapper.
	 */
	@Override
	public MenuActivity.Intent getIntent() {
		if(!(getOriginalIntent() instanceof MenuActivity.Intent)) {
			setIntent(new MenuActivity.Intent(getOriginalIntent()));
		}
		
		return (Intent) getOriginalIntent();
	}

}
