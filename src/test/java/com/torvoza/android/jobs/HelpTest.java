package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.torvoza.android.base.ui.WebPageActivity;

import org.junit.Test;

/** Help opens the help page for the phone's language in the app's web page screen. */
public class HelpTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signInToMenu();
		openSettings();
		clickPreference("help");
		WebPageActivity page = follow(WebPageActivity.class);
		WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://help.example/mobilehelp?locale=en-US", shadowOf(web).getLastLoadedUrl());
	}
}
