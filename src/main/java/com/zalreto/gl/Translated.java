/*
 * Draws a wrapped renderable shifted by a fixed offset; the pop in finally keeps the offset from
 * leaking into later draws, even when the child throws.
 */
package com.zalreto.gl;

import com.zalreto.gl.math.Float3;

import javax.microedition.khronos.opengles.GL10;

public class Translated implements Renderable {
	private Renderable object;
	private Float3 translate;

	public Translated(Renderable object, Float3 translate) {
		super();
		this.object = object;
		this.translate = translate;
	}

	@Override
	public void render(GL10 gl) {
		gl.glPushMatrix();
		try {
			gl.glTranslatef(translate.x, translate.y, translate.z);
			this.object.render(gl);
		} finally {
			gl.glPopMatrix();
		}
	}

}
