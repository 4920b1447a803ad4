/*
 * Builds and shows a dialog for picking sharee emails and writing a message, seeded from the
 * initial ShareData. The add button opens an EmailPicker, whose result is appended to the
 * adapter's list. The positive button packs the list and the message text into a new ShareData and
 * hands it to the abstract onResult.
 */
package com.torvoza.android.sharing.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvilix.torvoza.api.sharing.Album;
import com.fenvilix.torvoza.api.sharing.Sharee;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.email.ui.EmailListViewAdapter;
import com.torvoza.android.email.ui.EmailPicker;
import com.torvoza.android.util.AsyncAction;

import java.util.List;

public abstract class ShareDialog extends AsyncAction<ShareData> {
	private EmailListViewAdapter emailListViewAdapter;

	private ActivityBase0 activity;

	private ShareData initialData;

	public ShareDialog(ActivityBase0 activity, ShareData initialData) {
		this.activity = activity;
		this.initialData = initialData;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		final View view = inflater.inflate(R.layout.tour_auto_backup, null);
		// The adapter is created on each run, so getEmailListViewAdapter returns null until run
		// has been called.
		this.emailListViewAdapter = new EmailListViewAdapter(activity);

		List<Sharee> sharees = initialData.getSharees();
		emailListViewAdapter.getItems().addAll(sharees);

		ListView listView = (ListView) view.findViewById(com.bezeq.cloud.android.R.id.email_list_view);
		listView.setAdapter(emailListViewAdapter);

		ImageView addEmail = (ImageView) view.findViewById(com.bezeq.cloud.android.R.id.add_email);
		addEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new EmailPicker(activity) {

					@Override
					protected void onResult(String filtered) {
						// Picked addresses always get the VIEW_DOWNLOAD permission.
						emailListViewAdapter.getItems().add(new Sharee(filtered, Album.Permission.VIEW_DOWNLOAD));
					}
				}.run();

			}
		});

		builder.setView(view);
		builder.setTitle(initialData.getTitle());

		builder.setPositiveButton(com.bezeq.cloud.android.R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				TextView messageEditText = (TextView) view.findViewById(com.bezeq.cloud.android.R.id.message);
				// The adapter's own item list is passed on, with an empty title.
				ShareDialog.this.onResult(new ShareData(emailListViewAdapter.getItems(), messageEditText.getText().toString(), ""));
			}
		});
		// The negative button has no listener, so it only closes the dialog.
		builder.setNegativeButton(R.id.list_item, null);
		builder.setInverseBackgroundForced(true);
		builder.create().show();

	}

	public EmailListViewAdapter getEmailListViewAdapter() {
		return emailListViewAdapter;
	}

	public ActivityBase0 getActivity() {
		return activity;
	}

	@Override
	protected abstract void onResult(ShareData shareData);

}
