/*
 * Runs the new-folder dialog for an entity. The user types a name, and a background task asks the
 * entity's CreateFolderFeature whether that name is taken. Only if it is not taken does a second
 * background task create the folder and refresh the binder. Each step shows a progress dialog and
 * ends by dismissing it and showing a toast. Construct with the hosting activity, the target
 * entity and the binder to refresh, then call start.
 */
package com.torvoza.android.base.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.fenvilix.torvoza.api.entity.CreateFolderFeature;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.R;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

public class NewFolderFlow<T extends Entity> {
	
	private ActivityBase0 activity;
	private T entity;
	private Binder<?> binder;
	

	public NewFolderFlow(ActivityBase0 activity, T entity, Binder<?> binder) {
		this.activity = activity;
		this.entity = entity;
		this.binder = binder;
	}

	/**
	 * getButton needs a shown dialog, so the OK button is disabled and the watcher attached only
	 * after show(). The button is enabled whenever the text is non-empty, so a name made only of
	 * spaces still passes.
	 */
	public void start() {
		AlertDialog dialog = new AlertDialog(this.activity) {};
		dialog.setButton(
			AlertDialog.BUTTON_NEGATIVE,
			this.activity.getText(R.id.terms_textview), (DialogInterface.OnClickListener) null);
		
		final EditText folderNameText = new EditText(this.activity);
		folderNameText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		folderNameText.setHint(R.id.intro_sign_in_btn);
		
		dialog.setView(folderNameText);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				activity.getString(com.bezeq.cloud.android.R.string.create),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						validateAndCreateFolder(folderNameText.getText().toString());
					}
				});
		
		dialog.show();
		// Keeps the soft keyboard open while the dialog is up.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// initially disable the OK button
		okButton.setEnabled(false);

		// intercept user input
		folderNameText.addTextChangedListener(new TextWatcher() {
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
				okButton.setEnabled(!"".equals(folderNameText.getText()
						.toString()));
			}
		});

	}
	
	/**
	 * is_Folder_Exists runs off the UI thread. A non-null result counts as an existing folder and
	 * ends the flow with a toast; otherwise createFolder follows.
	 */
	private void validateAndCreateFolder(final String folderName) {
		
		DialogUtils.showProgressDialog(activity, com.bezeq.cloud.android.R.string.folder_already_exists_pd);
		
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				CreateFolderFeature createFolderFeature = CreateFolderFeature.Util.validateSupport(entity);
				return createFolderFeature.is_Folder_Exists(folderName) != null;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				DialogUtils.dismissProgressDialog();
				if (result) {
					DialogUtils.showToast(activity, com.bezeq.cloud.android.R.string.file_already_exists);
				} else {
					createFolder(folderName);
				}
			}
		}.execute();
	}
	
	/**
	 * validateSupport runs on the UI thread before the task starts. An exception from createFolder
	 * is logged and becomes a null folder, so an exception and a null return both show the failure
	 * toast; on success the binder is refreshed.
	 */
	private void createFolder(final String folderName) {
		
		DialogUtils.showProgressDialog(activity, com.bezeq.cloud.android.R.string.folder_creation_progress);
		
		final CreateFolderFeature createFolderFeature = CreateFolderFeature.Util.validateSupport(entity);

		new AsyncTask<Object, Object, AbstractFile>() {
					@Override
			protected AbstractFile doInBackground(Object... params) {
				AbstractFile folder = null;
				try {
					folder = createFolderFeature.createFolder(folderName, DeviceUtils.getPhoneId());
				} catch (Exception e) {
					Log.e("",e);
				}
				
				return folder;
			}
			@Override
			protected void onPostExecute(AbstractFile folder) {
				
				DialogUtils.dismissProgressDialog();
				
				if (folder == null) {
					DialogUtils.showToast(activity, R.id.email);
				} else {
					DialogUtils.showToast(activity, R.id.direction_text);
					binder.refresh();
				}
				
			}
		}.execute();
	}

	
}
