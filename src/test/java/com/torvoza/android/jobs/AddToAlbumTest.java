/*
 * Uploads three photos, selects two on the timeline and names a new album for them. It then
 * returns to the timeline and adds the third photo to that album, checking the album's contents
 * after each step.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.EditText;

import com.torvoza.android.R;
import com.torvoza.android.files.ui.PhotosTimelineFlatFragmentNew3;

import java.awt.Color;

import org.junit.Test;

/** Selected photos go into a new album (named in a dialog), then another into that album; each time it opens. */
public class AddToAlbumTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		// The dates fall from a.png to c.png. The names expected below put a.png and b.png at grid
		// positions 0 and 1, and c.png at position 2.
		upload("a.png", "image/png", png(40, 30, Color.RED), time(2024, 1, 3));
		upload("b.png", "image/png", png(40, 30, Color.GREEN), time(2024, 1, 2));
		upload("c.png", "image/png", png(40, 30, Color.BLUE), time(2024, 1, 1));
		PhotosTimelineFlatFragmentNew3 timeline = openTimeline(3);

		select(grid(timeline), string(R.string.add_to_album), 0, 1);
		AlertDialog choose = (AlertDialog) dialog();
		shadowOf(choose).clickOnItem(0); // new album
		AlertDialog name = (AlertDialog) dialog();
		EditText field = (EditText) shadowOf(name).getView();
		field.setText("Trip");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForNames(grid(shown()), "a.png, b.png");
		// The album screen that opens shows the typed name as its action bar title.
		assertEquals("Trip", current.getActionBar().getTitle());

		back();
		AbsListView all = grid(timeline());
		select(all, string(R.string.add_to_album), 2);
		choose = (AlertDialog) dialog();
		// Row 0 of the chooser is the new-album entry picked above, so the album just made is
		// expected at row 1.
		assertEquals("Trip", choose.getListView().getAdapter().getItem(1));
		shadowOf(choose).clickOnItem(1);
		waitForNames(grid(shown()), "a.png, b.png, c.png");
	}
}
