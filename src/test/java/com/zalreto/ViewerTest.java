/*
 * Robolectric tests for the panorama, image and 3D object viewers, run against the local media
 * server that MediaServerRule starts for each test. Most tests open a named row through AppDriver,
 * build the viewer activity from the intent it returns, then poll with MediaServerRule.waitFor,
 * which idles the main looper while background loads finish. Private state (the StateFragment, the
 * GL renderer's orientation, zoom and panorama) is read with ReflectionHelpers. Because the rule
 * copies the sample content afresh and clears cookies before each test, every test starts signed
 * out and with no files written by earlier tests.
 */
package com.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalreto.controls.VariationsListControl;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto.gl.math.Float3;
import com.zalreto.panorama.GlRenderer;
import com.zalreto.panorama.Panorama;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.panorama.loader.PanoramaVariationDescriptor;
import com.zalreto.utils.alpha.Action;
import com.zalreto360.android.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Rule
	public MediaServerRule media = new MediaServerRule();

	/**
	 * Goes through the private "state" fragment, so the panorama outlives a recreated activity;
	 * openPanorama treats a non-null value as the first load being done.
	 */
	static Panorama panorama(PanoramaActivity activity) {
		PanoramaActivity.StateFragment state = ReflectionHelpers.getField(activity, "state");
		return state.panorama;
	}

	/**
	 * setup() runs the activity through create, start and resume before the wait begins.
	 */
	static PanoramaActivity openPanorama(GalleryActivity gallery, String name) throws Exception {
		Intent intent = AppDriver.open(gallery, R.id.listViewMain, name);
		PanoramaActivity viewer = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();
		MediaServerRule.waitFor("the low-res cube", () -> panorama(viewer) != null);
		return viewer;
	}

	/**
	 * The orientation field is written on the GL thread, so it is polled until set; the
	 * one-element array lets the lambda hand the value out. The tests read x as azimuth and y as
	 * pitch.
	 */
	static Float3 viewOrientation(PanoramaActivity viewer) throws Exception {
		GlRenderer renderer = ReflectionHelpers.getField(viewer, "renderer");
		Float3[] orientation = new Float3[1];
		MediaServerRule.waitFor("the GL thread", () -> {
			orientation[0] = ReflectionHelpers.getField(renderer, "orientation");
			return orientation[0] != null;
		});
		return orientation[0];
	}

	@Test
	public void onlinePanoramaLoadsVariationsAndTheirFaces() throws Exception {
		PanoramaActivity viewer = openPanorama(AppDriver.startGallery(), "Garden");
		Panorama first = panorama(viewer);
		// Garden has no night images, so the day/night checkbox stays INVISIBLE.
		assertNull(first.NightCube);
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.checkBoxDayNight).getVisibility());
		// The small progress indicator turning GONE is taken as all six faces having loaded.
		AppDriver.drawUntil(viewer, "the six faces", () -> viewer.findViewById(R.id.progressIndicatorSmall).getVisibility() == View.GONE);

		CheckBox showVariations = viewer.findViewById(R.id.checkBoxVariations);
		assertEquals(View.VISIBLE, showVariations.getVisibility());
		showVariations.performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.variationsPanel).getVisibility());
		VariationsListControl variations = viewer.findViewById(R.id.variationsControl);
		// Garden offers exactly two variations.
		assertEquals(2, variations.getAdapter().getCount());
		// Row 1 exists only after the list has laid out its children, and its preview is set only
		// when the server's image arrives.
		MediaServerRule.waitFor("the variation previews", () -> variations.getChildAt(1) != null
				&& ((ImageView) variations.getChildAt(1).findViewById(R.id.preview)).getDrawable() != null);
		variations.performItemClick(variations.getChildAt(1), 1, 1);
		// Choosing a variation replaces the Panorama object, so the wait compares references, not
		// contents.
		MediaServerRule.waitFor("variation 1", () -> panorama(viewer) != first);
		AppDriver.drawUntil(viewer, "its faces", () -> viewer.findViewById(R.id.progressIndicatorSmall).getVisibility() == View.GONE);
	}

	@Test
	public void rotatedViewerShowsThePanoramaAndAnUnreadableFileClosesIt() throws Exception {
		Intent intent = AppDriver.open(AppDriver.startGallery(), R.id.listViewMain, "Garden");
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTasks are queued in held instead of running, so the activity is recreated, as on
		// rotation, while its loads are still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<PanoramaActivity> viewer = Robolectric.buildActivity(PanoramaActivity.class, intent).setup();
		viewer.recreate();
		// Running the held tasks only now checks that results reach the renderer of the new
		// activity, not that of the destroyed one.
		GalleryTest.runHeld(held);
		GlRenderer renderer = ReflectionHelpers.getField(viewer.get(), "renderer");
		MediaServerRule.waitFor("the panorama in the rotated viewer", () -> ReflectionHelpers.getField(renderer, "panorama") != null);

		// The same intent now points at none.pano in the copied content; setup must finish the
		// activity at once and show the toast.
		intent.putExtra("path", new File(media.content, "files/none.pano").getPath());
		PanoramaActivity broken = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();
		assertTrue(broken.isFinishing());
		assertEquals("The variation could not be loaded.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void variationRowShowsItsOwnPreviewWhenAnEarlierOneComesLate() throws Exception {
		VariationsListControl variations = new VariationsListControl(RuntimeEnvironment.getApplication());
		List<Action<Bitmap>> pending = new ArrayList<Action<Bitmap>>();
		// The loader only records each ready callback, so the test decides when and in what order
		// previews arrive.
		variations.setLoader((index, ready, error) -> pending.add(ready));
		variations.addItem(new PanoramaVariationDescriptor(false, new long[7], 0, 0, 0));
		variations.addItem(new PanoramaVariationDescriptor(false, new long[7], 0, 0, 1));
		View row = variations.getAdapter().getView(0, null, variations);
		// Passing row back in for position 1 reuses it, as ListView recycling does, so row now
		// belongs to the second variation.
		variations.getAdapter().getView(1, row, variations);
		Bitmap firstPreview = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		Bitmap secondPreview = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		// The previews are delivered out of order: the second first, then the first one late.
		pending.get(1).run(secondPreview);
		pending.get(0).run(firstPreview);
		// The late first preview must not overwrite the row that now shows the second variation.
		assertEquals(secondPreview, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.preview)).getDrawable()).getBitmap());
		variations.getAdapter().getView(0, row, variations);
		// Binding row to position 0 again adds no load request; the first preview was kept when it
		// arrived.
		assertEquals("the first preview is kept for the first variation", 2, pending.size());
	}

	@Test
	public void panoramaWithNightImagesOffersTheDayNightSlider() throws Exception {
		PanoramaActivity viewer = openPanorama(AppDriver.startGallery(), "Hotel lobby");
		// Hotel lobby has night images and no variations, so only the day/night control is
		// offered.
		assertNotNull(panorama(viewer).NightCube);
		assertEquals(View.GONE, viewer.findViewById(R.id.checkBoxVariations).getVisibility());
		CheckBox night = viewer.findViewById(R.id.checkBoxDayNight);
		assertEquals(View.VISIBLE, night.getVisibility());
		night.performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.dayNight).getVisibility());
		// Twelve faces, six for the day cube and six for the night cube.
		AppDriver.drawUntil(viewer, "the twelve faces", () -> viewer.findViewById(R.id.progressIndicatorSmall).getVisibility() == View.GONE);
	}

	@Test
	public void dragTurnsAndPinchZoomsThePanorama() throws Exception {
		PanoramaActivity viewer = openPanorama(AppDriver.startGallery(), "Garden");
		GLSurfaceView view = viewer.findViewById(R.id.glView);
		AppDriver.drag(view, 400, 400, 100, 500);
		Float3 turned = viewOrientation(viewer);
		// After the drag, the azimuth must be positive and the pitch negative.
		assertTrue("azimuth moves with the drag", turned.x > 0);
		assertTrue("pitch moves with the drag", turned.y < 0);

		GlRenderer renderer = ReflectionHelpers.getField(viewer, "renderer");
		AppDriver.pinch(view, 100, 300);
		// Zoom is read on each poll because the renderer applies the pinch on its own thread.
		MediaServerRule.waitFor("the zoom", () -> (float) ReflectionHelpers.getField(renderer, "zoom") < 56f);
	}

	@Test
	public void sensorCheckboxStartsAndStopsSensorControl() throws Exception {
		// A compass feature plus an accelerometer and a magnetic field sensor let the viewer offer
		// sensor control on this host.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(compass);
		PanoramaActivity viewer = openPanorama(AppDriver.startGallery(), "Garden");
		CheckBox sensor = viewer.findViewById(R.id.checkBoxSensor);
		assertEquals(View.VISIBLE, sensor.getVisibility());

		sensor.performClick();
		PanoramaActivity.StateFragment state = ReflectionHelpers.getField(viewer, "state");
		android.hardware.SensorEventListener provider = ReflectionHelpers.getField(state.cameraInput, "orientationProvider");
		// The provider must be registered for both sensors once the checkbox is ticked.
		assertTrue(shadowOf(sensors).hasListener(provider, accelerometer));
		assertTrue(shadowOf(sensors).hasListener(provider, compass));
		// Lying flat, then tipped up toward the user: the view's pitch follows the device, and the
		// heading stays where it was when the sensor was turned on.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
				.setValues(new float[] { 20, 20, -40 }).build());
		// Gravity split evenly between y and z, 6.9 each, is a tilt of atan2(6.9, 6.9) = 45
		// degrees; the magnitude is about 9.76, close to g.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 6.9f, 6.9f }).build());
		Float3 tipped = viewOrientation(viewer);
		// Pitch must move at least 0.1 away from zero, while azimuth stays within 0.01 of zero.
		assertNotEquals(0f, tipped.y, 0.1f);
		assertEquals(0f, tipped.x, 0.01f);

		sensor.performClick();
		// Unticking calls stop, which unregisters the provider from every sensor.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void onlineImageOpensInTheImageViewer() throws Exception {
		Intent intent = AppDriver.open(AppDriver.startGallery(), R.id.listViewMain, "Sunset");
		com.zalreto.ImageViewActivity viewer = Robolectric.buildActivity(com.zalreto.ImageViewActivity.class, intent).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.photoViewPreview)).getDrawable()).getBitmap();
		// Sunset is served at 640 by 480, and the viewer shows it at that size.
		assertEquals(640, shown.getWidth());
		assertEquals(480, shown.getHeight());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.buttonSave).getVisibility());
	}

	@Test
	public void objectLoadsItsFramesAndScrollingTurnsIt() throws Exception {
		Intent intent = AppDriver.open(AppDriver.startGallery(), R.id.listViewMain, "Teapot");
		Object3dViewActivity viewer = Robolectric.buildActivity(Object3dViewActivity.class, intent).setup().get();
		// The loading bar turning GONE is taken as all 18 frames having arrived.
		MediaServerRule.waitFor("18 frames", () -> viewer.findViewById(R.id.progressBarObjectPreviewLoading).getVisibility() == View.GONE);
		ImageView image = viewer.findViewById(R.id.imageViewObject3dPreview);
		Bitmap front = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(160, front.getWidth());
		AppDriver.drag(image, 400, 300, 100, 300);
		// Scrolling swaps in another frame's bitmap; assertNotSame compares references.
		assertNotSame(front, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	@Test
	public void infoFromViewerContactsTheAuthor() throws Exception {
		Intent intent = AppDriver.open(AppDriver.startGallery(), R.id.listViewMain, "Teapot");
		ActivityController<Object3dViewActivity> viewer = Robolectric.buildActivity(Object3dViewActivity.class, intent).setup();
		viewer.get().onButtonInfoClick(null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The info dialog is shown before the activity is recreated; the dialog checked is the
		// latest one afterwards.
		viewer.recreate();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Teapot", ((TextView) info.findViewById(R.id.textViewInfoName)).getText().toString());
		assertEquals("Jane Doe", ((TextView) info.findViewById(R.id.textViewInfoBy)).getText().toString());
		// The neutral button opens the contact dialog.
		info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
		contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With every field empty, sending is refused with this message.
		assertEquals("Please fill in all fields.", AppDriver.latestDialogMessage());
		((EditText) contact.findViewById(R.id.textViewSenderEmail)).setText("sam@example.com");
		((EditText) contact.findViewById(R.id.textViewSenderName)).setText("Sam Smith");
		((EditText) contact.findViewById(R.id.textViewSenderMessage)).setText("Is it for sale? 50% & more");
		// The % and & in the message check that the text reaches the server unchanged.
		contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// messages.tsv lives in this test's own copy of the content, so it is absent until the
		// server writes the message.
		File messages = new File(media.content, "messages.tsv");
		MediaServerRule.waitFor("the message", messages::exists);
		// One tab-separated line: an item number, the sender's email, name and message.
		assertEquals("5001\tsam@example.com\tSam Smith\tIs it for sale? 50% & more\n",
				new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void likeInImageViewerLogsInOverTheImage() throws Exception {
		ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
		MediaServerRule.waitFor("the first page", () -> GalleryTest.gridNames(gallery.get()).size() > 0);
		Intent intent = AppDriver.open(gallery.get(), R.id.listViewMain, "Sunset");
		// Pausing and stopping the gallery leaves the image viewer as the only resumed activity.
		gallery.pause().stop();
		com.zalreto.ImageViewActivity viewer = Robolectric.buildActivity(com.zalreto.ImageViewActivity.class, intent).setup().get();
		// Liking while signed out brings up the sign-in, which AppDriver.logIn completes.
		viewer.onButtonLikeClick(null);
		AppDriver.logIn("jane@example.com", "jane123");
		// The like button's drawable turning into R.drawable.liked shows that the like went
		// through after sign-in.
		MediaServerRule.waitFor("the like", () -> shadowOf(((android.widget.ImageButton) viewer.findViewById(R.id.buttonLike))
				.getDrawable()).getCreatedFromResId() == R.drawable.liked);
		assertTrue(LoginHelper.instance.isLoggedIn());
		assertTrue(LikesHelper.instance.isLiked(2001));
	}
}
