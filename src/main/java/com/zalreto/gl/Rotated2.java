/*
 * Draws a wrapped renderable rotated by pitch about X and then by azimuth about Y.
 */
package com.zalreto.gl;

import javax.microedition.khronos.opengles.GL10;

public class Rotated2 implements Renderable {
	private Renderable object;
	private float pitch, 
			azimuth,
			roll;

	public Rotated2(Renderable object) {
		this.object = object;
	}

	public void setRotation(float azimuth, float pitch, float roll) {
		this.azimuth = azimuth;
		this.pitch = pitch;
		this.roll = roll; 
	}

	@Override
	public void render(GL10 gl) {
		// Popping in finally keeps the rotation from leaking into later draws, even if the child
		// throws.
		gl.glPushMatrix();
		try {
			
			// Radians to degrees, e.g. a pitch of π/2 gives 90.
			float pDeg = (pitch / (float)Math.PI) * 180f,
				  azeDeg = (azimuth / (float)Math.PI) * 180f;
			
			gl.glRotatef(pDeg, 1, 0, 0);
			gl.glRotatef(azeDeg, 0, 1, 0);
			this.object.render(gl);
		} finally {
			gl.glPopMatrix();
		}
	}

}
