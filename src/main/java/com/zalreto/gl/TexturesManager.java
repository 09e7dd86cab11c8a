/*
 * Owns a scene's textures. Those made with make are loaded together by loadSync; those made with
 * makeAsync are queued by notifyReadyToLoad and uploaded by the next loadAsync. It also sizes
 * every bitmap: images wider than 300 pixels are subsampled by a factor that grows after each
 * out-of-memory failure, and narrower ones are scaled to 256×256 unless their width is a power of
 * two. Progress for async textures is reported to progressListener. Methods that touch the
 * collections synchronize on the manager.
 */
package com.zalreto.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalreto.utils.tasks.ActionDispatcher;
import com.zalreto.utils.tasks.AsyncContext;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class TexturesManager {
	private static final String LOG_TAG = TexturesManager.class.getName();
	/**
	 * Identity maps key textures by instance, not by equals.
	 */
	private IdentityHashMap<Texture, Texture> textures = new IdentityHashMap<>();
	/**
	 * The value says whether each async texture has finished loading; progress counts the true
	 * entries against all entries.
	 */
	private IdentityHashMap<AsyncLoadTexture, Boolean> asyncTextures = new IdentityHashMap<>();
	private LinkedList<ITexture> texturesToLoad = new LinkedList<>();
	private ActionDispatcher glThreadDispatcher;
	private AsyncContext asyncContext;
	private int thisLoaderImages;
	private AsyncContext textureLoadContext;
	/**
	 * Base size for the minimum-resolution test in notifyOutOfMemoryFailed.
	 */
	private int resolution = 2048;
	/**
	 * Used as inSampleSize for wide bitmaps; starts at 1 (full size) and only grows.
	 */
	private int downscaling = 1;
	public TextureLoadingProgressListener progressListener;
	
	public TexturesManager(int thisLoaderImages, ActionDispatcher glThreadDispatcher, AsyncContext asyncContext) {
		this.thisLoaderImages = thisLoaderImages;
		this.glThreadDispatcher = glThreadDispatcher;
		this.asyncContext = asyncContext;
		this.textureLoadContext = asyncContext.createChildContext();
		
	}
	
	public void setGlThreadDispatcher(ActionDispatcher glThreadDispatcher) {
		this.glThreadDispatcher = glThreadDispatcher;
	}
	
	/**
	 * Cancels pending texture loads and raises downscaling by one; 2048/16 = 128 still passes, so
	 * the call that reaches 17 returns false.
	 */
	public synchronized boolean notifyOutOfMemoryFailed() { // возвращает true если ещё можно пытаться загрузить с то меньшем размере
		this.textureLoadContext.cancel();
		downscaling++;
		return resolution / downscaling >= 128;
	}

	public AsyncContext getAsyncContext() {
		return this.asyncContext;
	}
	
	public ActionDispatcher getGlThreadDispatcher() {
		return this.glThreadDispatcher;
	}

	public synchronized void notifyAsyncTextureLoaded(AsyncLoadTexture texture) {
		asyncTextures.put(texture, true);
		TextureLoadingProgressListener listener = progressListener;
		if (listener != null) {
			int loadedCount = 0,
				texturesCount = asyncTextures.size();
			for (boolean loaded : asyncTextures.values()) {
				if (loaded) {
					loadedCount++;
				}
			}
			listener.onTextureLoadProgress(loadedCount, texturesCount);
		}
	}
	
	public synchronized void loadSync(GL10 gl) throws IOException {
		for (ITexture t : textures.keySet()) {
			t.load(gl);
		}
	}

	public synchronized void loadAsync(GL10 gl) {
		// A texture whose stream fails is logged and dropped, not requeued; any other exception
		// ends the pass before the queue is cleared.
		for (ITexture t : this.texturesToLoad) {
			try {
				t.load(gl);
			} catch (IOException e) {
				Log.e(LOG_TAG, "", e);
			}
		}
		this.texturesToLoad.clear();
	}
	
	public synchronized void closeAll(GL10 gl) {
		for (ITexture t : textures.keySet()) {
			t.unload(gl);
		}
		closeAsync(gl);
	}
	
	public synchronized void closeAsync(GL10 gl) {
		// Loaded async textures that have a bitmap factory are unloaded and requeued, so the next
		// loadAsync uploads them again.
		for (AsyncLoadTexture a : this.asyncTextures.keySet()) {
			if (a.isLoaded()) {
				a.unload(gl);
				if (a.hasBitmapFactory()) {
					this.notifyReadyToLoad(a);
				}
			}
		}
		
	}
	
	public synchronized ITexture make(IBitmapFactory bitmapFactory) {
		Texture t = new Texture(this, bitmapFactory);
		this.textures.put(t, t);
		return t;
	}
	
	public synchronized AsyncLoadTexture makeAsync() {
		AsyncLoadTexture t = new AsyncLoadTexture(this);
		this.asyncTextures.put(t, false);
		return t;
	}

	static boolean isPowerOfTwo(int x) {
		// x & (x - 1) clears the lowest set bit and is zero only for powers of two and 0, e.g. 256
		// & 255 = 0 but 300 & 299 ≠ 0.
		return (x & (x - 1)) == 0;
	}
	
	public Bitmap loadBitmap(IBitmapFactory bitmapFactory) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only pass reads the width to pick a strategy before any pixels are decoded.
		opts.inJustDecodeBounds = true;
		bitmapFactory.load(opts);
		Bitmap bitmap;
		
		// Wide images are subsampled, e.g. width 4096 with downscaling 2 decodes to about 2048.
		if (opts.outWidth > 300) {
			try {
				opts = new BitmapFactory.Options();
				opts.inSampleSize = this.downscaling;
				bitmap = bitmapFactory.load(opts);
			} catch (OutOfMemoryError ex) {
				// Frees heap, raises downscaling for later attempts, then rethrows so this load
				// still fails.
				System.gc();
				notifyOutOfMemoryFailed();
				throw ex;
			}
		}
		else {
			bitmap = bitmapFactory.load(null);
			// Only the width is tested; a 200×100 preview is stretched to 256×256.
			if (!isPowerOfTwo(bitmap.getWidth())) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 256, 256,
						true);
				bitmap.recycle();
				bitmap = scaledBitmap;
			}
		}
		
		return bitmap;
	}

	public synchronized void notifyReadyToLoad(AsyncLoadTexture t) {
		this.texturesToLoad.add(t);		
	}
	
	public interface TextureLoadingProgressListener {
		void onTextureLoadProgress(int ready, int total);
	}
}
