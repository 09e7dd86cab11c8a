/*
 * Contract for loading the preview bitmap of a variation by id, reporting either the bitmap or the
 * exception through callbacks.
 */
package com.zalreto.panorama.loader;

import android.graphics.Bitmap;

import com.zalreto.utils.alpha.Action;

public interface VariationPreviewLoader {

    void getVariationPreview(int variationId, final Action<Bitmap> onReady, final Action<Exception> onError);
}
