/*
 * Grid of panorama variations whose previews come from a VariationPreviewLoader given through
 * setLoader. A bound row shows a cached preview at once, or shows the loading indicator and asks
 * the loader for the preview by position. Loaded bitmaps are cached per descriptor instance. In
 * the layout editor, init installs a loader that returns a bundled drawable and adds 20
 * placeholder items so the grid renders.
 */
package com.zalreto.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zalreto.controls.lists.BetterGridView;
import com.zalreto.panorama.loader.PanoramaVariationDescriptor;
import com.zalreto.panorama.loader.VariationPreviewLoader;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto360.android.R;

import java.util.IdentityHashMap;

public class VariationsListControl extends BetterGridView<PanoramaVariationDescriptor, VariationViewHolder>
{
    private VariationPreviewLoader loader;
    /**
     * Keys compare by reference, so two equal but separate descriptors each get their own entry.
     * Entries are only ever added in this class.
     */
    private IdentityHashMap<PanoramaVariationDescriptor, Bitmap> previewsCache =
            new IdentityHashMap<PanoramaVariationDescriptor, Bitmap>();

    public VariationsListControl(Context context)
    {
        super(context);
        init(context);
    }

    public VariationsListControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public VariationsListControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context)
    {
        // Outside the editor the loader stays null until setLoader, which must run before any row
        // is bound.
        if(isInEditMode())
        {
            loader = new VariationPreviewLoader()
            {
                @Override
                public void getVariationPreview(int index, Action<Bitmap> completed, Action<Exception> error)
                {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview);
                    completed.run(bitmap);
                }
            };

            for(int i = 0; i < 20; ++i)
            {
                addItem(new TestPanoramaData(context));
            }
        }
    }

    @Override
    protected VariationViewHolder makeHolder()
    {
        return new VariationViewHolder();
    }

    protected void initViewHolder(VariationViewHolder holder, View view)
    {
        holder.preview = (ImageView)view.findViewById(R.id.preview);
        holder.loadingIndicator = view.findViewById(R.id.variationLoadingIndicator);
    }

    protected void showData(final VariationViewHolder holder)
    {
        // A cached bitmap is shown directly, with no loader call.
        if(previewsCache.containsKey(holder.currentItem))
        {
            holder.loadingIndicator.setVisibility(View.GONE);
            holder.preview.setImageBitmap(previewsCache.get(holder.currentItem));
        }
        else
        {
            holder.loadingIndicator.setVisibility(View.VISIBLE);
            // The holder may be bound to another variation before this preview arrives.
            final PanoramaVariationDescriptor item = holder.currentItem;

            // The loader is asked by adapter position, while the result is cached under the
            // descriptor captured above.
            loader.getVariationPreview(holder.currentPosition,
                    new Action<Bitmap>()
                    {
                        @Override
                        public void run(Bitmap value)
                        {
                            // A null result caches nothing and leaves the indicator showing.
                            if (value == null)
                                return;

                            // Cached before the row check, so a bitmap for a row that has moved on
                            // is still reused when that variation is bound again.
                            previewsCache.put(item, value);
                            if (holder.currentItem != item)
                                return;

                            holder.loadingIndicator.setVisibility(View.GONE);
                            holder.preview.setImageBitmap(value);
                        }
                    },
                    new Action<Exception>()
                    {
                        @Override
                        public void run(Exception e)
                        {
                            // Logged with an empty tag and shown as a toast; the indicator stays
                            // visible.
                            Log.e("", "", e);

                            ToastNotifier.showMessage(getContext(),
                                    getContext().getString(R.string.variation_preview_load_fail));
                        }
                    }
            );
        }
    }

    /**
     * Affects later binds only; rows already bound are not reloaded.
     */
    public void setLoader(VariationPreviewLoader loader)
    {
        this.loader = loader;
    }

    public void addItem(PanoramaVariationDescriptor item)
    {
        adapter.add(item);
    }

    private class TestPanoramaData extends PanoramaVariationDescriptor
    {
        Context context;

        public TestPanoramaData(Context context)
        {
            super(false, null, 0, 0,  0);
        }
    }

    @Override
    protected int getItemViewResourceId()
    {
        return R.layout.panorama_variation_row;
    }
}
