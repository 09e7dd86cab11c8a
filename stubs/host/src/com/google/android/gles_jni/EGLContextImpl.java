// Stand-in for the platform's EGL context handle, whose own class loads the GPU's native GL
// library, which the test host (Robolectric) lacks. See stubs/README.md.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * A context handle with no GL behind it.
 */
public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long context) {
		mEGLContext = context;
	}

	@Override
	public GL getGL() {
		return null;
	}
}
