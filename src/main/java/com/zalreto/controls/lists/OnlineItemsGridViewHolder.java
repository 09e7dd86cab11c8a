/*
 * Per-row references to the child views of a gallery row, filled once by
 * OnlineItemsGridViewBase.initViewHolder, plus the preview bitmap currently shown.
 */
package com.zalreto.controls.lists;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalreto.controls.Zalreto360Item;

class OnlineItemsGridViewHolder<T extends Zalreto360Item> extends ViewHolder<T> {
    public TextView textViewName;
    public TextView textViewAuthor;
    public TextView textViewAuthorStatic;
    public ImageView imageViewPreview;
    public ImageView imageViewTypeMarker;
    public View progressIndicator;
    public ProgressBar progressBarDownloading;
    public ImageButton likeButton;
    public View panelDownloadProgress;
    public TextView textViewDownloadedBytes;
    /**
     * Kept so the next bind can recycle it after the preview view is cleared.
     */
    public Bitmap previewBitmap;
    public ImageView downloadedIndicator;
}
