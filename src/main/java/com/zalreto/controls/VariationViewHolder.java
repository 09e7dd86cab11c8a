/*
 * Keeps one variation row's preview image and the loading indicator shown until its preview
 * arrives.
 */
package com.zalreto.controls;

import android.view.View;
import android.widget.ImageView;

import com.zalreto.controls.lists.ViewHolder;
import com.zalreto.panorama.loader.PanoramaVariationDescriptor;

class VariationViewHolder extends ViewHolder<PanoramaVariationDescriptor>
{
    public ImageView preview;
    public View loadingIndicator;
}
