package com.zalreto.utils.input.orientation.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Orientation from the accelerometer (gravity) and the magnetic field sensor (north), for
 * devices without a gyroscope.
 */
public class AccelerometerCompassProvider extends OrientationProvider {
	private float[] gravity;
	private float[] geomagnetic;

	public AccelerometerCompassProvider(SensorManager sensorManager) {
		super(sensorManager);
		addSensor(Sensor.TYPE_ACCELEROMETER);
		addSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values.clone();
		}
		// The matrix needs both readings; until then it stays as it was.
		if (gravity != null && geomagnetic != null
				&& SensorManager.getRotationMatrix(rotationMatrix.getMatrix(), null, gravity, geomagnetic)) {
			notifyListener();
		}
	}
}
