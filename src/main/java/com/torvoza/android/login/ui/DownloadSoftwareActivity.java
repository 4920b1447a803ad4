/*
 * Screen that lets the user either email themselves a download link or open the download address
 * in a browser. Splash2 routes here when a session exists but there are no devices and no user
 * folders. Pressing back logs the user out instead of just closing the screen.
 */
package com.torvoza.android.login.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.Application;

public class DownloadSoftwareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes from an overridable hook. The email button and download-URL views
		// looked up below must exist in whatever layout it returns.
		setContentView(getContentViewLayoutId());

		Button emailLinkBtn = (Button) findViewById(R.id.email_link_btn);
		emailLinkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Intent here resolves to the nested subclass, which inherits the ACTION and EXTRA
				// constants from the platform class. The message/rfc822 type limits the chooser to
				// email apps, and since no recipient is set, the user fills it in.
				final android.content.Intent emailIntent = new android.content.Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.send_url_email_subject));
				emailIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.send_url_email_body));

				startActivity(emailIntent);
			}

		});

		TextView downloadUrlText = (TextView) findViewById(R.id.download_url);
		downloadUrlText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The download address is read from a string resource each click, and ACTION_VIEW
				// lets the system pick a browser.
				startActivity(new android.content.Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.software_download_url))));
			}

		});

	}

	@Override
	public void onBackPressed() {
		// Replaces the default finish with Application.logout, so backing out clears the sign-in
		// rather than returning to the previous screen.
		Application.logout(this);
	}

	protected int getContentViewLayoutId() {
		return com.torvoza.android.R.layout.full_gallery_item;
	}

	/**
	 * Explicit intent that targets this activity and carries no extras.
	 */
	public static class Intent extends android.content.Intent {
		public Intent(Context packageContext) {
			super(packageContext, DownloadSoftwareActivity.class);
		}
	}

}
