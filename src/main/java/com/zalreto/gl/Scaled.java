/*
 * Draws a wrapped renderable with a per-axis scale applied to the current matrix.
 */
package com.zalreto.gl;

import com.zalreto.gl.math.Float3;

import javax.microedition.khronos.opengles.GL10;

public class Scaled implements Renderable {
	private Renderable object;
	private Float3 scale;

	public Scaled(Renderable object, Float3 scale) {
		super();
		this.object = object;
		this.scale = scale;
	}

	@Override
	public void render(GL10 gl) {
		// The push and the pop in finally confine the scale to this child, even when it throws.
		gl.glPushMatrix();
		try {
			gl.glScalef(scale.x, scale.y, scale.z);
			this.object.render(gl);
		} finally {
			gl.glPopMatrix();
		}
	}

}
