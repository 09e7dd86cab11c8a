/*
 * Static helpers that drive the app from Robolectric tests. startGallery builds the gallery and
 * returns once its first page has arrived. open and startedActivity turn a grid tap into the
 * intent the gallery starts. drawUntil feeds the viewer's renderer GL callbacks through a proxy
 * GL10. drag and pinch build timed touch sequences, and the dialog helpers read or fill the most
 * recent AlertDialog. The GL proxy is the only state the helpers share.
 */
package com.zalreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.zalreto.controls.OnlineZalreto360Item;
import com.zalreto.controls.lists.OnlineItemsGridView;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto.panorama.GlRenderer;
import com.zalreto360.android.R;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a user and the device do to the app in the tests: start the gallery, tap grid items, and
 * draw frames on a GL10 that stands in for the GPU, which Robolectric lacks.
 */
public class AppDriver {
	/**
	 * This is a dynamic proxy. Every GL10 method returns 0 if it returns int, false if it returns
	 * boolean, and null for any other return type, so the renderer's GL calls have no effect.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);

	static GalleryActivity startGallery() throws Exception {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		OnlineItemsGridView grid = gallery.findViewById(R.id.listViewMain);
		// Returns only after the adapter holds at least one item, so callers can look items up by
		// name at once.
		MediaServerRule.waitFor("the first page", () -> grid.getAdapter().getCount() > 0);
		return gallery;
	}

	static int position(AdapterView<?> grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Compares against the exact name in the item's info. If two items share a name, the
			// first one wins.
			if (((OnlineZalreto360Item) grid.getAdapter().getItem(i)).getInfo().name.equals(name))
				return i;
		}
		throw new AssertionError(name + " is not in the grid");
	}

	/**
	 * Taps the named item and returns the intent of the viewer it opens.
	 */
	static Intent open(GalleryActivity gallery, int gridId, String name) throws Exception {
		AdapterView<?> grid = gallery.findViewById(gridId);
		int position = position(grid, name);
		// Clicks with no row view and passes the position as the id too.
		grid.performItemClick(null, position, position);
		return startedActivity(gallery);
	}

	static Intent startedActivity(Activity activity) throws Exception {
		// peekNextStartedActivity leaves the intent queued while the condition is checked.
		// getNextStartedActivity then removes it, so a later call sees the activity started after
		// this one.
		MediaServerRule.waitFor("an activity to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Draws frames on the stand-in GPU, on the view's GL thread, until the condition holds.
	 */
	static void drawUntil(Activity viewer, String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		GlRenderer renderer = ReflectionHelpers.getField(viewer, "renderer");
		GLSurfaceView view = viewer.findViewById(R.id.glView);
		view.queueEvent(() -> {
			// These calls go through queueEvent so they run on the view's GL thread, ahead of any
			// frame queued below. The size used is 480x800.
			renderer.onSurfaceCreated(GL, null);
			renderer.onSurfaceChanged(GL, 480, 800);
		});
		MediaServerRule.waitFor(what, () -> {
			// A frame is queued on every check, so frames keep being drawn until the condition
			// holds.
			view.queueEvent(() -> renderer.onDrawFrame(GL));
			return condition.call();
		});
	}

	/**
	 * Fills the login dialog that is showing and presses its login button.
	 */
	static void logIn(String email, String password) {
		// Runs pending main-looper work first, so the dialog is showing when it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextUsername)).setText(email);
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown or the latest one has no message.
		return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * A one-finger drag across the view in ten steps.
	 */
	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long start = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int step = 1; step <= 10; step++) {
			// Each move comes 20 ms after the previous one. For example, a drag from x 400 to 100
			// puts step 3 at 400 + (-300)*3/10 = 310, at start+60.
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0));
		}
		// The finger lifts at 220 ms, after the last move at 200 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/**
	 * Two fingers around the view's centre moving from one distance apart to another.
	 */
	static void pinch(View view, float fromSpan, float toSpan) {
		long start = android.os.SystemClock.uptimeMillis();
		// The first finger goes down alone (count 1), at x 240 - fromSpan/2.
		view.dispatchTouchEvent(twoFingers(start, start, MotionEvent.ACTION_DOWN, 1, fromSpan));
		// Pointer index 1 is shifted into the action bits, so the event reports that the second
		// pointer went down.
		view.dispatchTouchEvent(twoFingers(start, start + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fromSpan));
		for (int step = 1; step <= 10; step++)
			view.dispatchTouchEvent(twoFingers(start, start + 10 + step * 20, MotionEvent.ACTION_MOVE, 2, fromSpan + (toSpan - fromSpan) * step / 10));
		// Pointer index 1 lifts at 240 ms, 20 ms after the last move.
		view.dispatchTouchEvent(twoFingers(start, start + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, toSpan));
	}

	private static MotionEvent twoFingers(long downTime, long time, int action, int count, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The fingers sit symmetrically about x 240, one at minus and one at plus half the
			// span, both at y 400.
			coords[i].x = 240 + (i == 0 ? -span : span) / 2;
			coords[i].y = 400;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event is built with meta state 0, no buttons, precision 1 on both axes, and device,
		// edge, source and flags all 0.
		return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static boolean showsBitmap(View imageView) {
		android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) imageView).getDrawable();
		// True only when the ImageView's drawable is a BitmapDrawable that holds a bitmap. A view
		// that is not an ImageView throws ClassCastException in the cast above.
		return drawable instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap() != null;
	}
}
