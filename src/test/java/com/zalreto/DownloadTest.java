/*
 * Tests saving items from the media server, which MediaServerRule provides for each test. Each
 * test starts saves through a viewer's save button or directly on LocalItemsManager. It then
 * checks the notifications, the Downloading list at drawer position 3, the files under the local
 * path, and the Downloaded list at position 0. Helpers read posted notifications through
 * Robolectric's NotificationManager shadow. They also build a minimal item info to start a
 * download and wait on isItemDownloaded for an id.
 */
package com.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalreto.controls.DownloadingGridView;
import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.downloads.DownloadStartInfo;
import com.zalreto.downloads.LocalItemDescriptor;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.downloads.RunningDownloadInfo;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto360.android.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public MediaServerRule media = new MediaServerRule();

	/**
	 * Returns every notification posted so far. The tests read index 0 as the one for the first
	 * saved item.
	 */
	static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	static String title(Notification notification) {
		// Throws a NullPointerException if the notification has no title extra.
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	static File local(String path) {
		// Resolves a path against LocalItemsManager's local path. For example,
		// local("Images/2001") is the saved image with id 2001.
		return new File(LocalItemsManager.getInstance().getLocalPath(), path);
	}

	/**
	 * Selects the Downloading entry and builds its list at once, before the main looper runs the
	 * downloads' completions.
	 */
	static DownloadingGridView showDownloading(GalleryActivity gallery) {
		ListView drawer = gallery.findViewById(R.id.lvDrawer);
		// Drawer position 3 is Downloading. executePendingTransactions commits the fragment now,
		// so its grid exists for findViewById.
		drawer.performItemClick(null, 3, 3);
		gallery.getSupportFragmentManager().executePendingTransactions();
		return gallery.findViewById(R.id.gridViewDownloading);
	}

	static void download(int id, OnlineItemType type, String name) throws Exception {
		startDownload(id, type, name);
		// Returns once the manager reports the id as downloaded.
		MediaServerRule.waitFor(name, () -> LocalItemsManager.getInstance().isItemDownloaded(id));
	}

	static void startDownload(int id, OnlineItemType type, String name) throws Exception {
		Zalreto360ItemInfo info = new Zalreto360ItemInfo();
		info.id = id;
		info.itemType = type;
		info.name = name;
		// The text fields are set to empty strings, so none of them is null.
		info.brand = info.description = info.pin = info.author = "";
		// The preview link is the base URL directly followed by thumbs/<id>.png, for example
		// thumbs/2001.png.
		LocalItemsManager.getInstance().startDownloading(new DownloadStartInfo(info, "", System.getProperty("zalreto.server") + "thumbs/" + id + ".png"));
	}

	@Test
	public void savingShowsProgressThenStoresItemUnderItsFolder() throws Exception {
		GalleryActivity gallery = AppDriver.startGallery();
		PanoramaActivity panorama = Robolectric.buildActivity(PanoramaActivity.class, AppDriver.open(gallery, R.id.listViewMain, "Hotel lobby")).setup().get();
		ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, AppDriver.open(gallery, R.id.listViewMain, "Sunset")).setup().get();
		// Both saves start before either finishes, so both appear in the Downloading list below.
		panorama.onButtonSaveClick(null);
		image.onButtonSaveClick(null);

		// The first notification belongs to the panorama, which was saved first.
		assertEquals("Downloading Hotel lobby", title(notifications().get(0)));
		assertEquals(2, showDownloading(gallery).getAdapter().getCount());

		// The wait counts local items of any type, so it covers both the panorama and the image.
		MediaServerRule.waitFor("both downloads", () -> LocalItemsManager.getInstance().getAllLocalPanoramas().length == 2);
		// A panorama is stored under Pano/ and an image under Images/, each named by its id. An
		// image gets an .info file beside it.
		assertTrue(local("Pano/1001").isFile());
		assertTrue(local("Images/2001").isFile());
		assertTrue(local("Images/2001.info").isFile());
		// The same notification index now carries the finished title.
		assertEquals("Hotel lobby downloaded", title(notifications().get(0)));
		ListView drawer = gallery.findViewById(R.id.lvDrawer);
		// Position 0 is Downloaded, which must list both saved items.
		drawer.performItemClick(null, 0, 0);
		gallery.getSupportFragmentManager().executePendingTransactions();
		assertEquals(2, ((AdapterView<?>) gallery.findViewById(R.id.listViewMain)).getAdapter().getCount());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		GalleryActivity gallery = AppDriver.startGallery();
		ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, AppDriver.open(gallery, R.id.listViewMain, "Sunset")).setup().get();
		image.onButtonSaveClick(null);
		DownloadingGridView downloading = showDownloading(gallery);
		// Row 0's view is built straight from the adapter to reach its cancel button.
		downloading.getAdapter().getView(0, null, downloading).findViewById(R.id.buttonCancelDownload).performClick();

		// Cancelling clears the running list and its notification at once.
		assertTrue(LocalItemsManager.getInstance().getDownloadingItems().isEmpty());
		assertTrue(notifications().isEmpty());
		// The pause and looper idle give any late transfer time to finish and post. Without them
		// the checks below could pass before a write happened.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(LocalItemsManager.getInstance().isItemDownloaded(2001));
		assertFalse(local("Images/2001").exists());
	}

	@Test
	public void notificationTapOpensDownloadingThenTheFinishedItem() throws Exception {
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		MediaServerRule.waitFor("the first page", () -> GalleryTest.gridNames(controller.get()).size() > 0);
		ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, AppDriver.open(controller.get(), R.id.listViewMain, "Sunset")).setup().get();
		image.onButtonSaveClick(null);
		// getSavedIntent unwraps the notification's PendingIntent. Delivering it with newIntent to
		// the running gallery must select entry 3, Downloading.
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		controller.newIntent(tap);
		assertEquals(3, GalleryTest.checkedEntry(controller.get()));
		// The same intent, used to start a new gallery, must also select Downloading.
		assertEquals("with a viewer on top, a new gallery", 3, GalleryTest.checkedEntry(Robolectric.buildActivity(GalleryActivity.class, tap).setup().get()));

		MediaServerRule.waitFor("the download", () -> LocalItemsManager.getInstance().isItemDownloaded(2001));
		// After completion the notification's intent opens the saved image, which is 640 pixels
		// wide.
		Intent finished = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		ImageViewActivity opened = Robolectric.buildActivity(ImageViewActivity.class, finished).setup().get();
		assertEquals(640, ((BitmapDrawable) ((ImageView) opened.findViewById(R.id.photoViewPreview)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aDownloadThatCannotBeReadLeavesTheDownloadingList() throws Exception {
		// Overwrites the panorama file in the rule's content folder with text, so reading the
		// download of 1002 fails.
		Files.write(new File(media.content, "files/1002.pano").toPath(), "not a panorama".getBytes());
		GalleryActivity gallery = AppDriver.startGallery();
		startDownload(1002, OnlineItemType.Panorama, "Garden");
		DownloadingGridView downloading = showDownloading(gallery);
		// The row is present before the failure is handled. The wait below then expects it to be
		// removed.
		assertEquals(1, downloading.getAdapter().getCount());
		MediaServerRule.waitFor("the stopped download", () -> downloading.getAdapter().getCount() == 0);
		assertFalse(LocalItemsManager.getInstance().isItemDownloaded(1002));
	}

	@Test
	public void downloadingRowShowsOnlyItsOwnPreview() throws Exception {
		// The grid is built on its own, with the gallery only as its context.
		DownloadingGridView grid = new DownloadingGridView(AppDriver.startGallery());
		RunningDownloadInfo sunset = new RunningDownloadInfo();
		sunset.previewLink = System.getProperty("zalreto.server") + "thumbs/2001.png";
		RunningDownloadInfo missing = new RunningDownloadInfo();
		// The test expects the preview load for this link to fail.
		missing.previewLink = System.getProperty("zalreto.server") + "thumbs/none";
		grid.addItem(sunset);
		grid.addItem(missing);
		View row = grid.getAdapter().getView(0, null, grid);
		MediaServerRule.waitFor("the preview", () -> AppDriver.showsBitmap(row.findViewById(R.id.preview)));
		// Row 0's view is reused for item 1. The failed load must not leave item 0's bitmap in
		// that view.
		grid.getAdapter().getView(1, row, grid);
		MediaServerRule.waitFor("the failed preview", () -> ShadowToast.showedToast("A preview could not be loaded."));
		assertFalse(AppDriver.showsBitmap(row.findViewById(R.id.preview)));
	}

	@Test
	public void downloadedListOpensSwipesAndDeletes() throws Exception {
		// All three items are saved before the gallery starts, so it opens on Downloaded instead
		// of Online.
		download(2001, OnlineItemType.Image, "Sunset");
		download(2002, OnlineItemType.Image, "Harbour");
		download(1001, OnlineItemType.Panorama, "Hotel lobby");
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		GalleryActivity gallery = controller.get();
		assertEquals("opens on Downloaded", 0, GalleryTest.checkedEntry(gallery));
		AdapterView<?> grid = gallery.findViewById(R.id.listViewMain);
		assertEquals(3, grid.getAdapter().getCount());

		// The order is read from the manager, so the test knows which image comes first in the
		// grid.
		LocalItemDescriptor[] items = LocalItemsManager.getInstance().getAllLocalPanoramas();
		// Position 2 is expected to be the panorama. Its NightCube must load once the viewer has
		// read it.
		grid.performItemClick(null, 2, 2);
		PanoramaActivity panorama = Robolectric.buildActivity(PanoramaActivity.class, AppDriver.startedActivity(gallery)).setup().get();
		MediaServerRule.waitFor("the local panorama", () -> ViewerTest.panorama(panorama) != null);
		assertNotNull(ViewerTest.panorama(panorama).NightCube);

		grid.performItemClick(null, 0, 0);
		ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, AppDriver.startedActivity(gallery)).setup().get();
		ImageView photo = image.findViewById(R.id.photoViewPreview);
		// Item 2001 is 640 wide and 2002 is 480, together 1120. Whichever is first, the other is
		// 1120 minus its width.
		int firstWidth = items[0].getItemInfo().id == 2001 ? 640 : 480;
		assertEquals(firstWidth, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		// Dragging left by 300 pixels shows the other image. Dragging back restores the first.
		AppDriver.drag(photo, 400, 300, 100, 300);
		assertEquals(1120 - firstWidth, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		AppDriver.drag(photo, 100, 300, 400, 300);
		assertEquals(firstWidth, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// A long click on position 2 offers to delete the panorama. The gallery is recreated
		// before the confirm button is pressed, so the deletion must reach the new activity's
		// grid.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		controller.recreate();
		grid = controller.get().findViewById(R.id.listViewMain);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The recreated grid lists the two remaining images, and the panorama's file is gone.
		assertEquals(2, grid.getAdapter().getCount());
		assertFalse(local("Pano/1001").exists());
	}
}
