/*
 * Anything that draws itself into the given GL10 context.
 */
package com.zalreto.gl;

import javax.microedition.khronos.opengles.GL10;

public interface Renderable {
	public void render(GL10 gl);
}
