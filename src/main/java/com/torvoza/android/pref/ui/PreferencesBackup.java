/*
 * Shows a backup settings screen built from an XML preference resource. On devices without 3G it
 * drops the connection-type list, and it keeps that list's summary set to the chosen entry's
 * label. Picking the import folder takes two steps: a chooser dialog yields an entity, then a
 * FolderChooser activity is started for a result, which onActivityResult saves before waking the
 * upload service. An action-bar switch toggles backup on and off. The nested Intent subclass
 * targets this activity, and getIntent wraps the launching intent in that type.
 */
package com.torvoza.android.pref.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Switch;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.PreferenceActivity;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.db.DbHelper.ImportFolderId;
import com.torvoza.android.files.ui.ChooserDialogCreator;
import com.torvoza.android.files.ui.FolderChooser;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.ServiceUtil;

public class PreferencesBackup extends PreferenceActivity {

    @Override
    protected void onCreateSpecific(final Bundle savedInstanceState) {
        
        final PrivatePreferences privatePref = PrivatePreferences.get();
        bindActionbarLogo();
        // The action bar is set up first, and the preferences must be inflated here before any
        // findPreference call can find them.
        addPreferencesFromResource(R.xml.preferences_easter_eggs);
        ListPreference connectionTypeListPreference = (ListPreference) findPreference("connection_type");
        // show connection preference only if the device has 3G support...
        if (!DeviceUtils.is3gSupported() && connectionTypeListPreference != null) {
            // Clearing the local reference after removal makes the setup block below skip the list
            // entirely.
            getPreferenceScreen().removePreference(connectionTypeListPreference);
            connectionTypeListPreference = null;
        }
        if (connectionTypeListPreference != null) {
            // The initial summary comes from the stored PrivatePreferences value, not from the
            // list's own persisted value.
            updateListValueSummary(connectionTypeListPreference, privatePref.getConnectionTypeValue());
            connectionTypeListPreference.setNegativeButtonText(R.id.list_item);
            connectionTypeListPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    final ListPreference connPrefListPref = (ListPreference) preference;
                    final String oldValue = connPrefListPref.getValue();
                    // only if value has changed
                    if (!oldValue.equals(newValue)) {
                        // The new value is stored in PrivatePreferences and the upload service is
                        // woken so it can act on it. Returning true below lets the ListPreference
                        // also keep the new value.
                        PrivatePreferences.get().setConnectionTypeValue((String) newValue);
                        updateListValueSummary(connPrefListPref, newValue);
                        UploadService.get().wakeupAsync();
                    }
                    return true;
                }
            });
        }

        final Preference destFolderPreference = findPreference("import_folder");
        if (destFolderPreference != null) {
            // With no default upload folder id, the summary falls back to the not-available text.
            final ImportFolderId importFolderId = ServiceUtil.getDefaultUploadFolderId();
            destFolderPreference.setSummary(importFolderId != null ? importFolderId.getName()
                    : getText(com.bezeq.cloud.android.R.string.not_available));
            destFolderPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // The dialog's result drives the next step: a non-null entity opens
                    // FolderChooser with request code 10, and a null entity starts nothing.
                    new ChooserDialogCreator(PreferencesBackup.this) {
                        @Override
                        protected void onResult(final Entity entity) {
                            if (entity != null) {
                                final android.content.Intent intent = new FolderChooser.Intent(PreferencesBackup.this,
                                        entity);
                                PreferencesBackup.this.startActivityForResult(intent, 10);
                            }
                        }
                    }.run();
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });
        }        
    }


    /**
     * Maps a stored value to its display label by position. For instance, if the entry values are
     * [a, b] and newValue is b, the index is 1 and the summary becomes getEntries()[1].
     */
    private void updateListValueSummary(final ListPreference listPreference, final Object newValue) {
        // update the summary text
        final String key = (String) newValue;
        final int index = listPreference.findIndexOfValue(key);
        final String label = listPreference.getEntries()[index].toString();
        listPreference.setSummary(label);
    }

    private void bindActionbarLogo() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(com.bezeq.cloud.android.R.string.import_title);
            actionBar.setIcon(R.drawable.repeat_one);
            // Finds the platform's "up" view id by name at runtime. getIdentifier returns 0 when
            // there is no such id, so the guard below then skips the image swap.
            final int upId = Resources.getSystem().getIdentifier("up", "id", "android");

            if (upId > 0) {
                final ImageView up = (ImageView) findViewById(upId);
                if (up != null)
                    up.setImageResource(R.drawable.actionbar_up);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home/up item is handled, and it behaves like the back button. Every other item
        // returns false.
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            result = true;
            break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The empty-titled item exists only to host the switch layout as an always-visible action
        // view.
        final MenuItem menuItem = menu.add("");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setActionView(com.bezeq.cloud.android.R.layout.switch_menu_layout);

        final Switch backupSwitch = (Switch) menuItem.getActionView().findViewById(com.bezeq.cloud.android.R.id.switchForActionBar);
        backupSwitch.setTextOff(getText(com.bezeq.cloud.android.R.string.off));
        backupSwitch.setTextOn(getText(com.bezeq.cloud.android.R.string.on));

        // The switch starts from the stored backup flag, and each toggle passes the new state to
        // Preferences.setBackup.
        backupSwitch.setChecked(PrivatePreferences.get().isBackupEnabled());
        backupSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Preferences.setBackup(isChecked);
            }
        });
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result whose data carries a SELECTED_ENTITY extra is treated as a folder choice.
        if (data != null) {
            final Entity selectedEntity = (Entity) data.getSerializableExtra("SELECTED_ENTITY");
            if (selectedEntity != null) {
                final Preference destFolderPreference = findPreference("import_folder");
                if (destFolderPreference != null) {
                    final ImportFolderId oldEntityId = DbHelper.loadImportFolderId();
                    // first check if the selected entity is not the same as the old one!
                    if (!selectedEntity.equals(oldEntityId)) {
                        // On a new choice, the id is persisted, the summary refreshed and the
                        // backup_enabled preference enabled. The upload service is then woken to
                        // use the new folder.
                        final ImportFolderId importFolderId = new ImportFolderId(selectedEntity);
                        DbHelper.saveImportFolderId(importFolderId);
                        destFolderPreference.setSummary(importFolderId.getName());
                        final Preference backupEnabledPreference = findPreference("backup_enabled");
                        if (backupEnabledPreference != null) {
                            backupEnabledPreference.setEnabled(true);
                        }
                        UploadService.get().wakeupAsync();
                    }
                }
            }
        }
    }

    @Override
    public Intent getIntent() {
        // On the first call, the launching intent is replaced by a copy typed as the nested
        // Intent. Later calls find it already wrapped, so the cast below holds.
        if (!(super.getIntent() instanceof Intent)) {
            setIntent(new Intent(super.getIntent()));
        }
        return (Intent) super.getIntent();
    }

    /**
     * Carries this activity as its target: callers use the public constructor, while the private
     * copy constructor serves only getIntent's wrapping.
     */
    public static class Intent extends android.content.Intent {
        public Intent(final Context packageContext) {
            super(packageContext, PreferencesBackup.class);
        }

        private Intent(final android.content.Intent intent) {
            super(intent);
        }
    }

}
