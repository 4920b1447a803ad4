/*
 * Signs in, empties the queue of started intents, then taps two carrier rows of the menu and
 * checks the browser intent each one starts.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.torvoza.android.JobTest;
import com.torvoza.android.base.ui.MenuFragment.Item;

import org.junit.Test;

/** The carrier rows of the menu open the browser on their pages. */
public class CarrierLinksTest extends JobTest {
	@Test
	public void job() throws Exception {
		signInToMenu();
		// Drops the intents started during sign-in, so the next nextStarted returns only the row's
		// intent.
		while (nextStarted() != null) {
		}
		clickMenuRow(Item.BezeqBenefits);
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The signed-in e-mail is URI-encoded into the um query parameter.
		assertEquals("http://benefits.example/WiFi/App/INDEX.html?um=" + Uri.encode(EMAIL), i.getDataString());
		clickMenuRow(Item.BezeqAddAccounts);
		i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("m.portal.example", i.getData().getHost());
	}
}
