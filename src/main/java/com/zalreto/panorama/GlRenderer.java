/*
 * Draws a panorama's night and day cubes under one rotation on the GLSurfaceView render thread.
 * UI-thread setters hand GL work over through queueEvent, while orientation and zoom are read
 * fresh each frame. A deviceWasLost flag, raised on surface creation and on each new panorama,
 * makes the next frame close and reload every texture. Texture progress leaves through
 * LoadingListener as a percentage.
 */
package com.zalreto.panorama;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;
import android.widget.Toast;

import com.zalreto.gl.Composite;
import com.zalreto.gl.GL;
import com.zalreto.gl.GLOutOfMemory;
import com.zalreto.gl.Renderable;
import com.zalreto.gl.Rotated;
import com.zalreto.gl.TexturesManager;
import com.zalreto.gl.math.Float3;
import com.zalreto360.android.R;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements GLSurfaceView.Renderer, TexturesManager.TextureLoadingProgressListener
{
	public static interface LoadingListener
	{
		public void onLoadingProgress(int percent);
	}

	private Panorama panorama;

	private int width;
	private int height;

	private float zoom;

	private GLSurfaceView parent;
	private GL10 gl;

	private Rotated scene;
	private Float3 orientation;

	/**
	 * Set after an out-of-memory frame so that the next frame calls loadAsync again.
	 */
	private boolean shouldReloadAsyncTextures;
	private boolean deviceWasLost;

	private LoadingListener loadingListener;

	public GlRenderer(GLSurfaceView parent)
	{
		this.parent = parent;
	}

	public void setLoadingListener(LoadingListener listener)
	{
		this.loadingListener = listener;
	}

	public void setOrientation(Float3 orientation)
	{
		this.orientation = orientation;
	}

	public void setZoom(float zoom)
	{
		this.zoom = zoom;
	}

	public void unloadTextures()
	{
		if (gl == null)
			return;

		// Captured so the queued close acts on the panorama that is current now, even if
		// setPanorama replaces the field before the event runs.
		final Panorama finalPanorama = panorama;
		if (finalPanorama != null)
		{
			parent.queueEvent(new Runnable()
			{
				public void run()
				{
					finalPanorama.TexturesManager.closeAll(gl);
				}
			});
		}
	}

	public void setPanorama(Panorama panorama)
	{
		unloadTextures();

		this.panorama = panorama;

		if (panorama != null)
		{
			this.scene = new Rotated(new Composite(new Renderable[]{ panorama.NightCube, panorama.DayCube }), Float3.Zero);
			parent.queueEvent(new Runnable()
			{
				public void run()
				{
					// Queued so that the flag is only written on the render thread that reads it.
					deviceWasLost = true;
				}
			});

			this.panorama.TexturesManager.progressListener = this;
		}
	}

	public void onDrawFrame(GL10 gl)
	{
		if (panorama != null && !deviceWasLost)
			panorama.TexturesManager.loadAsync(gl);

		try
		{

			if (panorama != null)
			{
				if (deviceWasLost)
				{
					try
					{
						// Full reload. An IOException is only logged and both flags are still
						// cleared, so a failed reload is not retried every frame.
						panorama.TexturesManager.closeAll(gl);
						panorama.TexturesManager.loadSync(gl);
						panorama.TexturesManager.loadAsync(gl);
					}
					catch (IOException e)
					{
						Log.e("GlRenderer", "Error loading texture...", e);
					}

					deviceWasLost = false;
					shouldReloadAsyncTextures = false;
				}
				else if (shouldReloadAsyncTextures)
				{
					panorama.TexturesManager.loadAsync(gl);
					shouldReloadAsyncTextures = false;
				}
			}

			gl.glViewport(0, 0, width, height);

			// Initialize projection matrix
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Rebuilt every frame so that zoom takes effect as the field of view in degrees.
			GLU.gluPerspective(gl, zoom, (float)width / (float)height, 0.1f, 100.0f);

			// Initialize modelview matrix
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			// Clear color and depth buffers
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			gl.glLoadIdentity();

			if (scene != null)
			{
				scene.setRotation(orientation);
				scene.render(gl);
			}

			GL.throwIfError(gl);
		}
		catch (GLOutOfMemory ex)
		{
			Log.w("GLRenderer", "Caught GLOutOfMemory. Lowering textures resolution...");
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			// Closes the async textures and flags a reload. The toast goes through runOnUiThread,
			// which needs the view's context to be an Activity.
			panorama.TexturesManager.notifyOutOfMemoryFailed();
			panorama.TexturesManager.closeAsync(gl);
			shouldReloadAsyncTextures = true;

			((Activity)parent.getContext()).runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(parent.getContext(), R.string.device_memory_low_downscaling, 2000).show();
				}
			});
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// A height of 0 becomes 1 so the aspect-ratio division stays finite.
		if (height == 0)
			height = 1;

		this.width = width;
		this.height = height;

		gl.glViewport(0, 0, width, height);

		// Initialize projection matrix
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 120.0f, (float)width / (float)height, 0.1f, 100.0f);

		// Initialize modelview matrix
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// A new surface brings a new GL context, so textures reload on the next frame.
		deviceWasLost = true;
		this.gl = gl;

		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glShadeModel(GL10.GL_SMOOTH);

		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);

		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}

	public void setDayOpacity(final int percent)
	{
		parent.queueEvent(new Runnable()
		{
			public void run()
			{
				// Percent maps inversely to day opacity: 25 gives 1 - 0.25 = 0.75, and 100 gives
				// 0.
				if (panorama != null)
					panorama.DayCube.setOpacity(1 - percent / 100f);
			}
		});
	}

	public void requestRender()
	{
		parent.requestRender();
	}

	public void onTextureLoadProgress(int loadedTexturesCount, int totalTexturesCount)
	{
		if (loadingListener != null)
		{
			// Equal counts report exactly 100, which also covers 0 of 0 without dividing.
			// Otherwise 1 of 3 gives 33 after truncation.
			if (loadedTexturesCount == totalTexturesCount)
				loadingListener.onLoadingProgress(100);
			else
				loadingListener.onLoadingProgress((int) ((loadedTexturesCount * 100f) / totalTexturesCount));
		}
	}

}
