/*
 * Sets the typeface of every span it is applied to, both for measuring and for drawing. The
 * Typeface for a name is loaded from the app's assets once and then kept in a static map that all
 * instances share, so later spans with that name reuse it.
 */
package com.zalreto.utils.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws and measures text in the font assets/fonts/&lt;name&gt;.ttf. Each font is loaded once.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	private final Typeface typeface;

	public TypefaceSpan(Context context, String typefaceName) {
		// The lock on the shared map stops two spans created at the same time for one name from
		// both loading the file, and keeps the HashMap consistent.
		synchronized (typefaces) {
			Typeface loaded = typefaces.get(typefaceName);
			if (loaded == null) {
				loaded = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
						"fonts/" + typefaceName + ".ttf");
				typefaces.put(typefaceName, loaded);
			}
			typeface = loaded;
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		paint.setTypeface(typeface);
	}
}
