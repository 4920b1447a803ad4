/*
 * Screen binder for one entity that builds the action bar menu from the features the entity
 * supports. getOptionsList collects FileOption and Runnable pairs for sharing, starring, upload,
 * download, search, refresh, folder creation, delete and rename, and addMenuItem turns each pair
 * into a menu item. After a state change, the actions call invalidateOptionsMenu so the menu and
 * title are rebuilt. A successful delete or rename records Result.Refresh and goes back, leaving
 * the refresh flag for the previous screen. Resuming without a session restarts the app, and
 * refreshImpl can block the screen while a blocking refresh feature runs.
 */
package com.torvoza.android.base.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fenvilix.torvoza.api.entity.Collectable;
import com.fenvilix.torvoza.api.entity.CreateFolderFeature;
import com.fenvilix.torvoza.api.entity.DeleteFeature;
import com.fenvilix.torvoza.api.entity.DownloadFeature;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.entity.RenameFeature;
import com.fenvilix.torvoza.api.entity.Searchable;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.sharing.CollaborateFeature;
import com.fenvilix.torvoza.api.sharing.SendLinkFeature;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.fenvilix.torvoza.api.user.Favorites;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.download.functionality.DownloadService;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.files.ui.CollectionFlow;
import com.torvoza.android.files.ui.DeleteAction;
import com.torvoza.android.files.ui.DeleteConfimationAction;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.search.ui.SearchActivity;
import com.torvoza.android.sharing.ui.DisableLinkConfirmation;
import com.torvoza.android.sharing.ui.SaveShareAction;
import com.torvoza.android.sharing.ui.ShareLinkAction;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.upload.ui.UploadFlow;
import com.torvoza.android.util.Log;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TorvozaBinder<T extends Entity> extends BinderBase<T> {

	@Override
	public void bind(T entity, ActivityBase0 activity, View mainView) {
		super.bind(entity, activity, mainView);
	}

	@Override
	public int getContentViewLayoutId() {
		return R.layout.login_page_blue;
	}

	/**
	 * Called at the end of each menu build, so the title tracks the entity name. It is skipped
	 * when there is no entity or no action bar.
	 */
	protected void customTitle() {
		T entity = getEntity();
		if (entity != null) {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(entity.getName());
				getActivity().setActionbarTitleMarquee();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, not only on creation, so losing the session while in the
		// background also restarts the app.
		if (SessionProvider.getSession() == null) {
			Application.restart(getActivity());
		}
	}

	/**
	 * There are three paths. Without a Refresh feature the view reloads directly. A non-blocking
	 * refresh is fired and the view reloads at once. A
	 * blocking refresh shows a modal dialog, and the view reloads only after the feature reports
	 * back.
	 */
	@Override
	protected final void refreshImpl() {
		final Refresh refreshFeature = Refresh.Util.getFeature(getEntity());
		if (refreshFeature == null) {
			super.refreshImpl();
		} else if (!refreshFeature.isRefreshBlocking()) {
			refreshFeature.refresh(null); // Don't observe the result
			super.refreshImpl();
		} else {
			final ProgressDialog pd = new ProgressDialog(getActivity()) {
				@Override
				public void onBackPressed() {
					// Back press cancels the refresh feature. With cancelable set to false, the
					// dialog's default back handling does not close it, so it stays open until the
					// observer fires.
					refreshFeature.cancel();
					super.onBackPressed();
				}
			};
			pd.setCancelable(false);
			pd.setMessage(Application.get().getText(com.bezeq.cloud.android.R.string.refreshing));
			pd.show();
			refreshFeature.refresh(new Observer<Object>() {
				@Override
				public void update(Object object) {
					// The observer is not assumed to run on the UI thread, so dismissal and reload
					// are posted there.
					Application.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								pd.dismiss();
							} catch (Exception e) {
								// A failed dismiss is only logged, so the reload below still runs.
								Log.e("Exception dismissing Progress dialog", e);
							}
							// The qualified super call reaches BinderBase's reload. Calling this
							// final override again would restart the refresh.
							TorvozaBinder.super.refreshImpl();
						}
					});
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu order follows the list order: sharing, star, upload, download, search, refresh,
		// create folder, delete, then rename.
		List<Pair<FileOption, ? extends Runnable>> options = getOptionsList();
		for (Pair<FileOption, ? extends Runnable> pair : options) {
			addMenuItem(menu, pair);
		}
		customTitle();
	}

	protected List<Pair<FileOption, ? extends Runnable>> getOptionsList() {
		List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		options.addAll(getSharingOptions());
		options.addAll(getStarOptions());
		options.addAll(getUploadOptions());
		options.addAll(getDownloadOptions());
		options.addAll(getSearchOptions());
		options.addAll(getRefreshOptions());
		options.addAll(getCreateFolderOptions());
		options.addAll(getDeleteOptions());
		options.addAll(getRenameOptions());
		return options;
	}

	/**
	 * Adds one menu item per pair and skips null pairs. The item shows its icon when there is
	 * room, and the click handler runs the pair's Runnable and returns true to consume the event.
	 */
	public static void addMenuItem(Menu menu,
		final Pair<FileOption, ? extends Runnable> pair) {
		if (pair != null) {
			MenuItem menuItem = menu.add(pair.first.getTextRes());
			menuItem.setIcon(pair.first.getImageRes());
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					System.out.println("item selected"+item.getItemId() + " " + item.getTitle());
					// A click on the item whose title matches the refresh option's text clears a
					// private preference flag before the refresh runs.
					if (item.getTitle().equals(Application.get().getText(R.id.progress))) {
						PrivatePreferences.get().setDELETE_ALBUM(false);
					}
					pair.second.run();
					return true;
				}
			});
		}
	}

	/**
	 * Offered only for Collectable entities. The entity is cast to OwnerFile, so a collectable
	 * entity of another type would throw here. Exactly one of star or unstar is shown, depending
	 * on whether the entity is in Favorites, and either action rebuilds the menu without looking
	 * at the success value.
	 */
	private Collection<? extends Pair<FileOption, ? extends Runnable>> getStarOptions() {
		List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		Collectable feature = Collectable.Util.getFeature(getEntity());
		if (feature != null) {
			boolean isStarred = Favorites.get().isExists(getEntity());
			OwnerFile ownerFile = (OwnerFile) getEntity();
			final CollectionFlow collectionFlow = new CollectionFlow(getActivity(), Arrays.asList(ownerFile));
			if (isStarred) {
				options.add(Pair.create(new FileOption(com.bezeq.cloud.android.R.string.unstar,
					com.bezeq.cloud.android.R.string.unstar,
					R.drawable.menu_play_original), new Runnable() {
					@Override
					public void run() {
						collectionFlow.unstar(new Observer<Boolean>() {
							@Override
							public void update(Boolean success) {
								getActivity().invalidateOptionsMenu();
							}
						});
					}
				}));
			} else {
				options.add(Pair.create(new FileOption(com.bezeq.cloud.android.R.string.star,
					com.bezeq.cloud.android.R.string.star,
					R.drawable.menu_open_containing_folder), new Runnable() {
					@Override
					public void run() {
						collectionFlow.star(new Observer<Boolean>() {
							@Override
							public void update(Boolean success) {
								getActivity().invalidateOptionsMenu();
							}
						});
					}
				}));
			}
		}
		return options;
	}

	/**
	 * Links get a remove option that runs the DeleteAction directly on a new thread. Other
	 * entities get a delete option that goes through DeleteConfimationAction, and the binder
	 * observes its inner DeleteAction. The AtomicBoolean serves as a final holder that the
	 * anonymous Runnable can read.
	 */
	private Collection<? extends Pair<FileOption, ? extends Runnable>> getDeleteOptions() {
		List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		DeleteFeature feature = DeleteFeature.Util.getFeature(getEntity());
		if (feature != null) {
			final AtomicBoolean deleteInsteadOfRemove = new AtomicBoolean(true);
			if (getEntity() instanceof OwnerFile) {
				OwnerFile ownerFile = (OwnerFile) getEntity();
				if (ownerFile.isLink()) {
					deleteInsteadOfRemove.set(false);
				}
			}
			final int titleRes = deleteInsteadOfRemove.get() ? com.bezeq.cloud.android.R.string.delete
				: com.bezeq.cloud.android.R.string.remove;
			FileOption option = new FileOption(titleRes, titleRes, R.drawable.menu_eject);
			options.add(new Pair<FileOption, Runnable>(option, new Runnable() {
				@Override
				public void run() {
					// The entity is captured at click time, so onSuccessDelete receives the entity
					// that was actually deleted.
					final T deletedEntity = getEntity();
					List<T> entities = new LinkedList<T>();
					entities.add(deletedEntity);
					final DeleteAction deleteAction;
					if (deleteInsteadOfRemove.get()) {
						DeleteConfimationAction deleteConfimationAction = new DeleteConfimationAction(entities, getActivity());
						deleteAction = deleteConfimationAction.getDeleteAction();
						deleteConfimationAction.run();
					} else {
						deleteAction = new DeleteAction(entities, getActivity(), deleteInsteadOfRemove.get());
					}
					// The observer is attached after the confirmation is shown and before a
					// direct task is started. It checks for success on every notification.
					deleteAction.addObserver(new Observer<CancelableTask>() {
						@Override
						public void update(CancelableTask args) {
							// Only a successful action leads to onSuccessDelete, and that call is
							// posted to the UI thread.
							if (deleteAction.isSuccessful()) {
								Application.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onSuccessDelete(deletedEntity);
									}
								});
							}
						}
					});
					if (!deleteInsteadOfRemove.get()) {
						info.fastpace.utils.Thread.runInNewThread(deleteAction);
					}
				}
			}));
		}
		return options;
	}

	/**
	 * The new-folder flow gets this binder as well as the entity.
	 */
	private Collection<? extends Pair<FileOption, ? extends Runnable>> getCreateFolderOptions() {
		List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		CreateFolderFeature feature = CreateFolderFeature.Util.getFeature(getEntity());
		if (feature != null) {
			options.add(new Pair<FileOption, Runnable>(new FileOption(R.id.number_of_sharees,
				R.id.number_of_sharees, R.drawable.menu_delete), new Runnable() {
				@Override
				public void run() {
					new NewFolderFlow<T>(getActivity(), getEntity(), TorvozaBinder.this).start();
				}
			}));
		}
		return options;
	}

	private Collection<? extends Pair<FileOption, ? extends Runnable>> getRefreshOptions() {
		List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		Refresh feature = Refresh.Util.getFeature(getEntity());
		// Shown only when the entity has a Refresh feature. The click goes through the base
		// refresh, not directly into refreshImpl.
		if (feature != null) {
			options.add(new Pair<FileOption, Runnable>(new FileOption(R.id.progress, R.id.progress,
				R.drawable.menu_search), new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			}));
		}
		return options;
	}

	private Collection<? extends Pair<FileOption, ? extends Runnable>> getSearchOptions() {
		List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		Searchable<Entity> feature = Searchable.Util.getFeature(getEntity());
		if (feature != null) {
			options.add(new Pair<FileOption, Runnable>(
				new FileOption(R.id.list_item_action_2, R.id.list_item_action_2,
					R.drawable.menu_upload), new Runnable() {
					@Override
					public void run() {
						// Routes through the activity's search request, not straight to the
						// SearchManager.
						getActivity().onSearchRequested();
					}
				}));
		}
		return options;
	}

	/**
	 * The anonymous RenameFlow forwards completion to this binder's onRenameCompletion, so
	 * subclasses can change what happens after a rename.
	 */
	protected Collection<? extends Pair<FileOption, ? extends Runnable>> getRenameOptions() {
		List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		RenameFeature<T> feature = RenameFeature.Util.getFeature(getEntity());
		if (feature != null) {
			options.add(new Pair<FileOption, Runnable>(new FileOption(R.id.empty_root,
				R.id.empty_root, R.drawable.menu_sort), new Runnable() {
				@Override
				public void run() {
					new RenameFlow<T>(getActivity(), getEntity()) {
						@Override
						protected void onRenameCompletion(T entity) {
							TorvozaBinder.this.onRenameCompletion(entity);
						}
					}.start();
				}
			}));
		}
		return options;
	}

	/**
	 * Marks the previous screen for refresh, leaves this screen, then opens a view of the renamed
	 * entity returned by the rename.
	 */
	protected void onRenameCompletion(T entity) {
		com.torvoza.android.base.ui.Result.set(com.torvoza.android.base.ui.Result.Refresh);
		getActivity().onBackPressed();
		ContentUtilNew.view(getActivity(), entity);
	}

	private Collection<? extends Pair<FileOption, ? extends Runnable>> getDownloadOptions() {
		List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		DownloadFeature feature = DownloadFeature.Util.getFeature(getEntity());
		if (feature != null) {
			options.add(new Pair<FileOption, Runnable>(new FileOption(R.id.list_item_category,
				R.id.list_item_category, R.drawable.menu_favorite_on), new Runnable() {
				@Override
				public void run() {
					// The entity is read when clicked, not when the menu was built.
					DownloadService.download(getEntity());
				}
			}));
		}
		return options;
	}

	/**
	 * The share-link option appears whenever a SendLinkFeature exists. The disable option appears
	 * only while a public link is enabled, and both actions rebuild the menu so it follows the
	 * link state.
	 */
	private List<Pair<FileOption, ? extends Runnable>> getSharingOptions() {
		List<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		SendLinkFeature sendLinkFeature = SendLinkFeature.Util.getFeature(getEntity());
		if (sendLinkFeature != null) {
			final ShareLinkAction shareLinkAction = new ShareLinkAction(getActivity(), getEntity()) {
				@Override
				protected void onResult(String publicLink) {
					super.onResult(publicLink);
					// Only a non-null link causes a menu rebuild.
					if (publicLink != null) {
						getActivity().invalidateOptionsMenu();
					}
				}
			};
			options.add(Pair.create(new FileOption(com.bezeq.cloud.android.R.string.share_link,
				com.bezeq.cloud.android.R.string.share_link,
				R.drawable.menu_upload_now), shareLinkAction));
			if (sendLinkFeature.isPublicLinkEnabled()) {
				DisableLinkConfirmation stopSharingAction = new DisableLinkConfirmation(getActivity(), getEntity()) {
					@Override
					protected void onResult(Boolean success) {
						super.onResult(success);
						getActivity().invalidateOptionsMenu();
					}
				};
				options.add(Pair.create(new FileOption(com.bezeq.cloud.android.R.string.share_link_disable,
					com.bezeq.cloud.android.R.string.share_link_disable, R.drawable.music), stopSharingAction));
			}
		}

		CollaborateFeature collaborateFeature = CollaborateFeature.Util.getFeature(getEntity());
		if (collaborateFeature != null) {
			SaveShareAction saveShareAction = new SaveShareAction(getActivity(), getEntity()) {
				@Override
				protected void onResult(Boolean success) {
					super.onResult(success);
					getActivity().invalidateOptionsMenu();
				}
			};
			// An existing album means collaborators are edited; otherwise they are added. Both
			// options use the same action.
			if (collaborateFeature.getAlbum() != null) {
				options.add(Pair.create(new FileOption(com.bezeq.cloud.android.R.string.edit_collaborators,
					com.bezeq.cloud.android.R.string.edit_collaborators, R.drawable.menu_fragment_button),
					saveShareAction));
			} else {
				options.add(Pair.create(new FileOption(com.bezeq.cloud.android.R.string.add_collaborators,
					com.bezeq.cloud.android.R.string.add_collaborators, R.drawable.menu_create_photo_album),
					saveShareAction));
			}
		}
		return options;
	}

	/**
	 * Offered only when the entity has an UploadFeature, which chooseAndUpload relies on.
	 */
	protected List<? extends Pair<FileOption, ? extends Runnable>> getUploadOptions() {
		ArrayList<Pair<FileOption, ? extends Runnable>> options = new ArrayList<Pair<FileOption, ? extends Runnable>>();
		UploadFeature uploadFeatureNew = UploadFeature.Util.getFeature(getEntity());
		if (uploadFeatureNew != null) {
			final FileOption fileOption = new FileOption(R.id.list_item_action,
				R.id.list_item_action, R.drawable.music_next);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					chooseAndUpload(getEntity(), getActivity());
				}
			};
			options.add(new Pair<FileOption, Runnable>(fileOption, runnable));
		}
		return options;
	}

	/**
	 * Assumes the entity has an UploadFeature. When the feature asks to rebind after upload, the
	 * default flow is replaced by one that observes the upload service after each upload. The
	 * refresh runs once that upload is no longer in the manual uploads list.
	 */
	protected void chooseAndUpload(T entity, final ActivityBase0 activityBase) {
		UploadFlow uploadFlow = new UploadFlow(activityBase, entity, getUploadMimetypes());
		UploadFeature uploadFeatureNew = UploadFeature.Util.getFeature(entity);
		if (uploadFeatureNew.isRebindAfterUpload()) {
			uploadFlow = new UploadFlow(activityBase, entity, getUploadMimetypes()) {
				@Override
				protected UploadData upload(File file) {
					final UploadData data = super.upload(file);
					// A null result means nothing was queued, so no observer is registered.
					if (data == null) {
						return null;
					}
					UploadService.get().addObserver(new Observer<Void>() {
						@Override
						public void update(Void args) {
							if (!UploadService.get().getManuals().contains(data)) {
								// The observer removes itself first, so each finished upload
								// causes one refresh.
								UploadService.get().removeObserver(this);
								refresh();
							}
						}
					});
					return data;
				}
			};
		}
		uploadFlow.start();
	}

	/**
	 * A null mime type yields a null set. Subclasses narrow the choice by overriding
	 * getUploadMimetype.
	 */
	protected HashSet<MimeType> getUploadMimetypes() {
		MimeType mimetype = getUploadMimetype();
		return mimetype == null ? null : UploadFlow.toSet(mimetype);
	}

	protected MimeType getUploadMimetype() {
		return null;
	}

	/**
	 * Marks Result.Refresh so the screen it returns to knows to reload, then goes back.
	 */
	protected void onSuccessDelete(T deletedEntity) {
		com.torvoza.android.base.ui.Result.set(com.torvoza.android.base.ui.Result.Refresh);
		getActivity().onBackPressed();
	}

	/**
	 * Does nothing here. The menu contents change only when onCreateOptionsMenu runs again, as it
	 * does after invalidateOptionsMenu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	/**
	 * Returns true only when the entity is Searchable and a SearchManager is available. The
	 * current intent's query prefills the search box and is selected, the entity's intent extras
	 * go along as app search data, and global search is off.
	 */
	@Override
	public boolean onSearchRequested() {
		boolean started = false;
		Searchable<?> searchable = Searchable.Util.getFeature(getEntity());
		if (searchable != null) {
			final EntityActivity.Intent<Entity> intent
				= new EntityActivity.Intent<Entity>(getActivity(), getEntity());
			SearchManager searchManager
				= (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				String query = getActivity().getIntent().getStringExtra(SearchManager.QUERY);
				searchManager.startSearch(query, true,
					new ComponentName(getActivity(), getSearchActivityClass()),
					intent.getExtras(), false);
				started = true;
			}
		}
		return started;
	}

	/**
	 * Subclasses can return another SearchActivity subclass to receive the search.
	 */
	protected Class<? extends SearchActivity> getSearchActivityClass() {
		return SearchActivity.class;
	}
}
