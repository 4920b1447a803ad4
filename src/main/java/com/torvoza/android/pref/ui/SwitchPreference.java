/*
 * Preference row that pairs the backup switch with a clickable summary. getView binds the row's
 * Switch to the stored backup flag and writes every change back through Preferences.setBackup,
 * while tapping the summary text opens the PreferencesBackup screen. The row's own onClick only
 * logs, so clicking the row doesn't toggle the preference.
 */
package com.torvoza.android.pref.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bezeq.cloud.android.R;

public class SwitchPreference extends android.preference.SwitchPreference {
	
	/**
	 * Kept from whichever constructor ran and used to read switch texts and start the backup
	 * screen.
	 */
	Context context;

	@SuppressLint("NewApi")
	
	public SwitchPreference(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.context = context;
	}
	
	public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * super.onClick is not called, so the base class never toggles its checked state on a row tap;
	 * only the Switch view changes the setting.
	 */
	@Override
	protected void onClick() {
		Log.i("switchpref", "onclick()");
	}
	
	
	public SwitchPreference(Context context) {
		super(context);
		this.context = context;
	}
	
	

    @Override
    public View getView(View convertView, ViewGroup parent) {

    	
    	
        // The inflated layout must contain summarySwitch and backupswitch, otherwise findViewById
        // returns null and the calls below throw.
        View v = super.getView(convertView, parent);        
        
        TextView summeryText = (TextView)v.findViewById(R.id.summarySwitch);
        Log.i("pogo", "switchpref - beckup state"); 
        
        // A tap on the summary opens the PreferencesBackup screen rather than changing the switch.
        summeryText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PreferencesBackup.Intent intent = new PreferencesBackup.Intent(getContext());  
		        context.startActivity(intent);
			}
		});      
 
        final Switch backupswitch = (Switch) v.findViewById(R.id.backupswitch);
        backupswitch.setTextOff(context.getText(R.string.off));
        backupswitch.setTextOn( context.getText(R.string.on));
        //get stored value
        backupswitch.setChecked(PrivatePreferences.get().isBackupEnabled());
        backupswitch.setSelected(PrivatePreferences.get().isBackupEnabled());
		// listener to save in preferences the correct value of the switch button
        backupswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean state) {
				Preferences.setBackup(state);
				
			}
		});
        
        return v;
    }
    
    public void startintentformpref() {
	}
    
    
    @Override
    protected void notifyChanged() {
    	super.notifyChanged();
    }
    
   

}
