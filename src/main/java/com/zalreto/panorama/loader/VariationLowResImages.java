/*
 * Holds a variation's low-resolution day and night image cutters; when night is null,
 * PanoramaLoadHelper builds no night cube.
 */
package com.zalreto.panorama.loader;

public class VariationLowResImages {
	public final PreviewBitmapsCutter day;
	public final PreviewBitmapsCutter night;
	
	public VariationLowResImages(PreviewBitmapsCutter dayValue, PreviewBitmapsCutter nightValue)
	{
		day = dayValue;
		night = nightValue;
	}
}
