/*
 * Uploads one bitmap into a single GL texture name and tracks whether it is on the GPU. load frees
 * any earlier name, creates a new one with nearest filtering and edge clamping, gets a bitmap
 * sized by the TexturesManager, uploads it and recycles the bitmap. Each GL step is checked with
 * GL.throwIfError, so a failure surfaces at the step that caused it. unload deletes the name and
 * clears the loaded flag.
 */
package com.zalreto.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class Texture implements ITexture {

	private boolean loaded;
	/**
	 * Holds the current GL name, 0 meaning none.
	 */
	private int textures[] = new int[1];
	private TexturesManager loader;
	private IBitmapFactory bitmapFactory;
	
	public Texture(TexturesManager loader, IBitmapFactory bitmapFactory) {
		if (loader == null) {
			throw new IllegalArgumentException("loader is null");
		}
		if (bitmapFactory == null) {
			throw new IllegalArgumentException("textureDataStreamFactory is null");
		}
		this.loader = loader;
		this.bitmapFactory = bitmapFactory;

	}

	@Override
	public void load(GL10 gl) throws IOException {
		// Reloading first deletes the previous GPU texture so only one name is held at a time.
		unload(gl);
		gl.glGenTextures(1, textures, 0);
		GL.throwIfError(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		GL.throwIfError(gl);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GL.throwIfError(gl);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		GL.throwIfError(gl);
		
		gl.glTexParameterf(
				GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		GL.throwIfError(gl);
		gl.glTexParameterf(
				GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		GL.throwIfError(gl);
		
	    // The manager chooses the sample size or rescales small images; an OutOfMemoryError from
	    // it propagates before this method holds any bitmap.
	    Bitmap bitmap = loader.loadBitmap(this.bitmapFactory);
	    boolean bitmapRecycled = false;
	    
	    
	    // The bitmap is recycled exactly once, in catch on failure and otherwise in finally;
	    // loaded becomes true only after a successful upload, since unload reset it.
	    try {
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	    	GL.throwIfError(gl);
	    } catch (Exception ex) {
	    	Log.e("size:", Integer.toString(bitmap.getWidth()));
	    	bitmap.recycle();
			bitmapRecycled = true;		    		
	    	throw new RuntimeException(ex);
	    } finally {
	    	if (!bitmapRecycled) {
	    		bitmap.recycle();
	    	}
	    }
	    
		loaded = true;
	}

	@Override
	public void unload(GL10 gl) {
		// Deleting name 0 before the first load is ignored by GL. The name is then forgotten, as GL
		// may hand it to another texture.
		gl.glDeleteTextures(textures.length, textures, 0);
		textures[0] = 0;
		gl.glFlush();
		loaded = false;
	}

	public void close() {
		this.bitmapFactory.close();
	}
	
	@Override
	public int getId() {
		return textures[0];
	}
	
	@Override
	public boolean isLoaded() {
		return loaded;
	}
}
