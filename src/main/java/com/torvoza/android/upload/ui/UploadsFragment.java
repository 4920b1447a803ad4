/*
 * Shows the pending manual uploads as a list tab, where each row has a file-type icon or thumbnail
 * and the file name. The upload that is running gets a live progress bar, and the other rows show
 * why they are waiting. While the fragment is resumed, a one-second timer re-notifies the binder,
 * and a collection listener rebuilds the options menu. Both start in onResume and stop in onPause.
 * A modal multi-choice mode tracks the checked rows, shifts them when items are removed, and
 * offers upload-now and cancel. The options menu offers cancel-all behind a confirmation dialog.
 */
package com.torvoza.android.upload.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.base.ui.ListBinderBase;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.files.ui.ImageMatcher;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.login.ui.UpgradeActivity;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.upload.functionality.Uploader;
import com.torvoza.android.util.ImageViewAsyncLocalHelper;
import com.torvoza.android.util.ImageViewAsyncNew;

import info.fastpace.utils.CollectionEvent;
import info.fastpace.utils.CollectionListener;
import info.fastpace.utils.ListEvent;
import info.fastpace.utils.MimeType;

import java.util.ArrayList;
import java.util.TreeSet;

public class UploadsFragment extends EntityFragment<UploadsStatus> {
	/**
	 * Re-posts itself every second, so one direct run() starts an endless refresh chain that only
	 * removeCallbacks in onPause stops.
	 */
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			getBinder().notifyChanged();
			Application.getUiThreadHandler().postDelayed(this, 1000);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Checked on every view creation, so the upgrade offer appears again each time the tab's
		// view is rebuilt while storage stays full.
		if (UploadService.isStorageFull() && SessionProvider.getSession().getUser().isToOfferUnlimited()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.upload_delay_reason_storage_full);
			builder.setMessage(R.string.storage_full_dialog_message);
			builder.setPositiveButton(R.string.yes_shout, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new UpgradeActivity.Intent(getActivity());
					startActivity(intent);
				}
			});
			builder.setNegativeButton(com.torvoza.android.R.id.list_item, null);
			builder.show();
		}
		
		return view;
	}
	
	@Override
	protected boolean isInTab() {
		return true;
	}
	
	
	/**
	 * Rebuilds the options menu after every list change, because onCreateOptionsMenu shows its
	 * items only while there are manual uploads.
	 */
	private CollectionListener<UploadData> collectionListener = new CollectionListener<UploadData>() {
		@Override
		public void pre(CollectionEvent<UploadData> event) {
		}
		
		@Override
		public void post(CollectionEvent<UploadData> event) {
			getActivity().invalidateOptionsMenu();
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		getActivity().invalidateOptionsMenu();
		// Registered here and removed in onPause, so the listener is attached only while the
		// fragment is visible and is never added twice.
		getBinder().getListBinderAdapter().getDataList().addCollectionListener(collectionListener);
		// Called directly rather than posted, so the first refresh happens at once and the next
		// one follows a second later.
		runnable.run();
	}
	@Override
	public void onPause() {
		Application.getUiThreadHandler().removeCallbacks(runnable);
		getBinder().getListBinderAdapter().getDataList().removeCollectionListener(collectionListener);
		super.onPause();
	}




	@Override
	protected Binder<UploadsStatus> createBinder() {
		return new ListBinderBase<UploadsStatus, UploadData>() {
			
			
			@Override
			protected ListDataAdapter.Binder<UploadData> createBinder() {
				return new ListDataAdapter.Binder<UploadData>() {

					@Override
					public View bind(UploadData item, View view, ViewGroup viewGroup) {
						ImageView imageView = (ImageView)view.findViewById(R.id.list_item_image);
						bindMainImage(item, imageView);
						
						TextView textView = (TextView)view.findViewById(R.id.list_item_primary);
						bindPrimaryText(item, textView);
						
						bindSecondaryLayout(item, view);

						return view;
					}
					
					
					protected void bindMainImage(UploadData item, ImageView image) {
						ImageViewAsyncNew iv = (ImageViewAsyncNew) image;
						ImageViewAsyncNew.Helper<?> helper = iv.getHelper();
						// A recycled row may already be showing this file's thumbnail, so the
						// image is reset only when the helper is missing or holds a different
						// source; this avoids reloading or flicker.
						if (helper == null || !helper.getData().equals(item.getSrc())) {
							int match = ImageMatcher.getMatch(item.getSrc().getName());
							// Sets a placeholder icon chosen from the file name first; only images
							// and videos then get an async local thumbnail on top.
							image.setImageResource(match);
							
							MimeType mimeType = MimeType.getMimeTypeFromFilename(item.getSrc().getName());
							if (mimeType.isImage() || mimeType.isVideo()) {
								iv.setData(new ImageViewAsyncLocalHelper(item.getSrc()));
							}
						}
					}

					protected void bindPrimaryText(UploadData item, TextView text) {
						text.setText(item.getSrc().getName());
					}
					
					
					protected void bindSecondaryLayout(UploadData item, View view) {
						
						
						// Only the single upload that UploadService reports as running gets the
						// progress bar; every other row shows a text reason instead.
						final Uploader running = UploadService.get().getRunning();
						if (running != null && running.getData().equals(item)) {
							view.findViewById(R.id.text_secondary).setVisibility(View.GONE);
							final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
							progressBar.setVisibility(View.VISIBLE);

							// Refreshes the progress until the upload finishes or the row is reused
							Runnable r = new Runnable() {
								@Override
								public void run() {
									progressBar.setProgress(running.getProgress());
									// Stops polling once the upload is done, another uploader has
									// taken over, the bar was hidden (the else branch below hides
									// it when the row is rebound to another item), or the fragment
									// is detached. Removing before posting leaves at most one
									// pending post of this runnable.
									if (!running.isDone() && running == UploadService.get().getRunning() && progressBar.getVisibility() == View.VISIBLE && isAdded()) {
										Application.getUiThreadHandler().removeCallbacks(this);
										Application.getUiThreadHandler().postDelayed(this, 500);
									}
								}
							};
							r.run();
						

						}
						else {
							view.findViewById(R.id.progress).setVisibility(View.GONE);
							TextView rightText = (TextView)view.findViewById(R.id.text_secondary);
							rightText.setVisibility(View.VISIBLE);
							String s;
							// If the item could run, it is simply waiting its turn; otherwise
							// getReason() supplies a string resource id explaining the delay.
							UploadService.RunInfo runInfo = UploadService.getRunInfo(item);
							if (runInfo.canRun()) {
								s = Application.get().getString(R.string.upload_delay_reason_waiting);
							}
							else {
								s = Application.get().getString(runInfo.getReason());
							}
							rightText.setText(s);
						}
					}
				
					
				};
				
				
				
			}
			@Override
			protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {
				return new MultiChoiceModeListenerImpl();
			}
			// Keeps the checked row positions in a sorted set, fed by onItemCheckedStateChanged
			// and rebuilt whenever a list item is removed, so positions keep pointing at the same
			// uploads.
			private class MultiChoiceModeListenerImpl implements AbsListView.MultiChoiceModeListener {
				private CollectionListener<UploadData> collectionListener;
				@Override
				public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
					collectionListener = new CollectionListener<UploadData>() {
						@Override
						public void pre(CollectionEvent<UploadData> event) {
						}
						
						@Override
						public void post(CollectionEvent<UploadData> eventImpl) {
							// Only removals matter here, and only a ListEvent carries the removed
							// index needed to shift positions.
							if (eventImpl != null) {
								CollectionEvent.Operation operation = eventImpl.getOperation();
								switch (operation) {
								case REMOVE:
									if (eventImpl instanceof ListEvent) {
										ListEvent<UploadData> event = (ListEvent<UploadData>) eventImpl;
										int index = event.getIndex();
										// Example: rows {1,4,5} checked and row 3 removed. Row 1
										// is kept. For row 4, row 3 is checked and row 4
										// unchecked. For row 5, row 4 is checked and row 5
										// unchecked. The setItemChecked calls go back through
										// onItemCheckedStateChanged into the new set, which ends
										// as {1,3,4}. Ascending order matters, because row 4 is
										// unchecked before row 5's shift re-checks it. A checked
										// row equal to the removed index is simply dropped.
										TreeSet<Integer> checkedPostionsOld = checkedPositions;
										checkedPositions = new TreeSet<Integer>();
										// Shift the checked rows after the removed one up by one
										for (Integer position : checkedPostionsOld) {
											if (index < position) {
												((ListView) UploadsFragment.this.getBinder().getListBinderAdapter().getListView()).setItemChecked(position -1, true);
												((ListView) UploadsFragment.this.getBinder().getListBinderAdapter().getListView()).setItemChecked(position, false);
											}
											else if (position < index) {
												checkedPositions.add(position);
											}
										}
									}									
									// Ends selection mode once every checked upload has been
									// removed from the list.
									if (checkedPositions.isEmpty()) {
										mode.finish();
									}
									break;
								default:
									break;
								}
							}
						}
					};
					UploadsFragment.this.getBinder().getListBinderAdapter().getDataList().addCollectionListener(collectionListener);
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// The listener was created in onCreateActionMode, so it is removed here to
					// keep one listener per action mode.
					UploadsFragment.this.getBinder().getListBinderAdapter().getDataList().removeCollectionListener(collectionListener);
					checkedPositions.clear();
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					// Action items are handled by the click listeners attached in
					// onPrepareActionMode.
					return false;
				}
				
				private TreeSet<Integer> checkedPositions = new TreeSet<Integer>();
				@Override
				public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
					// The menu is rebuilt from scratch on each prepare, so its items always match
					// the current selection.
					menu.clear();
					
					if (!checkedPositions.isEmpty()) {

						String title;
						// One checked row shows its file name as the title; several show a count,
						// for example "3 Selected".
						if (checkedPositions.size() == 1) {
							int position = checkedPositions.first();
							UploadData item = (UploadData) UploadsFragment.this.getBinder().getListBinderAdapter().getListDataAdapter().getItem(position);
							title = item.getSrc().getName();
						}
						else {
							title = checkedPositions.size() + " Selected";

						}
						mode.setTitle(title);

						// Upload-now is offered only for exactly one checked row that is not
						// position 0, and only if UploadService says that item can run.
						if (checkedPositions.size() == 1 && checkedPositions.first() != 0) {
							int position = checkedPositions.first();
							final UploadData uploadData = (UploadData) UploadsFragment.this.getBinder().getListBinderAdapter().getListDataAdapter().getItem(position);
							if (UploadService.canRun(uploadData)) {
								MenuItem item = menu.add(R.string.upload_now);
								item.setIcon(com.torvoza.android.R.drawable.music_next_disabled);
								item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										// Reads the selection again at click time instead of using
										// uploadData captured when the menu was prepared.
										if (!checkedPositions.isEmpty()) {
											int position = checkedPositions.first();
											UploadData uploadData = (UploadData) UploadsFragment.this.getBinder().getListBinderAdapter().getListDataAdapter().getItem(position);
											UploadService.get().uploadNow(uploadData);
										}
										return true;
									}
								});
							}
						}

						MenuItem item = menu.add(com.torvoza.android.R.id.list_item);
						item.setIcon(com.torvoza.android.R.drawable.menu_eject);
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Copied first because mode.finish() calls onDestroyActionMode,
								// which clears checkedPositions.
								ArrayList<Integer> checkedPositionsCopy = new ArrayList<Integer>(checkedPositions);
								mode.finish();
								for (Integer index : checkedPositionsCopy) {
									UploadService.get().cancelAsync((UploadData) UploadsFragment.this.getBinder().getListBinderAdapter().getListDataAdapter().getItem(index));
								}
								return true;
							}
						});
					}
					
					return true;
				}

				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
					// The position is boxed to Integer, so remove takes out that value rather than
					// an index.
					if (checked) {
						checkedPositions.add(position);
					}
					else {
						checkedPositions.remove(position);
					}
				}
			}

			@Override
			public void bind(UploadsStatus entity, ActivityBase0 activity, View mainView) {
				super.bind(entity, activity, mainView);
				
				// The empty-state text is set once at bind time and then again after every list
				// change through the listener below.
				resetEmptyContentView();
				
				getListBinderAdapter().getDataList().addCollectionListener(new CollectionListener<UploadData>() {

					@Override
					public void pre(CollectionEvent<UploadData> event) {
					}

					@Override
					public void post(CollectionEvent<UploadData> event) {
						resetEmptyContentView();
						
					}
					
				});
			}
			
			protected void resetEmptyContentView() {
				View mainView = getMainView();
				TextView emptyView = (TextView) mainView.findViewById(R.id.empty_folder_text);
				// The null check covers layouts that have no empty_folder_text view.
				if (emptyView != null) {
					if (getListBinderAdapter().getDataList().isEmpty()) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText(R.string.no_pending_uploads);
					}
					else {
						emptyView.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void onCreateOptionsMenu(Menu menu) {
				menu.clear();
				// Items appear only while there are manual uploads; the list listener invalidates
				// the menu so this is re-run when that changes.
				if (!UploadService.get().getManuals().isEmpty()) {
					addMenuItem(menu, getDeleteAllOptions());
					addMenuItem(menu, getCheckOption());
				}
				
			}

			// Pairs the cancel-all option with an action that first asks for confirmation rather
			// than cancelling at once.
			private Pair<FileOption, ? extends Runnable> getDeleteAllOptions() {
				FileOption option = new FileOption(R.string.cancel_all_uploads, R.string.cancel_all_uploads, com.torvoza.android.R.drawable.menu_eject);
				Runnable action = new Runnable() {
					@Override
					public void run() {
						validateCancelAll();
					}
				};
				return Pair.create(option, action);
			}

		};
	}

	/**
	 * Shows a confirmation dialog; only the positive button starts cancelAllManualsAsync, and the
	 * negative button has no listener, so it only dismisses.
	 */
	private void validateCancelAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.cancel_all_uploads_validation);
		builder.setPositiveButton(com.torvoza.android.R.id.list_item_primary, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UploadService.get().cancelAllManualsAsync();
			}
		});
		builder.setNegativeButton(com.torvoza.android.R.id.list_item, null);
		builder.show();
	}


	@Override
	protected UploadsStatus createEntity() {
		return new UploadsStatus();
	}

	@Override
	public ListBinderBase<UploadsStatus, UploadData> getBinder() {
		// The cast holds because createBinder always returns a ListBinderBase.
		return (ListBinderBase<UploadsStatus, UploadData>) super.getBinder();
	}
	@Override
	public void onDestroyView() {
		// Detaches the data list before the view is torn down.
		getBinder().getListBinderAdapter().getDataList().detach();
		super.onDestroyView();
	}


}
