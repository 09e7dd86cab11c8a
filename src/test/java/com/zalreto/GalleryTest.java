/*
 * Tests the gallery activity against MediaServerRule's server. The tests cover drawer entries and
 * the checked position, the paged Online grid, sort and type filter chosen through list dialogs,
 * search, help and back. Helpers read drawer titles, grid names and the checked entry, fetch the
 * toolbar menu after idling the main looper, and pick dialog entries by their text. Two tests
 * replace Robolectric's AsyncTask executor with a list, so background loads run only when the test
 * releases them.
 */
package com.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreto.controls.OnlineZalreto360Item;
import com.zalreto.controls.lists.OnlineItemsGridView;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto.utils.android.FragmentNavigationItem;
import com.zalreto360.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	@Rule
	public MediaServerRule media = new MediaServerRule();

	static List<String> drawerTitles(GalleryActivity activity) {
		// Reads the title field of each FragmentNavigationItem in adapter order.
		ListView drawer = activity.findViewById(R.id.lvDrawer);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			titles.add(((FragmentNavigationItem) drawer.getAdapter().getItem(i)).title);
		return titles;
	}

	static List<String> gridNames(GalleryActivity activity) {
		return gridNames(activity, R.id.listViewMain);
	}

	/**
	 * The names in the grid, none while the grid's view does not exist yet.
	 */
	static List<String> gridNames(GalleryActivity activity, int gridId) {
		OnlineItemsGridView grid = activity.findViewById(gridId);
		List<String> names = new ArrayList<String>();
		// Checking grid in the loop condition returns an empty list instead of throwing.
		for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++)
			names.add(((OnlineZalreto360Item) grid.getAdapter().getItem(i)).getInfo().name);
		return names;
	}

	static int checkedEntry(GalleryActivity activity) {
		// Returns ListView's checked position, or -1 when nothing is checked.
		return ((ListView) activity.findViewById(R.id.lvDrawer)).getCheckedItemPosition();
	}

	static Menu menu(GalleryActivity activity) {
		// Idles the main looper first, so a pending menu invalidation has rebuilt the menu before
		// it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((android.support.v7.widget.Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	/**
	 * Picks the menu item, then the given entry of the list dialog it opens.
	 */
	static void choose(GalleryActivity activity, int menuId, String entry) throws Exception {
		activity.onOptionsItemSelected(menu(activity).findItem(menuId));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The entry is found by its exact text. Text not in the dialog gives index -1.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(entry));
	}

	/**
	 * Waits until the list begins with these names; a next page may already follow them.
	 */
	static void waitForNames(GalleryActivity activity, String... names) throws Exception {
		MediaServerRule.waitFor(Arrays.toString(names), () -> {
			List<String> shown = gridNames(activity);
			// For example, four expected names pass against five shown names that begin with them,
			// and fail against three shown names.
			return shown.size() >= names.length && shown.subList(0, names.length).equals(Arrays.asList(names));
		});
	}

	@Test
	public void startOpensOnlineListInDrawer() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		// There are five entries before any search. The search test later sees a sixth at index 5.
		assertEquals(Arrays.asList("Downloaded", "Online", "My items", "Downloading", "Help"), drawerTitles(activity));
		assertEquals(1, checkedEntry(activity));
		assertEquals("Online", activity.getSupportActionBar().getTitle().toString());
		GalleryActivity second = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// A second gallery built in the same app state must not mark entry 2, My items, as
		// loading.
		assertFalse("no stored login is pending", ((FragmentNavigationItem) ((ListView) second.findViewById(R.id.lvDrawer)).getAdapter().getItem(2)).isLoading);
	}

	@Test
	public void refusedEntryLeavesTheShownOneCheckedAndKeepsPin() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		// Tapping Downloaded with nothing saved shows a message dialog, and entry 1, Online, stays
		// checked.
		LoginTest.tapDrawer(activity, 0);
		assertEquals("No items have been downloaded yet.", AppDriver.latestDialogMessage());
		assertEquals(1, checkedEntry(activity));
		// The menu is rebuilt so that the pin item's visibility reflects the current entry.
		activity.supportInvalidateOptionsMenu();
		assertTrue(menu(activity).findItem(R.id.action_pin).isVisible());
	}

	@Test
	public void onlineListShowsRowsAndPagesOnScrollingToTheEnd() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		waitForNames(activity, "Hotel lobby", "Sunset", "Garden", "Teapot");
		OnlineItemsGridView grid = activity.findViewById(R.id.listViewMain);
		// Child 1 is the second row, Sunset.
		View row = grid.getChildAt(1);
		assertEquals("Sunset", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
		assertEquals("Jane Doe", ((TextView) row.findViewById(R.id.textViewAuthor)).getText().toString());
		// The type marker is checked by the resource it was created from.
		assertEquals(R.drawable.marker_image,
				shadowOf(((ImageView) row.findViewById(R.id.imageViewItemType)).getDrawable()).getCreatedFromResId());
		MediaServerRule.waitFor("the thumbnail", () -> AppDriver.showsBitmap(row.findViewById(R.id.preview)));

		// First visible 0, 4 visible and 4 in total means the end of the list is reached, which
		// requests the next page containing Harbour.
		grid.onScroll(grid, 0, 4, 4);
		waitForNames(activity, "Hotel lobby", "Sunset", "Garden", "Teapot", "Harbour");
	}

	/**
	 * Runs the held background tasks on this thread, then their completions.
	 */
	static void runHeld(List<Runnable> held) {
		// The list is copied and then cleared, so tasks queued while these run stay held for the
		// next call. This also avoids changing the list being iterated.
		List<Runnable> now = new ArrayList<Runnable>(held);
		held.clear();
		now.forEach(Runnable::run);
		// Runs the completions the tasks posted to the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aPageThatFailsOrIsCutOffByRotationIsAskedForAgain() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask is added to held instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		// The server goes offline before the first page's task runs, so that load and the
		// next-page load both fail.
		media.offline();
		runHeld(held);
		OnlineItemsGridView grid = controller.get().findViewById(R.id.listViewMain);
		grid.onScroll(grid, 0, 4, 4);
		runHeld(held);
		assertTrue(ShadowToast.showedToast("More items could not be loaded."));

		media.online();
		grid.onScroll(grid, 0, 4, 4);
		// With the server back online, one scroll queues exactly one new request.
		assertEquals("the page is asked for again", 1, held.size());
		// That request is still held when the activity is recreated. The new grid scrolls again,
		// and the exact list of five below shows each item once.
		controller.recreate();
		grid = controller.get().findViewById(R.id.listViewMain);
		grid.onScroll(grid, 0, 4, 4);
		runHeld(held);
		assertEquals(Arrays.asList("Hotel lobby", "Sunset", "Garden", "Teapot", "Harbour"), gridNames(controller.get()));
	}

	@Test
	public void sortOrderReordersListAndNamesMenu() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		choose(activity, R.id.action_sort, "Top rated");
		// Top rated gives this order.
		waitForNames(activity, "Sunset", "Hotel lobby", "Teapot", "Garden");
		assertEquals("Top rated", menu(activity).findItem(R.id.action_sort).getTitle().toString());
	}

	@Test
	public void sortChosenWhileFirstPageLoadsFillsListInThatOrder() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// When the sort is chosen, only the first page's task is held.
		assertEquals("the first page is requested", 1, held.size());
		choose(activity, R.id.action_sort, "Most viewed");
		Executor background = Executors.newCachedThreadPool();
		// Later tasks run on a thread pool. The held first-page task is also run there, after the
		// sort change.
		ShadowPausedAsyncTask.overrideExecutor(background);
		held.forEach(background::execute);
		// The list must fill in Most viewed order, even though the first page was requested before
		// the sort changed.
		waitForNames(activity, "Teapot", "Garden", "Hotel lobby", "Sunset");
	}

	@Test
	public void typeFilterShowsOnlyThatType() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		choose(activity, R.id.action_type_filter, "Images");
		waitForNames(activity, "Sunset", "Harbour");
		// The exact list shows that only the two images remain.
		assertEquals(Arrays.asList("Sunset", "Harbour"), gridNames(activity));
		assertEquals("Images", menu(activity).findItem(R.id.action_type_filter).getTitle().toString());
		choose(activity, R.id.action_type_filter, "All types");
		waitForNames(activity, "Hotel lobby", "Sunset", "Garden", "Teapot");
	}

	@Test
	public void searchFillsSearchResultsEntryAndKeepsTheQuery() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		SearchView search = (SearchView) MenuItemCompat.getActionView(menu(activity).findItem(R.id.action_search));
		// Passing true submits the query.
		search.setQuery("garden", true);
		// The search adds a sixth drawer entry at index 5 and checks it.
		assertEquals("Search results", drawerTitles(activity).get(5));
		assertEquals(5, checkedEntry(activity));
		assertEquals("Search: garden", activity.getSupportActionBar().getTitle().toString());
		waitForNames(activity, "Garden");
		Uri suggestions = Uri.parse("content://com.example.MySuggestionProvider/suggestions");
		MediaServerRule.waitFor("the recent query", () -> {
			try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(suggestions, null, null, null, null)) {
				// The first row of the recent-suggestions provider is expected to hold the query
				// just submitted.
				return cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex("query")).equals("garden");
			}
		});
	}

	@Test
	public void helpLoadsTheHelpPage() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		ListView drawer = activity.findViewById(R.id.lvDrawer);
		// Entry 4 is Help.
		drawer.performItemClick(drawer.getChildAt(4), 4, 4);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		WebView web = activity.findViewById(R.id.webView);
		// The web view must have loaded the help_link string with JavaScript enabled.
		assertEquals(activity.getString(R.string.help_link), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void backAsksOnceThenLeaves() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		activity.onBackPressed();
		// The first back press only shows a toast. The second finishes the activity.
		assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
