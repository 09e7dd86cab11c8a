// Stand-in for PhotoView (uk.co.senab.photoview), whose published class has no swipe members;
// see stubs/README.md.
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose horizontal fling runs a runnable: a fling toward the left runs the left
 * one, a fling toward the right the right one.
 */
public class PhotoView extends ImageView {
	private Runnable leftSwipeRunnable;
	private Runnable rightSwipeRunnable;
	private final GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_CENTER);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				Runnable runnable = velocityX < 0 ? leftSwipeRunnable : rightSwipeRunnable;
				if (runnable != null)
					runnable.run();
				return true;
			}
		});
	}

	public void setLeftSwipeRunnable(Runnable runnable) {
		leftSwipeRunnable = runnable;
	}

	public void setRightSwipeRunnable(Runnable runnable) {
		rightSwipeRunnable = runnable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
