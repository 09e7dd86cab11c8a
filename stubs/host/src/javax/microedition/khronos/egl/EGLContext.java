// Stand-in for the device's EGL driver, which the test host (Robolectric) lacks and does not
// shadow: it comes before android-all on the test class path. See stubs/README.md.
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * getEGL gives one display with one configuration whose largest surface is 4096 pixels wide, as
 * a phone's GPU reports it. Calls the app does not make answer false or null.
 */
public abstract class EGLContext {
	public static final int MAX_SURFACE_SIZE = 4096;

	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					switch (method.getName()) {
					case "eglGetDisplay":
						return new EGLDisplay() {
						};
					case "eglInitialize":
						((int[]) args[1])[0] = 1;
						((int[]) args[1])[1] = 4;
						return true;
					case "eglGetConfigs":
						((int[]) args[3])[0] = 1;
						if (args[1] != null && (Integer) args[2] > 0)
							((EGLConfig[]) args[1])[0] = new EGLConfig() {
							};
						return true;
					case "eglGetConfigAttrib":
						((int[]) args[3])[0] = (Integer) args[2] == EGL10.EGL_MAX_PBUFFER_WIDTH ? MAX_SURFACE_SIZE : 0;
						return true;
					case "eglTerminate":
						return true;
					default:
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}
			});

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
