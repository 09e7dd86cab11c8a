package com.zalreto.gl;

import com.zalreto.gl.math.Float3;

import javax.microedition.khronos.opengles.GL10;

public class Rotated implements Renderable {
	private static final float RADIANS_TO_DEGREES = 180f / (float) Math.PI;

	private Renderable object;
	private Float3 rotation;

	public Rotated(Renderable object, Float3 rotation) {
		super();
		this.object = object;
		this.rotation = rotation;
	}

	public void setRotation(Float3 rotation) {
		this.rotation = rotation;
	}

	@Override
	public void render(GL10 gl) {
		// The matrix is popped in finally, so a throw while drawing still leaves the stack
		// balanced.
		gl.glPushMatrix();
		try {
			if (rotation != null) {
				float rx = rotation.x,
					  ry = rotation.y,
					  rz = rotation.z;
				
				// The order is z about Z, then y about the X axis, then x about the Y axis.
				gl.glRotatef(rz * RADIANS_TO_DEGREES, 0, 0, 1);
				gl.glRotatef(ry * RADIANS_TO_DEGREES, 1, 0, 0);
				gl.glRotatef(rx * RADIANS_TO_DEGREES, 0, 1, 0);
			}
			this.object.render(gl);
		} finally {
			gl.glPopMatrix();
		}
	}

}
