/*
 * Checks opening items by PIN and by QR code against the local media server: the PIN dialog in the
 * gallery menu and its error messages, the dialog kept across recreation, the password prompt for
 * protected items and the scanner activity reading a code out of a camera frame. enterPin fills
 * and submits the PIN dialog, and assertOpens checks the next started activity's class and the id
 * in its item_info extra. Menu items are called through onOptionsItemSelected, and each test waits
 * on the main looper before reading the results.
 */
package com.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto360.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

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
public class PinTest {
	@Rule
	public MediaServerRule media = new MediaServerRule();

	/**
	 * Idling shows the dialog, so getLatestAlertDialog returns this one and not an earlier dialog.
	 */
	static void enterPin(GalleryActivity gallery, String pin, String password) {
		gallery.onOptionsItemSelected(GalleryTest.menu(gallery).findItem(R.id.action_pin));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextPIN)).setText(pin);
		((EditText) dialog.findViewById(R.id.editTextPINPassword)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The started activity must be the viewer class for the item's type, with the item id in its
	 * item_info extra.
	 */
	static void assertOpens(Activity from, Class<?> viewer, int id) throws Exception {
		Intent intent = AppDriver.startedActivity(from);
		assertEquals(viewer.getName(), intent.getComponent().getClassName());
		assertEquals(id, ((Zalreto360ItemInfo) intent.getParcelableExtra("item_info")).id);
	}

	@Test
	public void pinErrorsShowTheirMessages() throws Exception {
		GalleryActivity gallery = AppDriver.startGallery();
		// Insertion order fixes the order of the checks; two PINs the user may not open share one
		// message.
		Map<String, String> messages = new LinkedHashMap<String, String>();
		messages.put("ab", "Invalid PIN.");
		messages.put("NOPE99", "The item does not exist.");
		messages.put("IMG004", "You cannot access this item.");
		messages.put("IMG005", "You cannot access this item.");
		messages.put("IMG003", "Invalid password.");
		for (Map.Entry<String, String> pin : messages.entrySet()) {
			enterPin(gallery, pin.getKey(), "guess");
			MediaServerRule.waitFor(pin.getValue(), () -> pin.getValue().equals(AppDriver.latestDialogMessage()));
			// Dismissing and resetting makes the next round's latest dialog a new one, not this
			// error.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			ShadowAlertDialog.reset();
		}
		// The PIN dialog is cancelled right after submitting, and the server's error must still
		// appear.
		enterPin(gallery, "NOPE99", "guess");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MediaServerRule.waitFor("the error after the PIN dialog closed", () -> "The item does not exist.".equals(AppDriver.latestDialogMessage()));
	}

	@Test
	public void pinOpensTheViewerOfItsType() throws Exception {
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		controller.get().onOptionsItemSelected(GalleryTest.menu(controller.get()).findItem(R.id.action_pin));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The PIN dialog was open when the activity was recreated; the dialog found after idling
		// is filled and submitted.
		controller.recreate();
		GalleryActivity gallery = controller.get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) restored.findViewById(R.id.editTextPIN)).setText("IMG003");
		((EditText) restored.findViewById(R.id.editTextPINPassword)).setText("secret");
		restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertOpens(gallery, ImageViewActivity.class, 2003);
		// Lowercase pano01 is expected to open panorama 1001 with no password.
		enterPin(gallery, "pano01", "");
		assertOpens(gallery, PanoramaActivity.class, 1001);
		enterPin(gallery, "OBJ001", "");
		assertOpens(gallery, Object3dViewActivity.class, 5001);
	}

	@Test
	public void qrScanFromMenuOpensItemOrAsksForPassword() throws Exception {
		// Reports a camera so the scanner menu item can start a scan.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		GalleryActivity gallery = AppDriver.startGallery();
		// A grant that this gallery did not ask for starts no scan.
		gallery.onRequestPermissionsResult(GalleryActivity.REQUEST_ID_MULTIPLE_PERMISSIONS,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertNull(shadowOf(gallery).getNextStartedActivity());
		gallery.onOptionsItemSelected(GalleryTest.menu(gallery).findItem(R.id.action_QRScanner));
		// With no grant yet, the menu item asks for the camera permission.
		assertEquals(Manifest.permission.CAMERA, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
		// Drains whatever the permission request started, so the next read sees only the scan.
		shadowOf(gallery).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		gallery.onRequestPermissionsResult(GalleryActivity.REQUEST_ID_MULTIPLE_PERMISSIONS,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });

		Intent scan = shadowOf(gallery).getNextStartedActivity();
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
		// The scanned link carries the PIN in its pin parameter, and IMG001 opens image 2001 with
		// no password.
		shadowOf(gallery).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "https://media-server.example/?pin=IMG001"));
		assertOpens(gallery, ImageViewActivity.class, 2001);

		gallery.onOptionsItemSelected(GalleryTest.menu(gallery).findItem(R.id.action_QRScanner));
		scan = shadowOf(gallery).getNextStartedActivity();
		// IMG003 needs a password, so the password dialog comes up instead of a viewer.
		shadowOf(gallery).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "https://media-server.example/?pin=IMG003"));
		MediaServerRule.waitFor("the password dialog", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.findViewById(R.id.editTextPassword) != null;
		});
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		// An empty password only shows a toast.
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Please fill in all fields.", ShadowToast.getTextOfLatestToast());
		// Gives any request time to come back before the check that the dialog is still open.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue("an empty password is not sent", password.isShowing());
		((EditText) password.findViewById(R.id.editTextPassword)).setText("secret");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertOpens(gallery, ImageViewActivity.class, 2003);
	}

	@Test
	public void qrScannerReturnsTheCodeInACameraFrame() throws Exception {
		int width = 320, height = 240;
		BitMatrix code = new QRCodeWriter().encode("https://media-server.example/?pin=PANO01", BarcodeFormat.QR_CODE, 200, 200);
		// An NV21 frame is width * height luma bytes plus half as many chroma bytes, 115200 here;
		// 128 leaves the chroma neutral grey.
		byte[] nv21 = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				// The 200 by 200 code is drawn at offset 60, 20, so it ends at 260, 220, inside
				// the 320 by 240 frame.
				int cx = x - 60, cy = y - 20;
				boolean dark = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
				// Only the luma plane is written, black for dark modules and white elsewhere.
				nv21[y * width + x] = (byte) (dark ? 0 : 255);
			}
		QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
		// The camera the activity opened, read from its private field.
		android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(scanner, "mCamera");
		android.hardware.Camera.Parameters parameters = camera.getParameters();
		// The preview size must match the frame, or the scanner would read the bytes at the wrong
		// width.
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);
		CameraPreview preview = scanner.findViewById(R.id.camera_preview);
		// Calls surfaceCreated by hand, the way a real surface coming up would start the preview.
		shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceCreated(preview.getHolder());
		shadowOf(camera).invokePreviewCallback(nv21);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The decoded text comes back unchanged in the qr_content_string extra with RESULT_OK.
		assertEquals("https://media-server.example/?pin=PANO01", shadowOf(scanner).getResultIntent().getStringExtra("qr_content_string"));
	}
}
