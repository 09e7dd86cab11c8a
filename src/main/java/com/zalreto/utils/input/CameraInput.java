package com.zalreto.utils.input;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;

import com.zalreto.gl.math.Float2;
import com.zalreto.gl.math.Float3;
import com.zalreto.utils.input.orientation.orientationProvider.AccelerometerCompassProvider;
import com.zalreto.utils.input.orientation.orientationProvider.ImprovedOrientationSensor1Provider;
import com.zalreto.utils.input.orientation.orientationProvider.OrientationProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * interpreting touch/sensor input including scrolling, zooming and
 * orientation changes in order to move a camera inside an OpenGl scene
 */
public class CameraInput implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
		android.view.GestureDetector.OnGestureListener, OrientationProvider.OrientationChangeListener {

	private CameraInputListener listener;
	private ScaleGestureDetector scaleGestureDetector;
	private GestureDetector gestureDetector;

	private float initialZoom;
	private float zoom = 56f;

	private boolean useSensor;
	private float azimuthOffset;
	private float azimuth;
	private float pitch;
	private float roll;
	private float sensorAzimuth;
	/**
	 * Set when the sensor is turned on, until the first update fixes azimuthOffset.
	 */
	private boolean sensorOffsetPending;

	private Float2 previousFocal;
	private float initialScale;
	private int orientation;

	private float[] lastGeoMagnetic;
	private float[] lastGravity;

	@SuppressWarnings("deprecation")
	private Sensor[] orientationSensors;
	private boolean sensorAvailable;
	private SensorManager sensorManager;
	private OrientationProvider orientationProvider;

	/**
	 * @param context used to create gesture detectors and sensor manager
	 */
	public CameraInput(Context context) {
		scaleGestureDetector = new ScaleGestureDetector(context, this);
		gestureDetector = new GestureDetector(context, this);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		PackageManager pm = context.getPackageManager();
		boolean compassSensor = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		boolean gyroscopeSensor = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
		sensorAvailable = compassSensor || gyroscopeSensor;


		// Only the provider choice depends on the gyroscope. sensorAvailable is also true with a
		// compass alone.
		if(gyroscopeSensor){
				// This device has a gyroscope!
				orientationProvider = new ImprovedOrientationSensor1Provider(sensorManager);
		} else {
			orientationProvider = new AccelerometerCompassProvider(sensorManager);
		}

		orientationProvider.setListener(this);
	}

	/**
	 * implemented by user to receive notifications when camera is moved
	 */
	public interface CameraInputListener {
		void onCameraMove(Float3 cameraRot, float zoom);
	}

	/**
	 * add a listener to this object
	 */
	public void setListener(CameraInputListener listener) {
		this.listener = listener;
	}

	/**
	 * should be used to set the current orientation of the device
	 *
	 * @param orientation the display rotation, Surface.ROTATION_0 to Surface.ROTATION_270
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * sets a view that will receive touch events in order to provide scrolling and zooming
	 */
	public void setTouchView(View view) {
		view.setOnTouchListener(this);
	}

	/**
	 * gets the current zoom of the camera
	 */
	public float getZoom() {
		return zoom;
	}

	/**
	 * indicates whether sensors can be used to change the camera view
	 */
	public boolean isSensorAvailable() {
		return sensorAvailable;
	}

	/**
	 * sets whether sensors should be used to rotate the camera view
	 */
	public void useSensor(boolean value) {
		useSensor = value;
		if (!useSensor) {
			// Turning the sensor off folds the offset into azimuth so the view does not jump. Roll
			// is reset because touch input never changes it.
			azimuth += azimuthOffset;
			azimuthOffset = 0;
			roll = 0;

			orientationProvider.stop();
		} else {
			orientationProvider.start();
			// Turning the sensor on keeps the heading where it was: the shown azimuth is
			// sensorAzimuth + offset, so azimuth 1.0 with sensorAzimuth 0.4 gives offset 0.6. The
			// stopped provider stored no sensorAzimuth, so the offset is taken at the first update.
			sensorOffsetPending = true;
		}
	}

	/**
	 * implementation of OnTouchListener
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		scaleGestureDetector.onTouchEvent(ev);
		// Only one-finger events go to the gesture detector, so a two-finger pinch does not also
		// scroll. Two-finger panning happens through onScale instead.
		if (ev.getPointerCount() == 1) {
			gestureDetector.onTouchEvent(ev);
		}
		// The event is always consumed so that the view keeps sending the rest of the gesture.
		return true;
	}

	/**
	 * implementation of ScaleGestureDetector.OnScaleGestureListener
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Moving the pinch focus pans the camera. The delta is negated to match onScroll's
		// distance sign (previous minus current).
		scroll(-(detector.getFocusX() - previousFocal.x), -(detector.getFocusY() - previousFocal.y));
		previousFocal = new Float2(detector.getFocusX(), detector.getFocusY());
		// Zoom moves against the pinch: initialZoom 56, initialScale 1 and factor 2 give 28, which
		// is then clamped to 30. The range is always 30 to 100.
		zoom = initialZoom * (initialScale / detector.getScaleFactor());
		if (zoom < 30) {
			zoom = 30;
		}
		if (zoom > 100) {
			zoom = 100;
		}

		updateViewOrientation();
		return false;
	}

	/**
	 * implementation of ScaleGestureDetector.OnScaleGestureListener
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	/**
	 * implementation of ScaleGestureDetector.OnScaleGestureListener
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// This must run before onScale, which reads previousFocal, initialScale and initialZoom.
		// Returning true lets the detector go on with the pinch.
		previousFocal = new Float2(detector.getFocusX(), detector.getFocusY());
		initialScale = detector.getScaleFactor();
		initialZoom = zoom;
		return true;
	}

	/**
	 * implementation of GestureDetector.OnGestureListener
	 */
	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * implementation of GestureDetector.OnGestureListener
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * implementation of GestureDetector.OnGestureListener
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * implementation of GestureDetector.OnGestureListener
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * implementation of GestureDetector.OnGestureListener
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		scroll(distanceX, distanceY);
		updateViewOrientation();
		return true;
	}

	/**
	 * implementation of GestureDetector.OnGestureListener
	 */
	@Override
	public void onLongPress(MotionEvent e) {

	}


	private void scroll(float dx, float dy) {
		// Converts pixels to radians, scaled by zoom: at zoom 56, 100 px gives about 0.156. A
		// wider zoom turns faster per pixel.
		float coeff = zoom / 36000;
		if (useSensor) {
			// While the sensor drives the camera, touch only shifts the heading; pitch comes from
			// the sensor.
			azimuthOffset += dx * coeff;
		} else {
			azimuth += dx * coeff;
			pitch += dy * coeff;
			// keep pitch slightly inside +/- PI/2
			if (pitch > 1.5706964f) {
				pitch = 1.5706964f;
			}
			if (pitch < -1.5706964f) {
				pitch = -1.5706964f;
			}
		}
	}

	private void updateViewOrientation() {
		// The listener must be set before any gesture or sensor update reaches this point.
		listener.onCameraMove(new Float3(azimuth + azimuthOffset, pitch, roll), zoom);
	}


	private static int usedAxisPermutation = 0;

	/**
	 * permutations of sensor axes
	 */
	@SuppressWarnings("deprecation")
	private static int[][] axisPermutations = buildAxisPermutations();

	@SuppressWarnings("deprecation")
	private static int[][] buildAxisPermutations() {
		int[] modes = new int[] { SensorManager.AXIS_X, SensorManager.AXIS_Y,
				SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X,
				SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_Z };
		// Six axes taken as ordered pairs of distinct values give 6 * 5 = 30 entries, including
		// opposite pairs such as X with MINUS_X.
		int count = modes.length * (modes.length - 1);
		int index = 0;
		int[][] result = new int[count][];
		for (int i = 0; i < modes.length; i++) {
			for (int j = 0; j < modes.length; j++) {
				if (modes[i] != modes[j]) {
					result[index++] = new int[] { modes[i], modes[j] };
				}
			}
		}
		return result;
	}

	/**
	 * readable names of the sensor axes
	 */
	@SuppressWarnings("deprecation")
	private static Map<Integer, String> axisNames = buildAxisNames();

	@SuppressWarnings("deprecation")
	private static Map<Integer, String> buildAxisNames() {
		Map<Integer, String> result = new HashMap<Integer, String>();
		result.put(SensorManager.AXIS_X, "SensorManager.AXIS_X");
		result.put(SensorManager.AXIS_Y, "SensorManager.AXIS_Y");
		result.put(SensorManager.AXIS_Z, "SensorManager.AXIS_Z");
		result.put(SensorManager.AXIS_MINUS_X, "SensorManager.AXIS_MINUS_X");
		result.put(SensorManager.AXIS_MINUS_Y, "SensorManager.AXIS_MINUS_Y");
		result.put(SensorManager.AXIS_MINUS_Z, "SensorManager.AXIS_MINUS_Z");
		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onOrientationChanged() {
		// Used for any orientation value not matched below.
		int axisMode1 = SensorManager.AXIS_X;
		int axisMode2 = SensorManager.AXIS_Z;

		if (orientation == Surface.ROTATION_90) {
			axisMode1 = SensorManager.AXIS_Z;
			axisMode2 = SensorManager.AXIS_MINUS_X;
		}
		if (orientation == Surface.ROTATION_180) {
			axisMode1 = SensorManager.AXIS_MINUS_X;
			axisMode2 = SensorManager.AXIS_MINUS_Z;
		}
		if (orientation == Surface.ROTATION_270) {
			axisMode1 = SensorManager.AXIS_MINUS_Z;
			axisMode2 = SensorManager.AXIS_X;
		}

		// remapCoordinateSystem needs input and output of the same length, so the provider's
		// matrix must hold 16 values.
		float[] rawRotation = new float[16];
		float[] currentRotationMatrix = orientationProvider.getRotationMatrix().getMatrix();

		SensorManager.remapCoordinateSystem(currentRotationMatrix, axisMode1, axisMode2, rawRotation);

		float[] orientationValues = new float[3];
		SensorManager.getOrientation(rawRotation, orientationValues);

		sensorAzimuth = orientationValues[0];
		float pitchLocal = orientationValues[1];
		float rollLocal = orientationValues[2];

		if (useSensor) {
			if (sensorOffsetPending) {
				azimuthOffset += azimuth - sensorAzimuth;
				sensorOffsetPending = false;
			}
			azimuth = sensorAzimuth;
			pitch = pitchLocal;
			roll = rollLocal;
		}

		if (useSensor) {
			updateViewOrientation();
		}
	}
}
