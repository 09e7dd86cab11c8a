/*
 * A Square placed by rotation, scaling and translation. The wrappers are nested with translation
 * outermost, so each vertex is rotated, then scaled, then moved. Opacity, loading state and close
 * go straight to the square, not through the transform chain.
 */
package com.zalreto.gl;

import com.zalreto.gl.math.Float3;

import javax.microedition.khronos.opengles.GL10;

class TransformedSquare implements Renderable {

	private Square square;
	private Renderable renderable;

	public TransformedSquare(ITexture texture, Float3 rotate, Float3 scale, Float3 translate) {
		super();
		square = new Square(texture);
		renderable = Transform.translate(Transform.scale(Transform.rotate(square, rotate), scale), translate);
	}

	@Override
	public void render(GL10 gl) {
		renderable.render(gl);
	}

	public void setOpacity(float opacity) {
		square.setOpacity(opacity);
	}
	
	public void close(GL10 gl) {
		square.close(gl);
	}

	public boolean isLoaded() {
		return this.square.isLoaded();
	}
}
