/*
 * Decodes a bitmap from a fresh stream on each call, so the bounds-only and full decodes each read
 * the data from the start.
 */
package com.zalreto.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalreto.utils.io.InputStreamFactory;

import java.io.IOException;
import java.io.InputStream;

public class SimpleBitmapFactory implements IBitmapFactory {
	private InputStreamFactory streamFactory;

	public SimpleBitmapFactory(InputStreamFactory isf) {
		streamFactory = isf;
	}
	
	@Override
	public Bitmap load(BitmapFactory.Options options) throws IOException {
		InputStream s = streamFactory.getData();
		try {
			// With inJustDecodeBounds set, this returns null and only fills the size fields of
			// options.
			return BitmapFactory.decodeStream(s, null, options);
		} finally {
			s.close();
		}
	}

	/**
	 * Nothing is held between calls, since each load closes its own stream.
	 */
	@Override
	public void close() {
		
	}

}
