/*
 * Texture whose bitmap is produced in the background through the TexturesManager's AsyncContext
 * and then turned into a GL texture in the result handler. A static semaphore with one permit is
 * shared by all instances; it is taken before the bitmap is built and released in the handler, so
 * bitmap loads and uploads run one after another. The manager is told about a finished texture, a
 * bitmap that ran out of memory, and a GL out-of-memory failure. Every load starts with unload,
 * which cancels a pending task and deletes the old GL name.
 */
package com.zalreto.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import com.zalreto.utils.alpha.Function;
import com.zalreto.utils.tasks.AsyncResultHandler;
import com.zalreto.utils.tasks.Cancellable;
import com.zalreto.utils.tasks.CancellationToken;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;

public class AsyncLoadTexture implements ITexture {

	/**
	 * Initializes texture that will be loaded from bitmap asynchronously.
	 * 
	 * @param loader
	 */
	public AsyncLoadTexture(TexturesManager loader) {
		this.loader = loader;
		// Instance number used only in log messages. It is separate from the GL name that getId
		// returns.
		id = nextTextureId++;
	}

	public void setBitmapFactory(IBitmapFactory bitmapFactory) {
		this.bitmapFactory = bitmapFactory;
	}

	private TexturesManager loader;
	/**
	 * glGenTextures and glDeleteTextures work on arrays, so the single GL name is kept in a
	 * one-element array.
	 */
	private int[] textures = new int[1];
	private final int id;

	/**
	 * Set while a load is running and reset to null by postExecute, so unload can cancel a load
	 * that has not finished.
	 */
	private Cancellable loadTask;

	@Override
	public void load(final GL10 gl) throws IOException {
		unload(gl);

		Log.w(LOG_TAG, "Loading texture :" + id);
		loadTask = loader.getAsyncContext().executeAsync2(loader.getGlThreadDispatcher(), new Function<Bitmap>() {

			@Override
			public Bitmap run(CancellationToken cancellationToken) throws Exception {
				Log.w(LOG_TAG, "Loading bitmap for texture: " + id);

				try {
					// if taken, load waits for bitmapLoadSemaphore
					bitmapLoadSemaphore.acquire();
				} catch (InterruptedException e) {
					return null;
				}

				// Checked after the wait, because a texture can be unloaded while it waits for the
				// permit.
				if (cancellationToken.isCancelled()) {
					Log.w(LOG_TAG, "Loading bitmap cancelled for: " + id);
					return null;
				}

				Bitmap bitmap = null;
				try {
					// When decoding runs out of memory, the manager gets this texture through
					// notifyReadyToLoad, and null is returned so no texture is created.
					bitmap = loader.loadBitmap(bitmapFactory);
				} catch (OutOfMemoryError e) {
					loader.notifyReadyToLoad(AsyncLoadTexture.this);
				}

				return bitmap;
			}

		}, new AsyncResultHandler<Bitmap>() {
			@Override
			public void postExecute(Bitmap bitmap) {

				if (bitmap != null) {

					try {
						Log.w(LOG_TAG, "Creating texture from bitmap :" + id);
						// Generate one texture pointer...
						gl.glGenTextures(1, textures, 0);
						// Every GL step is followed by throwIfError. A GLOutOfMemory from any step
						// jumps to notifyOutOfMemoryFailed, and loaded stays false.
						GL.throwIfError(gl);
						// Set up texture
						// Create Nearest Filtered Texture
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]); GL.throwIfError(gl);
						// Nearest filtering, plus clamp-to-edge on both axes, keeps samples at the
						// border from blending with the opposite edge.
						gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); GL.throwIfError(gl);
						gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST); GL.throwIfError(gl);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE); GL.throwIfError(gl);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE); GL.throwIfError(gl);

						// Uploads mip level 0 in the bitmap's own format. The pixel data is then
						// held by GL, so the finally block can recycle the bitmap.
						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0); GL.throwIfError(gl);
						loaded = true;

						loader.notifyAsyncTextureLoaded(AsyncLoadTexture.this);

					} catch (GLOutOfMemory e) {
						loader.notifyOutOfMemoryFailed();
					} finally {
						// Runs after a successful upload and after an out-of-memory failure, so
						// the permit is always freed for the next texture.
						if (bitmap != null)
							bitmap.recycle();
						bitmapLoadSemaphore.release();
						loadTask = null;
						
					}
				} else {
					// With a null bitmap there is nothing to upload, but the permit taken in the
					// background step still has to be released.
					bitmapLoadSemaphore.release();
					loadTask = null;
				}
			}

			@Override
			public void postCancelled() {
				bitmapLoadSemaphore.release();
				Log.w(LOG_TAG, "Creating texture cancelled:" + id);
			}

			@Override
			public void postError(Exception e) {
				bitmapLoadSemaphore.release();
				Log.w(LOG_TAG, "Error while creating texture:" + id);
			}
		});
	}

	private boolean loaded;

	@Override
	public void unload(GL10 gl) {
		if (loadTask != null) {
			loadTask.cancel();
		}

		// Before any load, textures[0] is 0, which glDeleteTextures ignores. The name is then
		// forgotten, as GL may hand it to another texture.
		gl.glDeleteTextures(textures.length, textures, 0);
		textures[0] = 0;
		// Flushes so the delete is sent to GL right away.
		gl.glFlush();

		loaded = false;
	}

	private IBitmapFactory bitmapFactory;

	@Override
	public int getId() {
		// Returns the GL texture name, which is 0 before a load and after unload.
		return textures[0];
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	public boolean hasBitmapFactory() {
		return bitmapFactory != null;
	}

	private static int nextTextureId;

	private static final String LOG_TAG = AsyncLoadTexture.class.getName();

	/**
	 * Static, so one permit covers every instance and at most one bitmap is built or uploaded at a
	 * time.
	 */
	private static Semaphore bitmapLoadSemaphore = new Semaphore(1);
}
