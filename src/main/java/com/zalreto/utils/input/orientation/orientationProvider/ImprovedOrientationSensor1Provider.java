package com.zalreto.utils.input.orientation.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Orientation from the rotation vector sensor, which the system fuses from the gyroscope,
 * accelerometer and compass, for devices with a gyroscope.
 */
public class ImprovedOrientationSensor1Provider extends OrientationProvider {

	public ImprovedOrientationSensor1Provider(SensorManager sensorManager) {
		super(sensorManager);
		addSensor(Sensor.TYPE_ROTATION_VECTOR);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			SensorManager.getRotationMatrixFromVector(rotationMatrix.getMatrix(), event.values);
			notifyListener();
		}
	}
}
