/*
 * Asks the user to turn on backup; either button records the prompt as answered, opens the menu
 * screen and finishes, and only the confirm button also enables backup.
 */
package com.torvoza.android.login.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.pref.ui.PrivatePreferences;

public class BackupEnableMessageActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_enable_message);
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		getActionBar().setIcon(R.drawable.reset_pwd_text_color);

		View finishTourBtn = findViewById(R.id.finish_tour_btn);
		View finishTourCancelBtn = findViewById(R.id.finish_tour_btn_cancel);
		
		finishTourBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Marked confirmed before the menu starts, so the prompt counts as answered
				// whichever button is pressed.
				PrivatePreferences.get().markIsBackupEnabledMessageConfirmed();
				PrivatePreferences.get().setBackupEnabled(true);
				
				android.content.Intent menuIntent = new MenuActivity.Intent(BackupEnableMessageActivity.this);
				startActivity(menuIntent);
				
				finish();
			}
		});
		
		finishTourCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining still marks the prompt confirmed but leaves the backup setting as it
				// was.
				PrivatePreferences.get().markIsBackupEnabledMessageConfirmed();
				
				android.content.Intent menuIntent = new MenuActivity.Intent(BackupEnableMessageActivity.this);
				startActivity(menuIntent);
				
				finish();
			}
		});
	}

	/**
	 * Wraps the framework intent in this class's Intent copy on first access so the cast holds on
	 * later calls.
	 */
	@Override
	public Intent getIntent() {
		if(!(super.getIntent() instanceof Intent)) {
			setIntent(new Intent(super.getIntent()));
		}
		return (Intent)super.getIntent();
	}
	
	public static class Intent extends android.content.Intent {
	    public Intent(final Context packageContext) {
	        super(packageContext, BackupEnableMessageActivity.class);
	    }
	    
	    private Intent(final android.content.Intent o) {
	        super(o);
	    }
	}
}
