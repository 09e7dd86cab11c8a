// Stand-in for PhotoView (uk.co.senab.photoview), whose published class has no swipe members;
// zoom and pan are handed on to the published PhotoViewAttacher. See stubs/README.md.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that PhotoViewAttacher zooms and pans, and whose horizontal fling runs a runnable
 * while the picture is not zoomed in: a fling toward the left runs the left one, a fling toward
 * the right the right one.
 */
public class PhotoView extends ImageView {
	private Runnable leftSwipeRunnable;
	private Runnable rightSwipeRunnable;
	private final GestureDetector gestureDetector;
	private final PhotoViewAttacher attacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		attacher = new PhotoViewAttacher(this);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (attacher.getScale() > attacher.getMinimumScale() || Math.abs(velocityX) <= Math.abs(velocityY))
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
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Null while ImageView's own constructor sets the image.
		if (attacher != null)
			attacher.update();
	}

	/**
	 * The fling is read here, ahead of the attacher's touch listener, which takes every event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
}
