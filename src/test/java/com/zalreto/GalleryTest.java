package com.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.zalreto.controls.lists.OnlineItemsGridView;
import com.zalreto.gallery.FragmentOnline;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto360.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	@Rule
	public MediaServerRule media = new MediaServerRule();

	static List<String> drawerTitles(GalleryActivity activity) {
		ListView drawer = activity.findViewById(R.id.lvDrawer);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			titles.add(((com.zalreto.utils.android.FragmentNavigationItem) drawer.getAdapter().getItem(i)).title);
		return titles;
	}

	static List<String> gridNames(OnlineItemsGridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(((com.zalreto.controls.OnlineZalreto360Item) grid.getAdapter().getItem(i)).getInfo().name);
		return names;
	}

	@Test
	public void startOpensOnlineListInDrawer() throws Exception {
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		assertEquals(java.util.Arrays.asList("Downloaded", "Online", "My items", "Downloading", "Help"), drawerTitles(activity));
		ListView drawer = activity.findViewById(R.id.lvDrawer);
		assertEquals(1, drawer.getCheckedItemPosition());
		final OnlineItemsGridView grid = activity.findViewById(R.id.listViewMain);
		MediaServerRule.waitFor("first page", () -> grid.getAdapter().getCount() == 4);
		assertEquals(java.util.Arrays.asList("Hotel lobby", "Sunset", "Garden", "Teapot"), gridNames(grid));
	}
}
