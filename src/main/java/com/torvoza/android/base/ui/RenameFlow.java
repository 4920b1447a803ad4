/*
 * Renames one entity through a dialog. start shows a text field prefilled with the proposed name,
 * and the positive button runs a RenameTask on a new thread behind a cancelable progress dialog.
 * When the task finishes, the UI thread either passes the renamed entity to onRenameCompletion or
 * reopens the dialog and shows a toast. The flow keeps the latest typed name and the current
 * entity as shared state. That way a retry shows what the user typed, and the completion hook
 * receives the entity returned by the rename.
 */
package com.torvoza.android.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.RenameFeature;
import com.fenvilix.torvoza.api.exception.FileAlreadyExistsException;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.util.DialogUtils;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

public class RenameFlow<T extends Entity> {

    private Activity activity;
    /**
     * Overwritten on the worker thread with the rename result, so after success it refers to the
     * renamed entity.
     */
    private T entity;
    /**
     * The last text the user confirmed. start prefills the field with it.
     */
    private String newName;

    /**
     * Proposes the entity's current name as the starting text.
     */
    public RenameFlow(Activity activity, T entity) {
        this(activity, entity, entity.getName());
    }

    public RenameFlow(Activity activity, T entity, String newName) {
        this.activity = activity;
        this.entity = entity;
        this.newName = newName;
    }

    public void start()
    {
        AlertDialog alertDialog = new AlertDialog(activity) {};
        // The negative button has no listener, so it only closes the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.id.terms_textview), (DialogInterface.OnClickListener) null);

        final EditText renameText = new EditText(activity);
        renameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        renameText.setText(newName);
        // Selecting all text lets the first keystroke replace the whole prefilled name.
        renameText.selectAll();
        alertDialog.setView(renameText);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.id.list_item_image_layout),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the task starts, so both the task and a later retry use
                        // the same name.
                        newName = renameText.getText().toString();
                        final RenameTask renameTask = new RenameTask();
                        ProgressDialog progDialog = DialogUtils.showProgressDialog(
                                RenameFlow.this.activity, R.id.empty_root_text);
                        // Cancelling the progress dialog cancels the task. The observer then finds
                        // a canceled task and neither reports nor retries.
                        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                renameTask.cancel();
                            }
                        });
                        renameTask.addObserver(new Observer<CancelableTask>() {
                            @Override
                            public void update(CancelableTask args) {
                                // The observer can be notified before the task ends, so it acts
                                // only once the task is done. It posts to the UI thread because
                                // the task runs on another thread.
                                if (renameTask.isDone()) {
                                    Application.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogUtils.dismissProgressDialog();
                                            if (!renameTask.isCanceled()) {
                                                if (renameTask.isSuccessful()) {
                                                    onRenameCompletion(entity);
                                                } else {
                                                    // On failure the dialog is reopened with the typed
                                                    // name. The toast then says whether the name already
                                                    // exists or the rename failed for another reason.
                                                    start();
                                                    if (renameTask.getError() instanceof FileAlreadyExistsException) {
                                                        DialogUtils.showToast(activity, com.bezeq.cloud.android.R.string.file_already_exists);
                                                    } else {
                                                        DialogUtils.showToast(activity, com.bezeq.cloud.android.R.string.rename_failed);
                                                    }
                                                }
                                            }
                                        }

                                    });
                                }
                            }
                        });
                        info.fastpace.utils.Thread.runInNewThread(renameTask);
                    }

                });
        alertDialog.show();
        // The keyboard is forced open. The positive button is fetched only after show, because
        // AlertDialog creates its buttons when shown.
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Confirm starts disabled and is re-evaluated only on text changes. It is enabled when the
        // text is non-empty and differs from the entity's current name, so editing back to the
        // original name disables it again.
        button.setEnabled(false);
        renameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(!"".equals(renameText.getText().toString())
                        && !entity.getName().equals(renameText.getText().toString()));
            }

        });
    }

	/**
	 * Hook that does nothing here. Subclasses receive the renamed entity on the UI thread after a
	 * successful, non-canceled task.
	 */
	protected void onRenameCompletion(T entity) {
	}

	/**
	 * Runs on the thread started by runInNewThread. The observer tells a
	 * FileAlreadyExistsException failure apart from other errors.
	 */
	private class RenameTask extends CancelableTask {
        @Override
        protected void runImpl() throws Exception {
		    RenameFeature<T> renameFeature = RenameFeature.Util.validateSupport(entity);
			entity = renameFeature.rename(newName);
        }
    }
}
