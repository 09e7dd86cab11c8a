package com.zalreto.utils.input.orientation.orientationProvider;

/**
 * A 4x4 rotation matrix in the row-major layout of SensorManager.getRotationMatrix, identity at
 * first.
 */
public class RotationMatrix {
	private final float[] matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	public float[] getMatrix() {
		return matrix;
	}
}
