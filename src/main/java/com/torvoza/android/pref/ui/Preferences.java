/*
 * Builds the main settings screen from an XML preference resource, then looks up entries by key
 * and either attaches click or change handlers or removes whole categories that the current
 * session or device cannot support. Most handlers open another activity through that activity's
 * nested Intent subclass. The push and auto-upload toggles also report an enable or disable event
 * through Clyng with an empty parameter map. The resource must be loaded before any findPreference
 * lookup, and the auto-upload entries are rebound on every onResume rather than once.
 */
package com.torvoza.android.pref.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.ImageView;

import com.fenvilix.torvoza.api.CustomParams;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.FileService;
import com.clyng.mobile.CMClientListener;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.PreferenceActivity;
import com.torvoza.android.base.ui.WebPageActivity;
import com.torvoza.android.login.functionality.ConnectionUtils;
import com.torvoza.android.login.ui.UpgradeActivity;
import com.torvoza.android.messaging.Clyng;
import com.torvoza.android.upload.functionality.Peer2PeerBackupActivity;
import com.torvoza.android.upload.functionality.SnapshotBackup;
import com.torvoza.android.upload.functionality.SnapshotBackupActivity;
import com.torvoza.android.upload.functionality.SnapshotRestoreActivity;
import com.torvoza.android.upload.ui.UploadsActivity;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.ServiceUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Preferences extends PreferenceActivity
{
  @Override
  protected void onCreateSpecific(Bundle savedInstanceState)
  {
    bindActionbarLogo();
    addPreferencesFromResource(R.xml.preferences);
    addPhoneTransferPreferences();
    addSMSbackupPreferences();
    // The "account", "logout", "push notifications", "about", "uploads" and "slideshow_speed"
    // entries are used without null checks, so the XML resource must define each of them or
    // creation throws a NullPointerException.
    Preference pref = (Preference) findPreference("account");
    pref.setTitle(PrivatePreferences.get().getEmail());
    pref = (Preference) findPreference("logout");
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
        builder.setTitle(getText(com.bezeq.cloud.android.R.string.sign_out));
        builder.setMessage(com.bezeq.cloud.android.R.string.sign_out_confirm);
        // Confirming the dialog calls Application.logout with this activity; the negative button
        // has no listener, so it only dismisses the dialog.
        builder.setPositiveButton(R.id.list_item_image_layout, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Application.logout(Preferences.this);
          }
        });
        builder.setNegativeButton(R.id.list_item, null);

        AlertDialog d = builder.create();
        d.show();
        return true;
      }
    });
    
    Preference pushPreference = findPreference("push notifications");
    pushPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {
        // A two-state preference delivers its new value as a Boolean. Returning true at the end
        // lets the framework store the value whatever the event send does, because neither
        // callback reports success or failure back.
        boolean pushEnabled = (Boolean) newValue;
        final Map<String, Object> map = new HashMap();
        if (pushEnabled) {
          
          final Clyng.Event event = Clyng.Event.EnablePush;
          // Enabling posts the send to the UI thread handler, while disabling below sends at once
          // on the calling thread.
          Application.getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
              Clyng.sendEvent(event, map, new CMClientListener() {
                @Override
                public void onSuccess() {
                }
                
                @Override
                public void onError(Exception exception) {
                }
              });
            }
          });
        } else {
          final Clyng.Event event = Clyng.Event.DisablePush;
          Clyng.sendEvent(event, map, new CMClientListener() {
            @Override
            public void onSuccess() {
            }
            
            @Override
            public void onError(Exception exception) {
            }
          });
        }

        return true;
      }
    });

    pref = (Preference) findPreference("help");
    if (pref != null)
    {
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          // Builds a language-country tag for the help page. For example, "fr" with "CA" gives
          // "fr-CA", and "de" with an empty country gives "de"; an empty language keeps the
          // "en-US" default.
          Locale locale = DeviceUtils.getLocale();
          String hyphenedLocale = "en-US";
          String language = locale.getLanguage();
          if (!language.isEmpty()) {
            hyphenedLocale = language;
            String country = locale.getCountry();
            if (!country.isEmpty()) {
              hyphenedLocale += "-" + country;
            }
          }

          startActivity(new WebPageActivity.Intent(Preferences.this,
              "http://help.example/mobilehelp?locale=" + hyphenedLocale));
          return true;
        }
      });
    }

    pref = (Preference) findPreference("about");
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference preference)
      {
        PreferencesAboutUs.Intent intent = new PreferencesAboutUs.Intent(Preferences.this);
        startActivity(intent);
        return true;
      }
    });

    pref = (Preference) findPreference("upgrade");
    // The upgrade entry stays only when the session user is to be offered unlimited; otherwise it
    // is removed from "preferences_category" and gets no handler.
    if (!SessionProvider.getSession().getUser().isToOfferUnlimited())
    {
      PreferenceCategory category = (PreferenceCategory) findPreference("preferences_category");
      category.removePreference(pref);
    } else
    {
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          android.content.Intent intent = new UpgradeActivity.Intent(Preferences.this);
          startActivity(intent);
          return true;
        }
      });
    }

    pref = (Preference) findPreference("uploads");
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference preference)
      {
        android.content.Intent intent = new UploadsActivity.Intent(Preferences.this, false);
        startActivity(intent);
        return true;
      }
    });

    final ListPreference listPreference = (ListPreference) findPreference("slideshow_speed");
    // Shows the label of the currently selected speed as the summary when the screen opens.
    listPreference.setSummary(listPreference.getEntry());
    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {
        // The new entry is only applied after this listener returns
        Application.getUiThreadHandler().postDelayed(new Runnable() {
          @Override
          public void run()
          {
            // After the 100 ms delay the list has taken the accepted value, so getEntry returns
            // the newly chosen label rather than the previous one.
            listPreference.setSummary(listPreference.getEntry());
          }
        }, 100);
        return true;
      }
    });
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Rebuilds the options menu each time the screen returns to the foreground.
    invalidateOptionsMenu();
    // Auto-upload entries are bound here rather than in onCreateSpecific, so each resume redraws
    // the backup switch and checks again for a cloud service. An entry removed on one resume is
    // not added back on a later one.
    addAutoUploadPreferences();
  }

  /**
   * Turns on up navigation and sets the title and icon. It then looks up the platform's own "up"
   * view by name; getIdentifier returns 0 when no such id exists, and findViewById can still
   * return null, so both checks guard the image swap.
   */
  protected void bindActionbarLogo()
  {
    ActionBar actionBar = getActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.id.data_backup_btn);
      actionBar.setIcon(R.drawable.repeat_one);
      int upId = Resources.getSystem().getIdentifier("up", "id", "android");
      if (upId > 0)
      {
        ImageView up = (ImageView) findViewById(upId);

        if (up != null)
          up.setImageResource(R.drawable.actionbar_up);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the home button is handled, as a back press; any other item returns false so it is not
    // consumed here.
    switch (item.getItemId())
    {
      case android.R.id.home:
        onBackPressed();
        return true;
    }

    return false;
  }

  private void addSMSbackupPreferences()
  {
    // The whole SMS category is removed if messaging backup is turned off in CustomParams, the
    // device lacks 3G support, or BackupSMS_MMS reports no support. Handlers are attached only
    // when all three checks pass and a cloud service exists.
    if (!CustomParams.isMESSAGING_BACKUP_ENABLED()
        || DeviceUtils.is3gSupported() == false || BackupSMS_MMS.isMessagingBackupSupported() == false)
    {
      PreferenceCategory category = (PreferenceCategory) findPreference("backup_sms_preferences_category");
      PreferenceScreen preferenceScreen = getPreferenceScreen();
      preferenceScreen.removePreference(category);
      
      return;      
    }

    FileService cloudService = ServiceUtil.getCloudService(SessionProvider.getSession());
    if (null == cloudService)
    {
      PreferenceCategory category = (PreferenceCategory) findPreference("backup_sms_preferences_category");
      PreferenceScreen preferenceScreen = getPreferenceScreen();
      preferenceScreen.removePreference(category);
      return;
    }

    Preference snapshotPreference = (Preference) findPreference("backup_sms_now");
    snapshotPreference
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {

          @Override
          public boolean onPreferenceClick(Preference preference)
          {
            // Each click creates a new BackupSMS_MMS bound to this activity.
            new BackupSMS_MMS(Preferences.this).backupSMS();
            return true;
          }
        });

    Preference restorePreference = (Preference) findPreference("restore_sms");
    restorePreference
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(Preference preference)
          {
            SmsRestoreActivity.Intent intent = new SmsRestoreActivity.Intent(Preferences.this);
            startActivity(intent);
            return true;
          }
        });
  }

  /**
   * Static, so the auto-upload flag can be changed without an instance of this screen. It stores
   * the flag in PrivatePreferences first and then sends EnableAutoUpload or DisableAutoUpload;
   * both callbacks ignore the outcome.
   */
  public static void setBackup(boolean backupEnabled) {
    PrivatePreferences.get().setBackupEnabled(backupEnabled);

    final Map<String, Object> map = new HashMap();
    Clyng.Event event = Clyng.Event.EnableAutoUpload;
    if (!backupEnabled)  {
      event = Clyng.Event.DisableAutoUpload;
    }
    Clyng.sendEvent(event, map, new CMClientListener() {
      @Override
      public void onSuccess() {
      }

      @Override
      public void onError(Exception exception) {
      }
    });
  }

  public static void setbackupchecked(boolean backupClick ) {
  }

  static boolean backupClicked = false;

  private void addAutoUploadPreferences()
  {
    SwitchPreference backupPref = (SwitchPreference) findPreference("backup_enabled");
    // Asks the switch to refresh its view, so the row is redrawn from current state on each
    // resume.
    backupPref.notifyChanged();

    int currentAPIVersion = Build.VERSION.SDK_INT;
    Preference pref = (Preference) findPreference("snapshot_create");
    Preference pref2 = (Preference) findPreference("snapshot_restore");
    FileService service = ServiceUtil.getCloudService(SessionProvider.getSession());
    // Without a cloud service, both snapshot entries are removed from the backup category when
    // present, and no handlers are attached.
    if (null == service)
    {
      PreferenceCategory category = (PreferenceCategory) findPreference("backup_preference_category");
      if (null != pref)
        category.removePreference(pref);
      if (null != pref2)
        category.removePreference(pref2);
    } else
    {
      if (null != pref)
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          // On Wi-Fi the snapshot starts at once. Otherwise a warning dialog that cannot be closed
          // by touching outside it requires the user to pick Continue or the negative button.
          if (ConnectionUtils.isOnWifi())
          {
            startManualSnapshot();
          } else
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
            builder.setMessage(com.bezeq.cloud.android.R.string.snapshot_create_wifi_warning);
            builder.setPositiveButton(com.bezeq.cloud.android.R.string.continue_, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                startManualSnapshot();
              }
            });
            builder.setNegativeButton(R.id.list_item, null);

            AlertDialog alertDialogNew = builder.create();
            alertDialogNew.setCanceledOnTouchOutside(false);
            alertDialogNew.show();
          }

          return true;
        }

        // Requests the manual snapshot before opening SnapshotBackupActivity, so the backup is
        // already requested when that screen appears.
        private void startManualSnapshot()
        {
          SnapshotBackup.startManual();
          android.content.Intent intent = new SnapshotBackupActivity.Intent(Preferences.this);
          startActivity(intent);
        }
      });
      if (null != pref2)
      pref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          SnapshotModelChooserActivity.Intent intent = new SnapshotModelChooserActivity.Intent(Preferences.this);
          startActivity(intent);
          return true;
        }
      });
    }
  }

  private void addPhoneTransferPreferences()
  {
    // Without a cloud service the phone-migration category is removed, or nothing happens if the
    // resource has no such category. With a service, each transfer entry that exists starts its
    // activity only on Wi-Fi and otherwise shows a toast and starts nothing.
    FileService service = ServiceUtil.getCloudService(SessionProvider.getSession());
    if (null == service)
    {
      PreferenceCategory category = (PreferenceCategory) findPreference("phone_migration_preferences_category");
      if (null == category)
        return;
      PreferenceScreen preferenceScreen = getPreferenceScreen();
      preferenceScreen.removePreference(category);

    } else
    {
      Preference transferFrom = (Preference) findPreference("transfer_from_here");
      if (null != transferFrom)
      {
        transferFrom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {

          @Override
          public boolean onPreferenceClick(Preference preference)
          {
            if (!ConnectionUtils.isOnWifi())
            {
              DialogUtils.showToast(Preferences.this, com.bezeq.cloud.android.R.string.p2p_backup_on_wifi_only);
            } else
            {
              startActivity(new Peer2PeerBackupActivity.Intent(Preferences.this));
            }
            return true;
          }
        });
      }

      Preference transferTo = (Preference) findPreference("transfer_to_here");
      if (null != transferTo)
      {
        transferTo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(Preference preference)
          {
            if (!ConnectionUtils.isOnWifi())
            {
              DialogUtils.showToast(Preferences.this, com.bezeq.cloud.android.R.string.p2p_restore_on_wifi_only);
            } else
            {
              android.content.Intent intent = new SnapshotRestoreActivity.Intent(Preferences.this);
              startActivity(intent);
            }
            return true;
          }
        });
      }

    }
  }

  /**
   * Wraps the framework's intent in the nested Intent type on the first call and stores it with
   * setIntent. Later calls then find the wrapped instance, so the cast always succeeds.
   */
  @Override
  public Intent getIntent()
  {
    if (!(super.getIntent() instanceof Intent))
    {
      setIntent(new Intent(super.getIntent()));
    }
    return (Intent) super.getIntent();
  }

  /**
   * An explicit intent that always targets this screen. The private copy constructor is used only
   * by getIntent to wrap an incoming intent.
   */
  public static class Intent extends android.content.Intent
  {
    public Intent(Context packageContext)
    {
      super(packageContext, Preferences.class);
    }

    private Intent(android.content.Intent intent)
    {
      super(intent);
    }
  }
}
