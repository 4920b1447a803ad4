/*
 * Lets the user choose wifi-only or wifi-plus-cellular uploads and turns on backup. Continue
 * stores the choice, enables backup, reports an event through Clyng and finishes; cancel and back
 * leave backup unchanged. Every exit path calls handleFileToSend, which half a second later opens
 * the upload-send screen if a file is waiting.
 */
package com.torvoza.android.login.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.clyng.mobile.CMClientListener;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.messaging.Clyng;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.ui.UploadSendRequestActivity;
import com.torvoza.android.util.DeviceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AutoUploadPage extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_upload);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getActionBar().setIcon(R.drawable.reset_pwd_text_color);
		getActionBar().setTitle(R.string.import_title);

        View v = findViewById(R.id.cancel);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancel(v);
            }
        });

		v = findViewById(R.id.select);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onContinue(v);
			}
		});

		RadioGroup toggle = (RadioGroup) findViewById(R.id.connection_type_selection);
		// Without 3G the choice is hidden and forced to wifi; onContinue then finds the group not
		// shown and keeps that value.
		if (!DeviceUtils.is3gSupported()) {
			// hide the 3g/wifi selection layout
			toggle.setVisibility(View.GONE);
			
			// force wifi only upload
			PrivatePreferences.get().setConnectionTypeValue("wifi");
		} else {
			// add vertical seperator between radio buttons
			toggle.setDividerDrawable(getResources().getDrawable(R.color.list_item_divider));
			
			// drawables of toggle buttons is assigned in the code, since
			// it must be done in runtime. Drawables has :selected state
			// which is active if button is checked
			RadioButton rbtn = (RadioButton) findViewById(R.id.wifi_cell);
			// Both buttons share one background whose selected state marks the checked button.
			rbtn.setBackgroundResource(R.drawable.backup);

			rbtn = (RadioButton) findViewById(R.id.wifi_only);
			rbtn.setBackgroundResource(R.drawable.backup);
		}
	}

	private void onContinue(final View v) {
		PrivatePreferences pref = PrivatePreferences.get();
		RadioGroup toggle = (RadioGroup) findViewById(R.id.connection_type_selection);
		
		// if 3g is supported, set connectin type accordingly 
		if (toggle != null && toggle.isShown()) {
		    // With no button checked the id is -1, matching no case, so the stored type stays as
		    // it was.
		    final int id = toggle.getCheckedRadioButtonId();
		    switch (id) {
		        case R.id.wifi_cell:
		        	pref.setConnectionTypeValue("3G");
		            break;
		        case R.id.wifi_only:
		        	pref.setConnectionTypeValue("wifi");
		            break;
		    }
		}
		
		// enable auto upload for all folders
		PrivatePreferences.get().setBackupEnabled(true);
	    // Posted before finish is called, so the pending-file check runs after this screen starts
	    // closing.
	    handleFileToSend();
		
	    // An empty tag map is sent and both listener outcomes are ignored.
	    Map<String, Object> tags = new HashMap<String, Object>();
	    Clyng.sendEvent(Clyng.Event.EnableAutoUpload, tags, new CMClientListener() {
			public void onError(Exception arg0) { }
			public void onSuccess() { }
		});
		
		finish();
	}

    /**
     * Cancel goes through onBackPressed so both share the pending-file handling.
     */
    private void onCancel(final View v) { onBackPressed(); }

    @Override
	public void onBackPressed() {
    	handleFileToSend();
    	super.onBackPressed();
	}

	/**
	 * The file is looked up when the 500 ms delay ends, not when this is called, so a file set in
	 * between is still picked up.
	 */
	private void handleFileToSend() {
    	Application.getUiThreadHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
		        final File fileToSend = UploadSendRequestActivity.getFileToSend();
		        if (fileToSend != null) {
		            startActivity(new UploadSendRequestActivity.Intent(AutoUploadPage.this));
		        }
			}
		}, 500);
	}

	/**
	 * Replaces the framework intent with an AutoUploadPage.Intent copy once, so the cast holds on
	 * every later call.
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
	        super(packageContext, AutoUploadPage.class);
	    }
	    
	    private Intent(final android.content.Intent o) {
	        super(o);
	    }
	}
}
