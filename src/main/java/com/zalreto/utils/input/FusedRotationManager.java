/*
 * Fuses accelerometer and magnetometer readings into a smoothed orientation quaternion and hands
 * it to a listener on the main thread. onSensorChanged stores a copy of each accelerometer or
 * magnetic reading and calls updateRotationMatrix, which turns the latest pair into a quaternion
 * and adds it, with the event timestamp, to a LowPassFilter2. A Timer thread reads the filter
 * every 30 ms and posts the value through a Handler to listener.onRotated. The timer starts in the
 * constructor and first fires after 1000 ms, so listener must be assigned before then.
 */
package com.zalreto.utils.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.zalreto.utils.LowPassFilter2;

import java.util.Timer;
import java.util.TimerTask;

public class FusedRotationManager implements SensorEventListener {

	private final SensorManager mSensorManager;
	/**
	 * The filter is also the lock: the sensor callback writes to it and the timer thread reads
	 * from it, both inside synchronized blocks.
	 */
	private final LowPassFilter2 lastOrientation;
	private final Timer fuseTimer;
	private float[] lastAccelerationValue;
	private float[] lastMagValue;
	public RotationEventListener listener;
	private Handler handler;

	public interface RotationEventListener {
		void onRotated(float[] rotationMatrix);
	}

	public FusedRotationManager(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		lastOrientation = new LowPassFilter2(500000000L);
		handler = new Handler(context.getMainLooper());
		fuseTimer = new Timer();
		fuseTimer.scheduleAtFixedRate(
				new TimerTask() {
					@Override
					public void run() {
						float[] rotation;
						synchronized (lastOrientation) {
							rotation = lastOrientation.getValue();
						}
						// Posting to the main looper makes onRotated run on the UI thread rather
						// than on the Timer thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onRotated(rotation);
							}
						});

					}
				}, 1000, 30);
	}

	public void registerListeners() {
		initListeners();
	}

	public void unregisterListeners() {
		mSensorManager.unregisterListener(this);
	}

	private void initListeners() {
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);

		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_GAME);

		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);
	}


	private void updateRotationMatrix(long timestamp) {
		synchronized (lastOrientation) {

			// Nothing is added until both sensors have reported at least once.
			if (null != lastAccelerationValue && null != lastMagValue && lastAccelerationValue.length != 0 && lastMagValue.length != 0) {

				float[] Rx = new float[9];
				SensorManager.getRotationMatrix(Rx, null, lastAccelerationValue, lastMagValue);

				// The rotation vector that getQuaternionFromVector takes is the quaternion's x, y, z
				// part, read off the rotation matrix (row-major, w kept positive).
				float[] vals = new float[3];
				// These are the quaternion's x, y and z parts, each taken as half the square root
				// of a diagonal combination, with its sign from an off-diagonal difference. For
				// the identity matrix, 1+1-1-1 = 0 gives 0 for all three, and
				// getQuaternionFromVector then returns w = 1. Math.max keeps float rounding from
				// passing a small negative number to sqrt, which would give NaN.
				vals[0] = Math.copySign((float) Math.sqrt(Math.max(0, 1 + Rx[0] - Rx[4] - Rx[8])) / 2, Rx[7] - Rx[5]);
				vals[1] = Math.copySign((float) Math.sqrt(Math.max(0, 1 - Rx[0] + Rx[4] - Rx[8])) / 2, Rx[2] - Rx[6]);
				vals[2] = Math.copySign((float) Math.sqrt(Math.max(0, 1 - Rx[0] - Rx[4] + Rx[8])) / 2, Rx[3] - Rx[1]);

				float[] quat = new float[4];
				SensorManager.getQuaternionFromVector(quat, vals);

				lastOrientation.add(quat, timestamp);
			}
		}
	}


	/**
	 * Reads quat as w, x, y, z and writes a row-major 3x3 matrix. Scaling by s = 2/|q|² also
	 * handles quaternions that are not unit length. An all-zero quaternion leaves s at 0, which
	 * yields the identity matrix.
	 */
	private void rotationMatrixFromQuaternion(float[] rMat, float[] quat) {

		float qw = quat[0];
		float qx = quat[1];
		float qy = quat[2];
		float qz = quat[3];
		float sqrd = qw * qw + qx * qx + qy * qy + qz * qz;

		float s = 0;
		if (sqrd > 0) {
			s = 2 / sqrd;
		}

		float X = qx * s;
		float Y = qy * s;
		float Z = qz * s;
		float wX = qw * X;
		float wY = qw * Y;
		float wZ = qw * Z;
		float xX = qx * X;
		float xY = qx * Y;
		float xZ = qx * Z;
		float yY = qy * Y;
		float yZ = qy * Z;
		float zZ = qz * Z;

		rMat[0] = 1.0f - (yY + zZ);
		rMat[1] = xY - wZ;
		rMat[2] = xZ + wY;
		rMat[3] = xY + wZ;
		rMat[4] = 1.0f - (xX + zZ);
		rMat[5] = yZ - wX;
		rMat[6] = xZ - wY;
		rMat[7] = yZ + wX;
		rMat[8] = 1.0f - (xX + yY);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {


		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// The values are copied because the framework may reuse the event.values array
				// between callbacks.
				lastAccelerationValue = new float[event.values.length];
				System.arraycopy(event.values, 0, lastAccelerationValue, 0, lastAccelerationValue.length);
				updateRotationMatrix(event.timestamp);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				lastMagValue = new float[event.values.length];
				System.arraycopy(event.values, 0, lastMagValue, 0, lastMagValue.length);
				updateRotationMatrix(event.timestamp);
				break;
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
