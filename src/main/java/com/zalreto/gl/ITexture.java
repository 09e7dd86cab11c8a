/*
 * Lifecycle of a GL texture: load uploads it with a GL context, unload frees it, and getId gives
 * the name to bind.
 */
package com.zalreto.gl;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public interface ITexture {
	public void load(GL10 gl) throws IOException;
	public void unload(GL10 gl);
	public int getId();
	public boolean isLoaded();
}
