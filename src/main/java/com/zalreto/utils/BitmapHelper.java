/*
 * Finds the largest pbuffer width any EGL config reports and uses it as the limit for bitmap
 * sizes. init caches that limit in a static field, and scaleToMaxTextureSize reads it to shrink
 * bitmaps with aspect ratio kept via scaleSizeToFit. decodeBitmap separately picks a power-of-two
 * sample size so large files are decoded already downsampled.
 */
package com.zalreto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BitmapHelper {


    /**
     * Stays 0 until init runs; scaleToMaxTextureSize treats 0 as unknown and returns null.
     */
    public static int maxTextureSize;

    public static void init() {
        maxTextureSize = getMaximumTextureSize();
    }

    /**
     * Opens the default EGL display, reads every config and returns the largest
     * EGL_MAX_PBUFFER_WIDTH among them, or 0 when there are no configs.
     */
    public static int getMaximumTextureSize() {
        int[] maximumTextureSize = new int[1];
        maximumTextureSize[0] = 0;

        // grab original EGL interface
        EGL10 egl = (EGL10) EGLContext.getEGL();

        // get the initial display
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // we have to initialize the display
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        // first call to eglGetConfigs with NULL config list is done to get the total number of configs available on the system:
        int[] num_configs = new int[1];
        // A null array with size 0 only fills num_configs with the count, so the array below can
        // be sized exactly.
        egl.eglGetConfigs(display, null, 0, num_configs);

        // Allocate storage for all the configs:
        EGLConfig[] configs = new EGLConfig[num_configs[0]];

        // Secondly by calling eglGetConfigs with pre-allocated space for all the configs in the system:
        egl.eglGetConfigs(display, configs, num_configs[0], num_configs);

        // Reused for each config; every config is queried and the running maximum kept.
        int[] value = new int[1];
        for (int i = 0; i < num_configs[0]; i++) {
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            if (maximumTextureSize[0] < value[0]) {
                maximumTextureSize[0] = value[0];
            }
            Log.i("BitmapHelper", Integer.toString(value[0]));
        }
        // Releases the display initialized above, now that the queries are done.
        egl.eglTerminate(display);
        Log.i("BitmapHelper", "Maximum GL texture size: " + Integer.toString(maximumTextureSize[0]));
        return maximumTextureSize[0];
    }

    /**
     * Returns a scaled copy only when a side exceeds the cached limit; null means the limit is
     * unknown or the bitmap already fits, so the caller keeps the original.
     */
    public static Bitmap scaleToMaxTextureSize(Bitmap inputBitmap) {
        if (maxTextureSize == 0) {
            return null;
        }
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        if (width > maxTextureSize || height > maxTextureSize) {
            Point newSize = scaleSizeToFit(new Point(width, height), new Point(maxTextureSize, maxTextureSize));
            Bitmap bitmap = Bitmap.createScaledBitmap(inputBitmap, newSize.x, newSize.y, true);
            return bitmap;
        }
        return null;
    }

    private static float log2(float x) {
        return (float) (Math.log(x) / Math.log(2.0));
    }

    /**
     * Reads only the bounds first, then decodes with a power-of-two sample size. Example:
     * 3000x2000 with maxSize 1024 gives ceil(log2 3000)=12 and floor(log2 1024)=10, so
     * inSampleSize is 2^2=4 and the result is about 750x500.
     */
    public static Bitmap decodeBitmap(final String pathName, final int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // Width must exceed maxSize, while height reaching maxSize already counts.
        if (options.outWidth > maxSize || options.outHeight >= maxSize) {
            final int curSizePow = (int) Math.ceil(log2(Math.max(options.outWidth, options.outHeight)));
            final int maxSizePow = (int) Math.floor(log2(maxSize));
            final int sampleSizePow = curSizePow - maxSizePow;
            options.inJustDecodeBounds = false;
            options.inSampleSize = (int) Math.pow(2, sampleSizePow);
            return BitmapFactory.decodeFile(pathName, options);
        }
        // Within the limit, the file is decoded at full size with default options.
        return BitmapFactory.decodeFile(pathName);
    }

    /**
     * Scales by the smaller of the two ratios so both sides fit. Example: src 4000x2000 into
     * 2048x2048 gives min(0.512, 1.024)=0.512, so 2048x1024.
     */
    public static Point scaleSizeToFit(final Point src, final Point dest) {
        final double scale = Math.min((float) dest.x / (float) src.x, (float) dest.y / (float) src.y);
        final int criteriaX = (int) Math.round(src.x * scale);
        final int criteriaY = (int) Math.round(src.y * scale);
        // Rounding can give 0 for very thin shapes, so each side is kept at least 1 pixel.
        final int x = criteriaX == 0 ? 1 : criteriaX;
        final int y = criteriaY == 0 ? 1 : criteriaY;
        return new Point(x, y);
    }
}
