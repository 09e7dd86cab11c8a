/*
 * Source of a decoded bitmap; TexturesManager.loadBitmap calls load twice, once for bounds only
 * and once for pixels.
 */
package com.zalreto.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public interface IBitmapFactory {
	public Bitmap load(BitmapFactory.Options options) throws IOException;
	public void close();
}
