/*
 * Collects the search intents from several places before launching any of them: the menu's Search
 * row, a folder, and the four music tabs. Each search types into the SearchView of the dialog the
 * app opened and submits it. The sent intent must be ACTION_SEARCH for the expected screen. The
 * intents are then launched one by one to check the rows each results screen finds. Matching is
 * case-insensitive, since "plan" finds both Plan-b.txt and plan-a.txt.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.base.ui.MenuFragment;
import com.torvoza.android.search.ui.SearchActivity;
import com.torvoza.android.search.ui.SearchActivityAlbums;
import com.torvoza.android.search.ui.SearchActivityArtists;
import com.torvoza.android.search.ui.SearchActivityGenres;
import com.torvoza.android.search.ui.SearchActivitySongs;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Search everywhere from the menu's Search row, search in a folder, the music searches of
 * the Songs, Artists, Albums and Genres tabs; each through the search box the manifest's searchable
 * gives, then the results screen.
 */
@Config(shadows = Searchables.class)
public class SearchTest extends FilesJobBase {

	/** Types the query into the search box the app opened, submits it, and returns the intent sent. */
	private Intent search(String query, Class<?> screen) throws Exception {
		// Finds the SearchView inside the open search dialog's window.
		SearchView box = (SearchView) find(dialog().getWindow().getDecorView(), SearchView.class);
		// The true argument submits the query, which sends the search intent.
		box.setQuery(query, true);
		Intent sent = waitForStarted();
		assertEquals(Intent.ACTION_SEARCH, sent.getAction());
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return sent;
	}

	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		String docs = cloud.folder("0", "Docs"), hits = cloud.folder("0", "Hits");
		long t = System.currentTimeMillis();
		cloud.file(docs, "plan-a.txt", "text/plain", t, "a".getBytes(StandardCharsets.UTF_8));
		cloud.file("0", "Plan-b.txt", "text/plain", t, "b".getBytes(StandardCharsets.UTF_8));
		cloud.file(hits, "Beatles - Yesterday.mp3", "audio/mpeg", t, "y".getBytes(StandardCharsets.UTF_8));
		cloud.file(hits, "Queen - Radio.mp3", "audio/mpeg", t, "r".getBytes(StandardCharsets.UTF_8));

		MenuActivity menu = signInToMenu();
		waitForRows("root", "Docs", "Hits", "Plan-b.txt");
		menu.getMenu().showMenu();
		ListView menuRows = (ListView) view(R.id.list_view);
		// Builds the view of adapter row 0 and clicks it, as tapping the Search row would.
		menuRows.getAdapter().getView(0, null, menuRows).performClick(); // the Search row
		Intent everywhere = search("plan", SearchActivity.class);

		tapRow("Docs");
		// Opens the folder's search from its option while Docs is shown, so the search is limited
		// to Docs.
		option(R.id.list_item_action_2);
		Intent inDocs = search("plan", SearchActivity.class);

		clickMenuRow(MenuFragment.Item.Music);
		ActionBar bar = menu.getActionBar();
		Intent[] music = new Intent[4];
		String[] queries = { "yester", "bea", "hit", "unknown" };
		Class<?>[] screens = { SearchActivitySongs.class, SearchActivityArtists.class, SearchActivityAlbums.class,
				SearchActivityGenres.class };
		// Tab i pairs with query i and the results screen i that it must target.
		for (int i = 0; i < 4; i++) {
			bar.selectTab(bar.getTabAt(i));
			idle();
			option(R.id.list_item_action_2);
			music[i] = search(queries[i], screens[i]);
		}

		// Results are checked only now, after every intent has been collected.
		launch(everywhere);
		waitForRows("found everywhere", "plan-a.txt", "Plan-b.txt");
		launch(inDocs);
		// Only the file inside Docs matches; Plan-b.txt sits in the root.
		waitForRows("found in Docs", "plan-a.txt");
		// "bea" finds the artist Beatles, "hit" the album Hits, and "unknown" the Unknown Genre
		// entry.
		String[][] found = { { "Beatles - Yesterday.mp3" }, { "Beatles" }, { "Hits" }, { "Unknown Genre" } };
		for (int i = 0; i < 4; i++) {
			launch(music[i]);
			waitForRows("found by " + screens[i].getSimpleName(), found[i]);
		}
	}
}
