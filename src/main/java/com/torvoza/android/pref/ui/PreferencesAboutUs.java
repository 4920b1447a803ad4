/*
 * Shows the About screen: loads the about preference resource, puts the app version into one
 * entry's title, and attaches handlers for the legal links, feedback, sharing and rating. Each
 * handler returns true to mark the click handled and passes the work to another activity or an
 * external app through an implicit intent. rateTorvoza is static so other activities can open the
 * store page, and the nested Intent type lets callers start this screen.
 */
package com.torvoza.android.pref.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.ImageView;

import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.PreferenceActivity;

public class PreferencesAboutUs extends PreferenceActivity {
  @Override
  protected void onCreateSpecific(Bundle savedInstanceState) {
    bindActionbarLogo();
    addPreferencesFromResource(R.xml.preferences_about);
    initLegal();

    // The "app version" entry and, in initLegal, the "tos" entry are used without null checks, so
    // the resource must define them; the other entries are optional.
    Preference pref = (Preference) findPreference("app version");
    pref.setTitle(Application.get().getAppVersion());

    pref = (Preference) findPreference("send feedback");
    if (pref != null) {
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          new UserFeedback(PreferencesAboutUs.this).sendFeedback();
          return true;
        }
      });
    }

    pref = (Preference) findPreference("share torvoza");
    if (pref != null)
    {
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          shareTorvoza();
          return true;
        }
      });
    }

    pref = (Preference) findPreference("rate");
    if (pref != null) {
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          rateTorvoza(PreferencesAboutUs.this);
          return true;
        }
      });
    }
  }

  /**
   * First tries the market scheme for this package with the new-task flag. If starting it throws,
   * for example because no app handles that scheme, it opens the store's web page for the same
   * package id instead.
   */
  public static void rateTorvoza(Activity activity) {
    android.content.Intent intent = new android.content.Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id="
            + Application.get().getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      activity.startActivity(intent);
    } catch (Exception e) {
      // No market app available, fall back to the web store page
      activity
          .startActivity(new android.content.Intent(
              android.content.Intent.ACTION_VIEW,
              Uri
                  .parse("http://play.google.com/store/apps/details?id="
                      + Application.get().getPackageName())));
    }
  }

  private void bindActionbarLogo() {
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(com.bezeq.cloud.android.R.string.about_us);
      actionBar.setIcon(R.drawable.repeat_one);
      
      // The platform "up" id is resolved by name; 0 means it was not found, and the view lookup
      // can still return null.
      int upId = Resources.getSystem().getIdentifier("up", "id", "android");
      if (upId > 0) {
          ImageView up = (ImageView) findViewById(upId);

          if (up != null) {
            up.setImageResource(R.drawable.actionbar_up);
          }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home acts as back; any other item is left unconsumed by returning false.
    switch (item.getItemId()) {
    case android.R.id.home:
      onBackPressed();
      return true;
    }

    return false;
  }

  private void initLegal() {
    Preference pref = (Preference) findPreference("privacy_policy");
    if (pref != null) {
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          // The link is read from a string resource on each click and opened with an implicit view
          // intent, so any app that handles the URL may show it.
          String url = getString(com.bezeq.cloud.android.R.string.privacy_link);
          android.content.Intent i = new android.content.Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          startActivity(i);
          return true;
        }
      });
    }

    pref = (Preference) findPreference("tos");
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        String url = getString(com.bezeq.cloud.android.R.string.terms_link);
        android.content.Intent i = new android.content.Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        return true;
      }
    });
  }

  private void shareTorvoza() {
    // Sends plain text with a subject and body taken from string resources. Wrapping it in a
    // chooser makes the user pick the target app on every share.
    android.content.Intent shareIntent = new android.content.Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(
        android.content.Intent.EXTRA_SUBJECT,
        getString(com.bezeq.cloud.android.R.string.share_popoplug_subject));
    shareIntent.putExtra(
        android.content.Intent.EXTRA_TEXT,
        getString(com.bezeq.cloud.android.R.string.share_torvoza_text));

    startActivity(android.content.Intent.createChooser(shareIntent, getString(com.bezeq.cloud.android.R.string.share_chooser_title)));
  }

  @Override
  public Intent getIntent()
  {
    // Wraps the incoming intent in the nested Intent type once, so later calls return the stored
    // wrapper and the cast holds.
    if (!(super.getIntent() instanceof Intent))
    {
      setIntent(new Intent(super.getIntent()));
    }
    return (Intent)super.getIntent();
  }

  public static class Intent extends android.content.Intent
  {
    public Intent(Context packageContext)
    {
      super(packageContext, PreferencesAboutUs.class);
    }

    private Intent(android.content.Intent intent)
    {
      super(intent);
    }
  }
}
