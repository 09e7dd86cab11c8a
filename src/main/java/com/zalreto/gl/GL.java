/*
 * Turns the GL error flag into an exception: GLOutOfMemory for out of memory, and a
 * RuntimeException with GLU's text for any other error.
 */
package com.zalreto.gl;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

public class GL {
	public static void throwIfError(GL10 gl) throws GLOutOfMemory {
		int err = gl.glGetError();
		if (err == GL10.GL_OUT_OF_MEMORY) {
			throw new GLOutOfMemory();
		} else if (err != GL10.GL_NO_ERROR) {
			throw new RuntimeException(GLU.gluErrorString(err));
		}
	}
}
