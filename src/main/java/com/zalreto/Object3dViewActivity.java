/*
 * Shows a 3D object as 18 preview frames that the user turns by dragging sideways. A retained
 * fragment starts all 18 preview requests once and stores each arriving bitmap in its slot. It
 * counts the arrivals and hides the progress bar when all of them are in. When it is finally
 * destroyed, it cancels pending work and recycles the bitmaps. The activity maps an accumulated
 * scroll position to a frame index and shows that frame.
 */
package com.zalreto;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalreto.controls.OnlineItemInfoDialog;
import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.utils.StateFragmentBase;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

public class Object3dViewActivity extends FragmentActivity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	public static class StateFragment extends StateFragmentBase<Object3dViewActivity> {
		public Zalreto360ItemInfo info;
		public int loaded;
		public Bitmap[] loadedPreviews;
		public AsyncContext asyncContext;
		public WebApiAccessor webApiAccessor;
		public int currentIndex;
		public float x;
		public boolean progressBarHidden;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);

			// This runs in the fragment's onCreate, which happens once for a retained fragment, so
			// a rotation does not repeat the requests.
			info = getActivity().getIntent().getParcelableExtra("item_info" );
			asyncContext = new AsyncContext();
			webApiAccessor = new WebApiAccessor( getActivity(), asyncContext );
			loadedPreviews = new Bitmap[18];
			for ( int i = 0; i < 18; i++ ) {
				final int index = i;
				webApiAccessor.getObject3dPreview(info.id, i, new Action<Bitmap>() {
					@Override
					public void run(Bitmap result) {
						// Null results are skipped and not counted, so if any frame fails, loaded
						// never reaches 18 and the progress bar stays visible.
						if ( result == null ) {
							return;
						}
						loadedPreviews[index] = result;
						// The display is refreshed only when the frame that just arrived is the
						// one the user is on.
						if ( currentIndex == index ) {
							getTypedActivity().setCurrentBitmap();
						}
						++loaded;
						if ( loaded == loadedPreviews.length ) {
							progressBarHidden = true;
							getTypedActivity().progressBar.setVisibility(View.GONE);
						}
					}
				});
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// When the fragment is destroyed for good, pending requests are cancelled and every
			// loaded preview is recycled.
			asyncContext.cancel();
			for ( Bitmap preview : loadedPreviews ) {
				if ( preview != null ) {
					preview.recycle();
				}
			}
		}
	}

	private StateFragment state;
	private ImageView imageView;
	private View progressBar;
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.object_3d_view);

		FragmentManager manager = getSupportFragmentManager();
		state = (StateFragment)manager.findFragmentByTag("state");
		if ( state == null ) {
			state = new StateFragment();
			manager.beginTransaction().add(state, "state").commit();
		}
		imageView = (ImageView)findViewById(R.id.imageViewObject3dPreview);
		progressBar = findViewById(R.id.progressBarObjectPreviewLoading);
		gestureDetector = new GestureDetector(this, this);
		imageView.setOnTouchListener(this);
		if ( state.progressBarHidden ) {
			progressBar.setVisibility(View.GONE);
		}
		// On first creation the fragment's onCreate has not run yet, because commit is
		// asynchronous, so loadedPreviews is null and drawing is left to the preview callbacks.
		if ( state.loadedPreviews != null ) {
			setCurrentBitmap();
		}
	}
	
	public void onButtonInfoClick( View view ) {
		FragmentManager fm = getSupportFragmentManager();
		OnlineItemInfoDialog d = new OnlineItemInfoDialog();
		d.setInfo(state.info);
		d.show(fm, null);
	}
	
	private void setCurrentBitmap() {
		imageView.setImageBitmap(state.loadedPreviews[state.currentIndex]);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// The drag is scaled so 500 px makes one full turn and then wrapped into [0, 1), since %
		// keeps the sign. For example, x = 0.1 and a 100 px drag to the right (distanceX -100)
		// give -0.1, which wraps to 0.9; (int)(0.9*18) is index 16.
		state.x += distanceX / 500.0f;
		state.x %= 1.0f;
		if ( state.x < 0.0f ) {
			state.x += 1.0f;
		}
		int index = (int)(state.x * 18f);
		if ( index != state.currentIndex ) {
			// If the target frame has not arrived, the view is cleared and currentIndex keeps its
			// old value.
			if ( state.loadedPreviews[index] != null ) {
				state.currentIndex = index;
				setCurrentBitmap();
			}
			else {
				imageView.setImageBitmap(null);
			}
		}
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the image goes through the gesture detector, and its result tells the
		// view whether the event was consumed.
		return gestureDetector.onTouchEvent(event);
	}
}
