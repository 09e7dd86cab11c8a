/*
 * Decodes a low-resolution image strip once and returns six bitmap factories, each cutting one
 * equal-width face out of it. The decoded bitmap is shared through a reference-counted handle that
 * starts at six, and each factory's close decrements it, so the bitmap is recycled after all six
 * are closed. Calling getBitmaps again recycles the previous bitmap immediately.
 */
package com.zalreto.panorama.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalreto.gl.CubeElements;
import com.zalreto.gl.IBitmapFactory;
import com.zalreto.utils.io.InputStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PreviewBitmapsCutter {
	private InputStreamFactory streamFactory;
	
	public PreviewBitmapsCutter(InputStreamFactory input){
		streamFactory = input;
	}
	
	private Bitmap bitmap;
	
	private static class RefCountedBitmapHandle
	{
		private int count;
		public Bitmap bitmap;
		
		public void decrement(){
			count--;
			if (count == 0){
				bitmap.recycle();
			}
		}
	}
	
	public CubeElements<IBitmapFactory> getBitmaps() throws IOException{
		if (bitmap != null){
			bitmap.recycle();
			bitmap = null;
		}
		ArrayList<IBitmapFactory> factories = new ArrayList<IBitmapFactory>();
		InputStream underlying = streamFactory.getData();
		bitmap = BitmapFactory.decodeStream(underlying);
		underlying.close();
		
		if (bitmap == null)
		{
			// decodeStream returns null when the data cannot be decoded.
			throw new RuntimeException("wtf!");
		}
		
		RefCountedBitmapHandle bitmapHandle = new RefCountedBitmapHandle();
		bitmapHandle.bitmap = bitmap;
		bitmapHandle.count = 6;
		
		// the preview is a horizontal strip of six faces; each factory cuts one of them
		factories.add(new CutterFactory(3, bitmapHandle));
		// The strip positions are listed in the element order passed to CubeElements.make, not
		// left to right.
		factories.add(new CutterFactory(5, bitmapHandle));
		factories.add(new CutterFactory(1, bitmapHandle));
		factories.add(new CutterFactory(0, bitmapHandle));
		factories.add(new CutterFactory(2, bitmapHandle));
		factories.add(new CutterFactory(4, bitmapHandle));
		
		return CubeElements.make(factories);
	}
	
	private static class CutterFactory implements IBitmapFactory {
		public int index;
		public RefCountedBitmapHandle sourceBitmap;
		
		private CutterFactory(int indexValue, RefCountedBitmapHandle sourceBitmapValue){
			index = indexValue;
			sourceBitmap = sourceBitmapValue;
		}

		@Override
		public Bitmap load(BitmapFactory.Options options) throws IOException {
			Bitmap bitmap = sourceBitmap.bitmap;
			
			// Example: a strip 600 pixels wide gives 100-pixel faces, and index 3 starts at x =
			// 300; integer division drops any leftover columns. The options argument is not used.
			int faceWidth = bitmap.getWidth() / 6;
			int faceLeft = index * faceWidth;
			
			return Bitmap.createBitmap(bitmap, faceLeft, 0, faceWidth, bitmap.getHeight());
		}

		@Override
		public void close() {
			sourceBitmap.decrement();
		}
	}
}
