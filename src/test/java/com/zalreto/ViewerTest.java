package com.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.zalreto.controls.VariationsListControl;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto.panorama.Panorama;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto360.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Rule
	public MediaServerRule media = new MediaServerRule();

	static Panorama panorama(PanoramaActivity activity) {
		PanoramaActivity.StateFragment state = ReflectionHelpers.getField(activity, "state");
		return state.panorama;
	}

	@Test
	public void onlinePanoramaLoadsVariationsAndTheirFaces() throws Exception {
		GalleryActivity gallery = AppDriver.startGallery();
		Intent intent = AppDriver.open(gallery, R.id.listViewMain, "Garden");
		PanoramaActivity viewer = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();
		MediaServerRule.waitFor("the low-res cube", () -> panorama(viewer) != null);
		Panorama first = panorama(viewer);
		assertNull(first.NightCube);
		AppDriver.drawUntil(viewer, "the six faces", () -> viewer.findViewById(R.id.progressIndicatorSmall).getVisibility() == View.GONE);

		assertEquals(View.VISIBLE, viewer.findViewById(R.id.checkBoxVariations).getVisibility());
		VariationsListControl variations = viewer.findViewById(R.id.variationsControl);
		assertEquals(2, variations.getAdapter().getCount());
		variations.performItemClick(null, 1, 1);
		MediaServerRule.waitFor("variation 1", () -> panorama(viewer) != first);
		assertNotSame(first, panorama(viewer));
	}
}
