/*
 * Renders each non-null child in array order with the same GL object; the array is kept as passed,
 * not copied.
 */
package com.zalreto.gl;

import javax.microedition.khronos.opengles.GL10;

public class Composite implements Renderable {
	private Renderable[] children;

	public Composite(Renderable[] a_children) {
		children = a_children;
	}

	@Override
	public void render(GL10 a_gl) {
		for (Renderable child : children) {
			if (child != null) {
				child.render(a_gl);
			}
		}
	}

}
