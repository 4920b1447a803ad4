/*
 * Deletes or removes a list of entities one by one as a cancelable task, with a progress dialog
 * that names the current entity. Closing the dialog cancels the task, which then stops before the
 * next entity. An observer waits for the task to finish, then dismisses the dialog and shows a
 * toast if an error was recorded. Each entity's DeleteFeature is looked up and called in list
 * order, and the session is saved once the loop ends normally.
 */
package com.torvoza.android.files.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.DeleteFeature;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.Application;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

import java.util.List;

public class DeleteAction extends CancelableTask{
    private final List<? extends Entity> entities;
    private final Context context;
    private ProgressDialog pd;
    /**
     * Set just before each delete call, so after a failure it holds the entity whose delete threw.
     */
    private Entity lastDeletedEntity;
    /**
     * Changes only the message wording and the album flag; the same delete() call runs either way.
     */
    private boolean deleteInsteadOfRemove;

    public DeleteAction(List<? extends Entity> entities, Context context) {
        // Defaults to the delete wording.
        this(entities, context, true);
    }
    
    public DeleteAction(List<? extends Entity> entities, Context context,
    		boolean deleteInsteadOfRemove) {
    	
        this.entities = entities;
        this.context = context;
        this.pd = new ProgressDialog(context);
        // Touching outside does not dismiss, because any dismissal cancels the task.
        this.pd.setCanceledOnTouchOutside(false);
        this.deleteInsteadOfRemove = deleteInsteadOfRemove;

    }

    
    public List<? extends Entity> getEntities() {
        return entities;
    }

    public Context getContext() {
        return context;
    }

    public Entity getLastDeletedEntity() {
        return lastDeletedEntity;
    }

    @Override
    public void runImpl() throws Exception {
    	
        Application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancel();
                    }
                });
                pd.show();
            }
        });

        // Runs on every notifyObservers call but acts only once the task reports done.
        addObserver(new Observer<CancelableTask>() {
            @Override
            public void update(CancelableTask args) {
                if (isDone()) {
                    Application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            if (getError() != null) {
                                DialogUtils.showToast(context, R.string.delete_failure);
                            }
                        }
                    });
                }
            }
        });
        for (final Entity entity : entities) {
        	
            // Cancellation is checked only between entities; a delete already running always
            // finishes.
            if (isCanceled()) {
                break;
            }

            final DeleteFeature deleteFeature = DeleteFeature.Util.validateSupport(entity);

            // The message update is posted without waiting, so it may appear after that entity's
            // delete has already begun.
            Application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	
                    if (deleteInsteadOfRemove) {
                    	pd.setMessage(Application.get().getString(R.string.deleting, entity.getName()));
                        Log.d("Deleting:" + entity.getName());
                        
                        if (entity instanceof AbstractFile) {
							AbstractFile tempfile = (AbstractFile) entity;
							// type code 21: photos album
							if (tempfile.getType().getValue() == 21) {
								System.out.println("delete photos album p- code 21");
								PrivatePreferences.get().setDELETE_ALBUM(true);
							}
						}
                    }
                    else {
                    	pd.setMessage(Application.get().getString(R.string.removing, entity.getName()));
                    	Log.d("Removing:" + entity.getName());
                    }
                }
            });
            
            // Recorded before delete() so the failing entity is known if it throws.
            lastDeletedEntity = entity;
            deleteFeature.delete();
            // Observers are notified after each entity, and that is when the done check above
            // runs.
            notifyObservers(this);
        }
        
        // Reached only if no delete throws, including when the loop stopped early after a cancel.
        Application.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DbHelper.saveSession(SessionProvider.getSession());
            }
        });
    }
}
