package com.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zalreto.controls.lists.OnlineItemsGridView;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.utils.SettingsHelper;
import com.zalreto360.android.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public MediaServerRule media = new MediaServerRule();

	static void tapDrawer(GalleryActivity activity, int position) {
		ListView drawer = activity.findViewById(R.id.lvDrawer);
		drawer.performItemClick(drawer.getChildAt(position), position, position);
	}

	static void waitForAlbums(GalleryActivity activity) throws Exception {
		MediaServerRule.waitFor("the albums", () -> GalleryTest.drawerTitles(activity).size() == 7);
		assertEquals(Arrays.asList("Downloaded", "Online", "My items", "Holiday", "Work", "Downloading", "Help"),
				GalleryTest.drawerTitles(activity));
	}

	@Test
	public void myItemsAsksLoginRefusesWrongPasswordThenShowsItemsAndAlbums() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		tapDrawer(activity, 2);
		AppDriver.logIn("jane@example.com", "wrong");
		MediaServerRule.waitFor("the error", () -> "Invalid login or password.".equals(AppDriver.latestDialogMessage()));
		assertFalse(LoginHelper.instance.isLoggedIn());

		tapDrawer(activity, 2);
		AppDriver.logIn("jane@example.com", "jane123");
		waitForAlbums(activity);
		assertEquals(2, GalleryTest.checkedEntry(activity));
		OnlineItemsGridView mine = activity.findViewById(R.id.listViewMyItems);
		MediaServerRule.waitFor("my items", () -> mine.getAdapter().getCount() == 4);

		tapDrawer(activity, 4);
		MediaServerRule.waitFor("the album's items", () -> {
			OnlineItemsGridView album = activity.findViewById(R.id.listViewMyItems);
			return album.getAdapter().getCount() == 2;
		});
	}

	@Test
	public void storedCredentialsLogInAtStartAndLogoutRemovesAlbums() throws Exception {
		new SettingsHelper(RuntimeEnvironment.getApplication()).setCredentials("jane@example.com", "jane123");
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		GalleryActivity activity = controller.get();
		waitForAlbums(activity);
		assertTrue(LoginHelper.instance.isLoggedIn());

		tapDrawer(activity, 6);
		activity.onOptionsItemSelected(GalleryTest.menu(activity).findItem(R.id.action_logout));
		assertEquals(Arrays.asList("Downloaded", "Online", "My items", "Downloading", "Help"), GalleryTest.drawerTitles(activity));
		assertFalse(LoginHelper.instance.isLoggedIn());
		assertEquals("Help stays checked at its new place", 4, GalleryTest.checkedEntry(activity));

		// Entries after the removed albums answer at their new places.
		SearchView search = (SearchView) MenuItemCompat.getActionView(GalleryTest.menu(activity).findItem(R.id.action_search));
		search.setQuery("teapot", true);
		assertEquals(5, GalleryTest.checkedEntry(activity));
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
		tapDrawer(activity, 1);
		activity.onOptionsItemSelected(GalleryTest.menu(activity).findItem(R.id.action_logout));

		tapDrawer(activity, 2);
		AppDriver.logIn("sam@example.com", "sam123");
		MediaServerRule.waitFor("Sam's items alone",
				() -> GalleryTest.gridNames(activity, R.id.listViewMyItems).equals(Arrays.asList("Garden", "Harbour", "Archive")));
	}

	@Test
	public void likeFromGridLogsInFirstThenMarksItemLiked() throws Exception {
		GalleryActivity activity = AppDriver.startGallery();
		OnlineItemsGridView grid = activity.findViewById(R.id.listViewMain);
		ImageButton like = grid.getChildAt(AppDriver.position(grid, "Garden")).findViewById(R.id.buttonLike);
		like.performClick();
		AppDriver.logIn("jane@example.com", "jane123");
		MediaServerRule.waitFor("the like", () -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.liked);

		GalleryTest.choose(activity, R.id.action_sort, "Most recent");
		GalleryTest.waitForNames(activity, "Harbour", "Garden", "Hotel lobby", "Teapot");
		assertTrue("the server keeps the like", LikesHelper.instance.isLiked(1002));
	}
}
