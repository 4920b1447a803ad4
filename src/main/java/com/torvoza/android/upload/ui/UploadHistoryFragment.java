/*
 * Shows the upload history as a list tab with periodic thumbnail refresh, item opening and
 * multi-select actions. While the fragment is resumed, a background task reloads the thumbnails of
 * a snapshot of the list, refreshes the adapter on the UI thread and, after a successful run,
 * schedules itself again 10000 ms later. onPause cancels the current task and clears the field,
 * which ends that chain. The binder keeps an empty-history text in step with the list and opens
 * clicked items, first reloading transcode data for videos that have no stream or HLS URL. The
 * action mode adds remove-from-history, open-containing-folder and delete-from-phone options to
 * the inherited ones.
 */
package com.torvoza.android.upload.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.content.functionality.ContentUtilNew;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.util.DialogUtils;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.CollectionEvent;
import info.fastpace.utils.CollectionListener;
import info.fastpace.utils.Observer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UploadHistoryFragment extends EntityFragment<UploadHistoryEntity> {

    /**
     * Holds the task of the current reload chain. It is written on the UI thread and read from
     * posted runnables, so it is volatile. Its identity acts as a token: once it is nulled or
     * replaced, a pending delayed runnable from an older task schedules nothing.
     */
    private volatile CancelableTask cancelableTask;

    @Override
    public void onPause() {
        // Cancel before the superclass pause. Nulling the field also stops a task that has already
        // finished from rescheduling, because its delayed runnable compares against this field.
        if (cancelableTask != null) {
            cancelableTask.cancel();
            cancelableTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new chain, since the previous one was ended in onPause.
        reloadFilesAsync();
    }

    @Override
    protected boolean isInTab() {
        return true;
    }

    private void reloadFilesAsync() {
        // The list is copied on the UI thread so the worker loops over a fixed snapshot while the
        // live list may change. Files added later are included in the next cycle.
        final ArrayList<AbstractFile> list = new ArrayList<AbstractFile>(getBinder().getListBinderAdapter().getDataList());
        cancelableTask = new CancelableTask() {
            @Override
            protected void runImpl() throws Exception {
                for (AbstractFile abstractFile : list) {
                    // Runs on the worker thread. If one reload throws, runImpl stops at that file
                    // and the remaining files are not reloaded in this cycle.
                    abstractFile.reloadThumbnail();
                }
                Application.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached, or its binder cleared, while the
                        // worker was running.
                        if (!isDetached() && getBinder() != null) {
                            getBinder().getListBinderAdapter().getListDataAdapter().notifyDataSetChanged();
                        }
                    }
                });
            }
        };
        cancelableTask.addObserver(new Observer<CancelableTask>() {
            @Override
            public void update(final CancelableTask cancelableTask) {
                // Only a successful run reschedules, so thumbnails refresh about every 10 seconds
                // while the chain is alive.
                if (cancelableTask.isSuccessful()) {
                    Application.getUiThreadHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Keep reloading only while the fragment has not been paused
                            if (UploadHistoryFragment.this.cancelableTask == cancelableTask) {
                                reloadFilesAsync();
                            }
                        }
                    }, 10000);
                }
            }
        });

        // Runs off the UI thread. Completion is reported through the observer added above.
        info.fastpace.utils.Thread.runInNewThread(cancelableTask);
    }

    @Override
    public ListBinderEntity<UploadHistoryEntity, AbstractFile> getBinder() {
        // The cast holds because createBinder below returns a ListBinderEntity with these type
        // arguments.
        return (ListBinderEntity<UploadHistoryEntity, AbstractFile>) super.getBinder();
    }

    @Override
    protected Binder<UploadHistoryEntity> createBinder() {
        return new ListBinderEntity<UploadHistoryEntity, AbstractFile>() {

            @Override
            public void bind(UploadHistoryEntity entity, ActivityBase0 activity, View mainView) {
                super.bind(entity, activity, mainView);
                // Sets the empty view once for the initial data. The listener then updates it
                // after every collection change, in post, once the change has been applied. pre is
                // left empty on purpose.
                resetEmptyContentView();
                getListBinderAdapter().getDataList().addCollectionListener(new CollectionListener<AbstractFile>() {
                    @Override
                    public void pre(CollectionEvent<AbstractFile> event) {
                    }

                    @Override
                    public void post(CollectionEvent<AbstractFile> event) {
                        resetEmptyContentView();
                    }
                });
            }

            @Override
            protected void customTitle() {
                // Empty
            }


            @Override
            protected AdapterView.OnItemClickListener createItemClickListener() {
                return new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final AbstractFile file = (AbstractFile) getListBinderAdapter().getDataList().get(position);
                        AbstractFile.Category category = file.getCategory();
                        // A video with neither a stream URL nor an HLS URL has its transcode data
                        // reloaded in the background first. Every other file is opened at once,
                        // together with the whole list, so the viewer can move between items.
                        if (AbstractFile.Category.Video.equals(category) && file.getStreamUrl() == null && file.getHlsUrl() == null) {
                            final CancelableTask cancelableTask = new CancelableTask() {
                                @Override
                                protected void runImpl() throws Exception {
                                    file.reloadTranscode();
                                }
                            };
                            final ProgressDialog pd = new ProgressDialog(getActivity());
                            pd.setMessage("Checking for a mobile optimized video version...");
                            pd.show();
                            // Cancelling the progress dialog cancels the reload task.
                            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    cancelableTask.cancel();
                                }
                            });
                            cancelableTask.addObserver(new Observer<CancelableTask>() {
                                @Override
                                public void update(CancelableTask args) {
                                    // The observer can be called from the worker thread. The
                                    // dialog is dismissed once the task is done, whatever the
                                    // outcome. The viewer is opened only on success, and that call
                                    // is posted to the UI thread.
                                    if (cancelableTask.isDone()) {
                                        pd.dismiss();
                                    }
                                    if (cancelableTask.isSuccessful()) {
                                        Application.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ContentUtilNew.view(getActivity(), file);
                                            }
                                        });
                                    }
                                }
                            });
                            info.fastpace.utils.Thread.runInNewThread(cancelableTask);
                        } else {
                            ContentUtilNew.view(getActivity(), getListBinderAdapter().getDataListOrig(), position);
                        }
                    }
                };
            }

            protected void resetEmptyContentView(){
                // Returns null when the layout has no such view, and then nothing changes.
                TextView emptyFolderText = (TextView) getMainView().findViewById(R.id.empty_folder_text);
                if (emptyFolderText != null) {
                    if (getListBinderAdapter().getDataList().isEmpty()) {
                        emptyFolderText.setVisibility(View.VISIBLE);
                        emptyFolderText.setText(R.string.no_uploads_history);
                    } else {
                        emptyFolderText.setVisibility(View.GONE);
                    }
                }
                    
            }
            
            @Override
            protected AbsListView.MultiChoiceModeListener createMultiChoiceModeListener() {

                return new MultiChoiceModeListenerImpl<AbstractFile>(getEntity(), getActivity(),
                        getListBinderAdapter().getListDataAdapter()) {

                    // Initialised when the listener is constructed, from the superclass map.
                    // onCreateActionMode then registers the remove-from-history menu id with an
                    // empty set, after the superclass has built the mode.
                    Map<Integer, Set<Integer>> supportedActions = getSupportedActions();

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        super.onCreateActionMode(mode, menu);
                        supportedActions.put(Integer.valueOf(R.string.menu_remove_from_history), new HashSet<Integer>());
                        return true;
                    }

                    @Override
                    protected List<Pair<FileOption, ? extends Runnable>> getOptions(AbstractFile entity) {
                        // Extends the superclass list in this order: remove from history, open
                        // containing folder, delete from phone. Only the folder option can be
                        // null, when entity is null. The other two builders always return a pair.
                        List<Pair<FileOption, ? extends Runnable>> optionsList = super.getOptions(entity);
                        Pair<FileOption, ? extends Runnable> option = createRemoveFromHistoryAction(entity);
                        if (option != null) {
                            optionsList.add(option); 
                        }
                        option = createOpenContainingFolderAction(entity);
                        if (option != null) {
                            optionsList.add(option);
                        }
                        option = createDeleteFromPhoneOption(entity);
                        if (option != null) {
                            optionsList.add(option);
                        }
                        
                        return optionsList;
                    }

                    private Pair<FileOption, ? extends Runnable> createDeleteFromPhoneOption(AbstractFile entity) {
                        FileOption fileOption = new FileOption(R.string.menu_delete_from_phone, R.string.menu_delete_from_phone, com.torvoza.android.R.drawable.menu_favorite_off);
                        Runnable action = new Runnable() {

                            @Override
                            public void run() {
                            	// The action works on every entity checked when it runs, not only
                            	// on the entity the option was built for. At least one entity must
                            	// be checked, because get(0) supplies the title.
                            	final List<AbstractFile> checkedEntities = getCheckedEntities();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                String title = checkedEntities.get(0).getName();
                                int message = R.string.delete_from_phone_confirmation_message;
                                if (checkedEntities.size() > 1) {
                                    // With 3 items checked, the title becomes
                                    // multiple_files_selected formatted with 3, and the multi-item
                                    // message is used instead of the single-item message.
                                    title = Application.get().getString(R.string.multiple_files_selected, checkedEntities.size());
                                    message = R.string.delete_from_phone_confirmation_message_multi;
                                }
                                builder.setTitle(title);
                                builder.setMessage(Application.get().getText(message));
                                builder.setIcon(com.torvoza.android.R.drawable.empty_favorites);
                                builder.setNegativeButton(Application.get().getText(com.torvoza.android.R.id.list_item), null);
                                builder.setPositiveButton(Application.get().getText(R.string.menu_delete_from_phone), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    	// The start toast is shown at once. The end toast is shown
                                    	// when the service calls back, posted to the UI thread
                                    	// because the callback can arrive on another thread.
                                    	DialogUtils.showToast(getActivity(), R.string.delete_from_phone_start_toast);
                                    	
                                        UploadService.get().deleteFromPhoneAsync(checkedEntities, new Observer<Void>() {
											@Override
											public void update(Void args) {
												Application.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														DialogUtils.showToast(getActivity(), R.string.delete_from_phone_end_toast);												
													}
												});
											}
										});
                                    }
                                });
                                builder.show();
                            }
                        };
                        return new Pair<FileOption, Runnable>(fileOption, action);
                    }

                    private Pair<FileOption, ? extends Runnable> createRemoveFromHistoryAction(AbstractFile entity) {
                        FileOption fileOption = new FileOption(R.string.menu_remove_from_history, R.string.menu_remove_from_history, com.torvoza.android.R.drawable.menu_send);
                        Runnable action = new Runnable() {
                            @Override
                            public void run() {
                                final List<AbstractFile> checkedEntities = getCheckedEntities();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                String title = checkedEntities.get(0).getName();
                                int message = R.string.remove_confirmation_message;
                                if (checkedEntities.size() > 1) {
                                    title = Application.get().getString(R.string.multiple_files_selected, checkedEntities.size());
                                    message = R.string.remove_confirmation_message_multi;
                                }
                                builder.setTitle(title);
                                builder.setMessage(Application.get().getText(message));
                                builder.setIcon(com.torvoza.android.R.drawable.empty_favorites);
                                builder.setNegativeButton(Application.get().getText(com.torvoza.android.R.id.list_item), null);
                                builder.setPositiveButton(Application.get().getText(R.string.remove), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes each confirmed entity one by one, on the UI
                                        // thread inside the click handler.
                                        for (AbstractFile checkedEntity : checkedEntities) {
                                            UploadService.get().removeFromManulasHistory(checkedEntity);
                                        }
                                    }
                                });
                                builder.show();
                            }
                        };

                        return new Pair<FileOption, Runnable>(fileOption, action);
                    }

                    private Pair<FileOption, ? extends Runnable> createOpenContainingFolderAction(AbstractFile entity) {
                        if (entity == null) {
                            return null;
                        }

                        final AbstractFile file = entity;

                        FileOption fileOption = new FileOption(R.string.menu_open_containing_folder, R.string.menu_open_containing_folder, com.torvoza.android.R.drawable.menu_remove_me_from_share);

                        Runnable action = new Runnable() {
                            @Override
                            public void run() {
                                // A parent id of "0" opens the service entity itself, with no
                                // lookup. Any other id is looked up by id on a new thread before
                                // the folder is opened.
                                final String parentId = file.getParentId();
                                if (parentId.equals("0")) {
                                    FileService fileService = FileService.getService(file.getServiceId());
                                    EntityActivity.Intent<Entity> intent = new EntityActivity.Intent<Entity>(Application.get(), fileService);
                                    UploadHistoryFragment.this.startActivity(intent);
                                } else {
                                    info.fastpace.utils.Thread.runInNewThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                FileService fileService = FileService.getService(file.getServiceId());
                                                OwnerFile folder = fileService.getFileByFileId(parentId);
                                                EntityActivity.Intent<Entity> intent = new EntityActivity.Intent<Entity>(Application.get(),
                                                        folder);
                                                UploadHistoryFragment.this.startActivity(intent);
                                            } catch (Exception e) {
                                                Application.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DialogUtils.showToast(getActivity(), R.string.cannot_find_containing_folder);
                                                    }
                                                });
                                            }
                                        }
                                    });

                                }
                            }
                        };

                        return new Pair<FileOption, Runnable>(fileOption, action);
                    }

                };
            }
        };
    }

    @Override
    protected UploadHistoryEntity createEntity() {
        // Each fragment creates its own new history entity.
        return new UploadHistoryEntity();
    }
}
