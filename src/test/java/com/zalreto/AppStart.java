/*
 * Runs a single test that sets the zalreto.server property to a locally started server unless it
 * was set from outside. The test builds the gallery and waits until every child row of the grid
 * shows a bitmap. It then prints state read from the action bar, drawer and grid, and draws the
 * decor view into a Bitmap written as PNG. finally undoes only what the test itself set up.
 */
package com.zalreto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.zalreto.controls.lists.OnlineItemsGridView;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto360.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: the replacement media server (unless zalreto.server names one),
 * then TheApp and the launcher activity as Android starts them. Prints what the screen shows and
 * saves a picture of the window as target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		MediaServer server = null;
		if (System.getProperty("zalreto.server") == null) {
			server = new MediaServer(new File("stubs/media-server/content"), 0);
			// The server's base URL is published through the property before the gallery is built.
			System.setProperty("zalreto.server", server.getBaseUrl());
		}
		try {
			GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
			OnlineItemsGridView grid = gallery.findViewById(R.id.listViewMain);
			MediaServerRule.waitFor("the Online list and its thumbnails", () -> {
				// No children yet counts as not ready, so an empty grid cannot pass the loop below
				// with nothing to check.
				if (grid.getChildCount() == 0)
					return false;
				for (int i = 0; i < grid.getChildCount(); i++) {
					if (!AppDriver.showsBitmap(grid.getChildAt(i).findViewById(R.id.preview)))
						return false;
				}
				return true;
			});
			System.out.println("Server: " + System.getProperty("zalreto.server"));
			System.out.println("Title: " + gallery.getSupportActionBar().getTitle());
			ListView drawer = gallery.findViewById(R.id.lvDrawer);
			List<String> entries = GalleryTest.drawerTitles(gallery);
			for (int i = 0; i < entries.size(); i++)
				System.out.println("Drawer: " + entries.get(i) + (drawer.isItemChecked(i) ? " (selected)" : ""));
			for (String name : GalleryTest.gridNames(gallery))
				System.out.println("Grid: " + name);

			View window = gallery.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size. createBitmap throws on a width or
			// height of 0.
			Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			File file = new File("target/app-start.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the window: " + file.getAbsolutePath());
		} finally {
			// A server named from outside is left running and its property is kept. Only a server
			// this test started is stopped, and only then is the property cleared.
			if (server != null) {
				server.stop();
				System.clearProperty("zalreto.server");
			}
		}
	}
}
