/*
 * Full-screen viewer for one image item, with save, info and like buttons. The path, password,
 * item info and preview link come from the launching intent. They are kept, along with the decoded
 * bitmap, in a retained fragment, so a configuration change reuses them without decoding again.
 * For items already saved or being saved, the save button is hidden and left and right swipes step
 * through the locally stored images. Otherwise the save button starts a download through
 * LocalItemsManager.
 */
package com.zalreto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.zalreto.controls.OnlineItemInfoDialog;
import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.downloads.DownloadStartInfo;
import com.zalreto.downloads.ImageLocalItemDescriptor;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.utils.BitmapHelper;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

public class ImageViewActivity extends FragmentActivity {
	/**
	 * Headless fragment that holds the viewer's data; setRetainInstance keeps the same instance
	 * when the activity is re-created.
	 */
	public static class StateFragment extends Fragment {
		public String imagePath;
		public Zalreto360ItemInfo info;
		public Bitmap image;
		public String password;
		public String previewLink;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
	private StateFragment state;

	private static final String LOG_TAG = ImageViewActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginHelper.currentActivity = this;
		FragmentManager manager = getSupportFragmentManager();
		state = (StateFragment)manager.findFragmentByTag("state");
		// The intent is read and the file decoded only on first creation; on re-creation the
		// fragment found by tag already holds both.
		if ( state == null ) {
			state = new StateFragment();
			manager.beginTransaction().add(state, "state").commit();

			Intent intent = getIntent();
			state.imagePath = intent.getStringExtra("path");
			state.password = intent.getStringExtra("password");
			state.info = intent.getParcelableExtra("item_info");
			state.previewLink = intent.getStringExtra("previewLink");
			scaleImageProperly();
		}
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_view_activity);
		likeButton = (ImageButton)findViewById(R.id.buttonLike);
		
		PhotoView pv = (PhotoView)findViewById(R.id.photoViewPreview);
		pv.setImageBitmap(state.image);
		
		buttonSave = findViewById(R.id.buttonSave);
		// Swipes are wired only for items LocalItemsManager knows, because the neighbouring images
		// are looked up there by item id.
		if ( LocalItemsManager.getInstance().isItemDownloadedOrDownloading(state.info.id) ) {
			buttonSave.setVisibility(View.GONE);
			pv.setLeftSwipeRunnable(new Runnable() {
				public void run() {
					swipeLeft();
				}
			});
			pv.setRightSwipeRunnable(new Runnable() {
				public void run() {
					swipeRight();
				}
			});
		}
		else {
			buttonSave.setVisibility( View.VISIBLE );
		}
	}
	
	private void swipeLeft() {
		// Moves to the next stored image; a null result means there is none, and the current image
		// stays.
		ImageLocalItemDescriptor img = LocalItemsManager.getInstance().getNextImage(state.info.id);
		if ( img == null ) {
			return;
		}
		changeImage(img);
	}
	
	private void swipeRight() {
		// Moves to the previous stored image; on null nothing changes.
		ImageLocalItemDescriptor img = LocalItemsManager.getInstance().getPreviousImage(state.info.id);
		if ( img == null ) {
			return;
		}
		changeImage(img);
	}
	
	/**
	 * Updates path and info in the state, decodes the new file and shows the resulting bitmap.
	 */
	private void changeImage( ImageLocalItemDescriptor img ) {
		state.imagePath = img.getPath();
		state.info = img.getItemInfo();
		scaleImageProperly();
		PhotoView pv = (PhotoView)findViewById(R.id.photoViewPreview);
		pv.setImageBitmap(state.image);
	}
	
	/**
	 * Decodes the file, retrying after each OutOfMemoryError with inSampleSize one higher (1, then
	 * 2, then 3, and so on). It then swaps in BitmapHelper's copy sized to the maximum texture
	 * size and recycles the unscaled bitmap.
	 */
	private void scaleImageProperly() {
		boolean success = false;
		int sampleSize = 1;
		while ( !success ) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				state.image = BitmapFactory.decodeFile(state.imagePath,
						options);
				Bitmap scaled = BitmapHelper.scaleToMaxTextureSize(state.image);
				// When BitmapHelper returns null, the decoded bitmap is kept as it is.
				if (scaled != null) {
					state.image.recycle();
					state.image = scaled;
				}
				success = true;
			} catch (OutOfMemoryError error) {
				sampleSize++;
				continue;
			}
		}
	}
	
	private View buttonSave;
	/**
	 * The button is hidden before the download starts; if starting throws an IOException, the
	 * error is only logged and the button stays hidden.
	 */
	public void onButtonSaveClick( View view ) {
		buttonSave.setVisibility( View.GONE );
		try {
			LocalItemsManager.getInstance().startDownloading( new DownloadStartInfo( state.info, state.password, state.previewLink ) );
		} catch (IOException e) {
			Log.e(LOG_TAG,"",e);
		}
	}
	
	public void onButtonInfoClick( View view ) {
		FragmentManager fm = getSupportFragmentManager();
		OnlineItemInfoDialog d = new OnlineItemInfoDialog();
		d.setInfo(state.info);
		d.show(fm, null);
	}
	
	private ImageButton likeButton;
	/**
	 * The runnable is handed to LoginHelper.requireLogin; when it runs, it sends the like to the
	 * server, records it in LikesHelper and switches the button to the liked drawable.
	 */
	public void onButtonLikeClick( View view ) {
		LoginHelper.instance.requireLogin(new Runnable() {
			public void run() {
				new WebApiAccessor( ImageViewActivity.this, new AsyncContext() ).likeItem(state.info.id);
				LikesHelper.instance.setLike(state.info.id);
				likeButton.setImageDrawable(getResources().getDrawable(R.drawable.liked));
			}
		});
	}
}
