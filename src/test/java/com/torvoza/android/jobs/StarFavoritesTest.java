/*
 * Builds a Docs folder on the server with two text files, stars a.txt from the long-press
 * selection options, and waits for the success toast. The Favorites menu row then has to list only
 * a.txt. It then unstars a.txt the same way and checks Favorites shows the empty-favorites text
 * and no rows. b.txt is never starred, so it must not appear in either listing.
 */
package com.torvoza.android.jobs;

import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuFragment;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Star a file, the Favorites list shows it, unstar it and the list is empty again. */
public class StarFavoritesTest extends FilesJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		String docs = cloud.folder("0", "Docs");
		cloud.file(docs, "a.txt", "text/plain", System.currentTimeMillis(), "a".getBytes(StandardCharsets.UTF_8));
		cloud.file(docs, "b.txt", "text/plain", System.currentTimeMillis(), "b".getBytes(StandardCharsets.UTF_8));

		signInToMenu();
		tapRow("Docs");
		longPressRow("a.txt");
		selectionOption(R.string.star);
		waitFor("starred toast", () -> string(R.string.starring_success).equals(toast()));

		clickMenuRow(MenuFragment.Item.Favorites);
		waitForRows("favorites", "a.txt");

		// The folder is reopened from Files because the Favorites screen replaced it.
		clickMenuRow(MenuFragment.Item.Files);
		tapRow("Docs");
		longPressRow("a.txt");
		selectionOption(R.string.unstar);
		waitFor("unstarred toast", () -> string(R.string.unstarring_success).equals(toast()));

		clickMenuRow(MenuFragment.Item.Favorites);
		waitFor("empty favorites text", () -> screenText(current).contains(string(R.string.empty_favorites)));
		waitForRows("no favorites");
	}
}
