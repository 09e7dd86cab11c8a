package com.zalreto.utils.input.orientation.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device's current rotation matrix from one or more sensors and tells its listener
 * after every update. Subclasses pick the sensors and turn their events into the matrix.
 */
public abstract class OrientationProvider implements SensorEventListener {

	public interface OrientationChangeListener {
		void onOrientationChanged();
	}

	protected final SensorManager sensorManager;
	protected final List<Sensor> sensorList = new ArrayList<Sensor>();
	protected final RotationMatrix rotationMatrix = new RotationMatrix();
	private OrientationChangeListener listener;

	protected OrientationProvider(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
	}

	public void setListener(OrientationChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Registers for the sensors this provider reads; a sensor the device lacks is left out.
	 */
	public void start() {
		for (Sensor sensor : sensorList) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	public RotationMatrix getRotationMatrix() {
		return rotationMatrix;
	}

	protected void addSensor(int type) {
		Sensor sensor = sensorManager.getDefaultSensor(type);
		if (sensor != null)
			sensorList.add(sensor);
	}

	protected void notifyListener() {
		if (listener != null)
			listener.onOrientationChanged();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
