/*
 * Drives the gallery activity under Robolectric against the local media server that the rule
 * starts for each test, checking login, logout, album loading and liking. The helpers here tap
 * drawer rows, wait for the signed-in drawer and run an action while the server is unreachable,
 * and the tests combine them with the GalleryTest and AppDriver helpers. Background work either
 * runs by itself while waitFor idles the main looper, or is collected in a held list whose tasks
 * the test releases with GalleryTest.runHeld. Holding tasks lets a test fix the order in which
 * requests and screen steps happen.
 */
package com.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.support.v7.widget.SearchView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zalreto.controls.lists.OnlineItemsGridView;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.utils.SettingsHelper;
import com.zalreto360.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * A fresh server and content copy for every test, so a login or like made in one test cannot
	 * carry into the next.
	 */
	@Rule
	public MediaServerRule media = new MediaServerRule();

	/**
	 * performItemClick goes through the drawer's item click listener, the same path a user tap
	 * takes, and passes the position also as the row id; getChildAt only finds rows that are laid
	 * out.
	 */
	static void tapDrawer(GalleryActivity activity, int position) {
		ListView drawer = activity.findViewById(R.id.lvDrawer);
		drawer.performItemClick(drawer.getChildAt(position), position, position);
	}

	/**
	 * Seven entries appear only once the signed-in user's albums Holiday and Work sit between My
	 * items and Downloading, so drawer positions 3 and 4 in the tests mean those albums.
	 */
	static void waitForAlbums(GalleryActivity activity) throws Exception {
		MediaServerRule.waitFor("the albums", () -> GalleryTest.drawerTitles(activity).size() == 7);
		assertEquals(Arrays.asList("Downloaded", "Online", "My items", "Holiday", "Work", "Downloading", "Help"),
				GalleryTest.drawerTitles(activity));
	}

	/**
	 * Holds the app's background tasks and does the action while the server cannot be reached, so
	 * the requests that it makes fail when they are run; the tasks held after that are returned.
	 */
	List<Runnable> failOffline(Runnable action) throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// From here on every AsyncTask is appended to held instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		media.offline();
		action.run();
		// Idling lets work the action posts to the main thread queue its tasks before the address
		// is put back.
		shadowOf(Looper.getMainLooper()).idle();
		media.online();
		GalleryTest.runHeld(held);
		// The list stays the executor's target, so callers release later tasks, such as a reload
		// after a scroll, by running it again.
		return held;
	}

	@Test
	public void myItemsAsksLoginRefusesWrongPasswordThenShowsItemsAndAlbums() throws Exception {
		// Set up and then destroyed; the later login must leave this dead gallery's drawer at five
		// entries.
		ActivityController<GalleryActivity> closed = Robolectric.buildActivity(GalleryActivity.class).setup();
		closed.pause().stop().destroy();
		GalleryActivity activity = AppDriver.startGallery();
		// Position 2 is My items; opening it while signed out brings up the login dialog that
		// AppDriver.logIn fills.
		tapDrawer(activity, 2);
		AppDriver.logIn("jane@example.com", "wrong");
		MediaServerRule.waitFor("the error", () -> "Invalid login or password.".equals(AppDriver.latestDialogMessage()));
		assertFalse(LoginHelper.instance.isLoggedIn());

		tapDrawer(activity, 2);
		AppDriver.logIn("jane@example.com", "jane123");
		waitForAlbums(activity);
		assertEquals("a closed gallery hears no login", 5, GalleryTest.drawerTitles(closed.get()).size());
		// My items stays checked at 2 even though the drawer grew around it.
		assertEquals(2, GalleryTest.checkedEntry(activity));
		OnlineItemsGridView mine = activity.findViewById(R.id.listViewMyItems);
		MediaServerRule.waitFor("all five of my items", () -> mine.getAdapter().getCount() == 5);

		// Position 4 is Work; the album reuses the listViewMyItems id, so the grid is looked up
		// again inside the condition.
		tapDrawer(activity, 4);
		MediaServerRule.waitFor("the album's items", () -> {
			OnlineItemsGridView album = activity.findViewById(R.id.listViewMyItems);
			return album.getAdapter().getCount() == 2;
		});
	}

	@Test
	public void albumPagesComeBackAfterAFailureAFilterOrLeavingTheAlbum() throws Exception {
		// Stored before setup, so the gallery signs in with them as it starts.
		new SettingsHelper(RuntimeEnvironment.getApplication()).setCredentials("jane@example.com", "jane123");
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		waitForAlbums(activity);
		// Work is opened while offline, so its first page fails and the toast below reports it.
		List<Runnable> held = failOffline(() -> tapDrawer(activity, 4));
		assertTrue(ShadowToast.showedToast("The list of items could not be loaded."));
		OnlineItemsGridView album = activity.findViewById(R.id.listViewMyItems);
		// The arguments are first visible 0, visible count 0 and total 0, an empty grid scrolled
		// to its end; the test expects this to request the first page again, which runHeld then
		// sends.
		album.onScroll(album, 0, 0, 0);
		GalleryTest.runHeld(held);
		assertEquals(Arrays.asList("Sunset", "Teapot"), GalleryTest.gridNames(activity, R.id.listViewMyItems));

		// With both loaded items visible out of two, the grid is at its end; the Images filter
		// then reloads the album and only Sunset is left.
		album.onScroll(album, 0, 2, 2);
		GalleryTest.choose(activity, R.id.action_type_filter, "Images");
		GalleryTest.runHeld(held);
		assertEquals(Arrays.asList("Sunset"), GalleryTest.gridNames(activity, R.id.listViewMyItems));

		// Holiday, Online, then Holiday again, each switch finished by idling before the next tap.
		tapDrawer(activity, 3);
		shadowOf(Looper.getMainLooper()).idle();
		tapDrawer(activity, 1);
		shadowOf(Looper.getMainLooper()).idle();
		tapDrawer(activity, 3);
		shadowOf(Looper.getMainLooper()).idle();
		album = activity.findViewById(R.id.listViewMyItems);
		album.onScroll(album, 0, 0, 0);
		GalleryTest.runHeld(held);
		// These are Holiday's items from its first page, so neither Work's page nor its filter
		// carries into the album opened later.
		assertEquals(Arrays.asList("Hotel lobby", "Sunset"), GalleryTest.gridNames(activity, R.id.listViewMyItems));
	}

	@Test
	public void failedStoredLoginClosesItsProgressAndAsksForLogin() throws Exception {
		// A stored password the server refuses, so the automatic login at start fails.
		new SettingsHelper(RuntimeEnvironment.getApplication()).setCredentials("jane@example.com", "changed");
		List<Runnable> held = new ArrayList<Runnable>();
		// Held before setup so the startup login does not run until runHeld below.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		tapDrawer(activity, 2);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Running the failed login must close the progress dialog and replace it with the login
		// dialog holding the username field.
		GalleryTest.runHeld(held);
		assertFalse(progress.isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextUsername) != null);
	}

	@Test
	public void storedCredentialsLogInAtStartAndLogoutRemovesAlbums() throws Exception {
		new SettingsHelper(RuntimeEnvironment.getApplication()).setCredentials("jane@example.com", "jane123");
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		GalleryActivity activity = controller.get();
		waitForAlbums(activity);
		assertTrue(LoginHelper.instance.isLoggedIn());

		// Position 6 is Help in the seven-entry drawer.
		tapDrawer(activity, 6);
		activity.onOptionsItemSelected(GalleryTest.menu(activity).findItem(R.id.action_logout));
		assertEquals(Arrays.asList("Downloaded", "Online", "My items", "Downloading", "Help"), GalleryTest.drawerTitles(activity));
		assertFalse(LoginHelper.instance.isLoggedIn());
		// Help moves from 6 to 4 once Holiday and Work are removed.
		assertEquals("Help stays checked at its new place", 4, GalleryTest.checkedEntry(activity));

		// Entries after the removed albums answer at their new places.
		SearchView search = (SearchView) MenuItemCompat.getActionView(GalleryTest.menu(activity).findItem(R.id.action_search));
		search.setQuery("teapot", true);
		// Index 5 is one past Help's new place.
		assertEquals(5, GalleryTest.checkedEntry(activity));
		// Downloading is checked at 3, its place after logout, not the 5 it had with the albums
		// shown.
		controller.newIntent(new Intent(activity, GalleryActivity.class).putExtra("target_id", 1001));
		assertEquals(3, GalleryTest.checkedEntry(activity));
		assertEquals("Downloading", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void nextUserAfterLogoutSeesOnlyTheirOwnItems() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		tapDrawer(activity, 2);
		AppDriver.logIn("jane@example.com", "jane123");
		waitForAlbums(activity);
		OnlineItemsGridView janes = activity.findViewById(R.id.listViewMyItems);
		MediaServerRule.waitFor("Jane's items", () -> janes.getAdapter().getCount() == 5);
		// Leaving My items for Online before logging out.
		tapDrawer(activity, 1);
		activity.onOptionsItemSelected(GalleryTest.menu(activity).findItem(R.id.action_logout));

		tapDrawer(activity, 2);
		AppDriver.logIn("sam@example.com", "sam123");
		// Exactly Sam's three items, so none of Jane's five stay in the grid.
		MediaServerRule.waitFor("Sam's items alone",
				() -> GalleryTest.gridNames(activity, R.id.listViewMyItems).equals(Arrays.asList("Garden", "Harbour", "Archive")));

		// The list reload after a logout fails, and the list starts again from its first page.
		tapDrawer(activity, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = GalleryTest.menu(activity);
		// Logout while offline makes the Online list reload fail with the toast below.
		List<Runnable> held = failOffline(() -> activity.onOptionsItemSelected(menu.findItem(R.id.action_logout)));
		assertTrue(ShadowToast.showedToast("Network error."));
		OnlineItemsGridView grid = activity.findViewById(R.id.listViewMain);
		// An empty grid scrolled to its end asks for data again, and the expected result is
		// Online's first page from the start.
		grid.onScroll(grid, 0, 0, 0);
		GalleryTest.runHeld(held);
		assertEquals(Arrays.asList("Hotel lobby", "Sunset", "Garden", "Teapot"), GalleryTest.gridNames(activity));
	}

	@Test
	public void likeFromGridLogsInFirstThenMarksItemLiked() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		OnlineItemsGridView grid = activity.findViewById(R.id.listViewMain);
		ImageButton like = grid.getChildAt(AppDriver.position(grid, "Garden")).findViewById(R.id.buttonLike);
		// Liking while signed out brings up the login dialog first.
		like.performClick();
		AppDriver.logIn("jane@example.com", "jane123");
		// The button's drawable must come from R.drawable.liked once login and like both finish.
		MediaServerRule.waitFor("the like", () -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.liked);

		GalleryTest.choose(activity, R.id.action_sort, "Most recent");
		// Resorting reloads the grid from the server, so Garden still being there shows the order
		// changed.
		GalleryTest.waitForNames(activity, "Harbour", "Garden", "Hotel lobby", "Teapot");
		// 1002 is Garden's id, the name the sample file 1002.pano holds.
		assertTrue("the server keeps the like", LikesHelper.instance.isLiked(1002));
	}
}
