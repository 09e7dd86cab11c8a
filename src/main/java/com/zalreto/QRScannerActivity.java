/*
 * Full-screen camera screen that decodes preview frames with the ZBar scanner and returns the
 * first QR code it sees. The camera opens in onResume and is released in onPause. Both callbacks
 * are handed to CameraPreview with the camera. Each frame is converted from NV21 to Y800 grayscale
 * and scanned. On a QR hit the camera is released and the text goes back as the result under
 * "qr_content_string" with RESULT_OK. Each autofocus completion schedules the next autofocus two
 * seconds later while mPreviewing is true.
 */
package com.zalreto;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalreto360.android.R;

import java.util.Iterator;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRScannerActivity extends Activity {
	private Camera mCamera;
	private CameraPreview mPreview;
	Camera.AutoFocusCallback mAutoFocusCallback;
	private Handler autoFocusHandler;

	 static {
		 // Loads the native iconv library once, when the class is first loaded, before any
		 // instance exists.
		 System.loadLibrary("iconv"); 
	}
	
	private ImageScanner mScanner;

	/**
	 * Field initializers run before onCreate, so both callbacks already exist when initCamera
	 * hands them over; the scanner and handler they use are set in onCreate, before any frame or
	 * focus event can arrive.
	 */
	private Camera.PreviewCallback mPreviewCB = createPreviewCallback();
	private Camera.AutoFocusCallback mAutoFocusCB = createAutoFocusCallback();

	/**
	 * Gates the refocus loop: cleared when the camera is released so a pending delayed post does
	 * not call autoFocus.
	 */
	private boolean mPreviewing = true;

	private final Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (mPreviewing) {
				Camera camera = mCamera;
			}
		}
	};

	private static final String TAG = "ScanQRConfigActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_activity);

		mScanner = new ImageScanner();
		// A density of 3 makes ZBar scan every third pixel row and column, trading some accuracy
		// for speed.
		mScanner.setConfig(0, Config.X_DENSITY, 3);
		mScanner.setConfig(0, Config.Y_DENSITY, 3);

		autoFocusHandler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void initCamera() {
		mPreviewing = true;

		mCamera = getCamera();
		if (mCamera == null) {
			Toast.makeText(this,
					"Camera is not available at the moment. Restart Device.",
					Toast.LENGTH_LONG).show();
			finish();
		}
		mPreview = (CameraPreview) findViewById(R.id.camera_preview);
		mPreview.init(mCamera, mPreviewCB, mAutoFocusCB);
	}

	/**
	 * Opens camera id 0; if that throws, the exception is only logged and null is returned.
	 */
	private static Camera getCamera() {
		Camera c = null;
		try {
			c = Camera.open(0);
		} catch (Exception e) {
			Log.d(TAG, e + "");
		}
		Log.d(TAG, "returning camera: " + c);
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mPreviewing = false;
			// The preview surface callback is removed before the camera is released.
			mPreview.getHolder().removeCallback(mPreview);

			// The preview callback is cleared before stopPreview and release, so no frame is
			// delivered to a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			// Nulling the field makes repeat calls no-ops: after a QR hit releases the camera, the
			// onPause that follows finish() skips this block.
			mCamera = null;
		}
	}

	private Camera.AutoFocusCallback createAutoFocusCallback() {
		final Runnable doAutoFocus = new Runnable() {
			public void run() {
				if (mPreviewing) {
					mCamera.autoFocus(mAutoFocusCB);
				}
			}
		};

		return new Camera.AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
				// Each completed focus, successful or not, posts the next attempt 2000 ms later,
				// keeping focus cycling while previewing.
				autoFocusHandler.postDelayed(doAutoFocus, 2000);
			}
		};
	}

	private Camera.PreviewCallback createPreviewCallback() {
		return new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();

				// The image takes its width and height from the current preview size and the NV21
				// format of the raw frame data.
				Image barcode = new Image(size.width, size.height, "NV21");
				barcode.setData(data);

				barcode = barcode.convert("Y800");
				// scanImage returns the number of symbols found, so 0 means nothing was decoded in
				// this frame.
				int result = mScanner.scanImage(barcode);

				// A QR code as the first decoded symbol stops the camera and finishes with a
				// result; any other code leaves the camera scanning.
				if (result != 0) {
					// Only the first decoded symbol is considered
					SymbolSet symSet = mScanner.getResults();
					Iterator<Symbol> iterator = symSet.iterator();
					if (iterator.hasNext()) {
						Symbol sym = iterator.next();

						if (sym.getType() == Symbol.QRCODE) {
							mPreviewing = false;
							releaseCamera();
							String qrContentString = sym.getData();
							// The launching intent is reused as the result intent, so its existing
							// extras travel back with the QR text.
							Intent intent = getIntent();
							intent.putExtra("qr_content_string",
									qrContentString);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}
			}
		};
	}
}
