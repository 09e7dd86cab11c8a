/*
 * Supplies a panorama's images asynchronously: getLowResImages reports a variation's
 * low-resolution images through a callback, and getFinalImages takes a cube of per-face actions
 * that receive full-resolution image streams.
 */
package com.zalreto.panorama.loader;

import com.zalreto.gl.CubeElements;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.io.InputStreamFactory;

public interface PanoramaLoader extends VariationPreviewLoader
{
	void getLowResImages(int variationIndex, Action<VariationLowResImages> onCompleted, Action<Exception> onError);
	
	<T extends Action<InputStreamFactory>> void getFinalImages(
			int variationIndex, final boolean isDay,
			final CubeElements<T> elements, final Action<Exception> onError);
}
