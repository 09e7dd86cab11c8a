/*
 * Grid for already downloaded items. It supplies the row layout and holder type, keeps the base
 * binding unchanged and hides the like button in every row.
 */
package com.zalreto.controls.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zalreto.controls.DownloadedZalreto360Item;
import com.zalreto360.android.R;

public class DownloadedOnlineItemsGridView extends OnlineItemsGridViewBase<DownloadedZalreto360Item, LocalPanoramaGridViewHolder> {

    public DownloadedOnlineItemsGridView(Context context) {
        super(context);
    }

    public DownloadedOnlineItemsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadedOnlineItemsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getItemViewResourceId() {
        return R.layout.gallery_panorama_row;
    }

    @Override
    protected LocalPanoramaGridViewHolder makeHolder() {
        return new LocalPanoramaGridViewHolder();
    }

    @Override
    protected void initViewHolder(LocalPanoramaGridViewHolder holder, View view) {
        super.initViewHolder(holder, view);
        // Runs after the base lookup so that likeButton is already assigned; because the row view
        // is reused, the button stays hidden for every item bound to it later.
        holder.likeButton.setVisibility(GONE);
    }

    @Override
    protected void showData(LocalPanoramaGridViewHolder holder) {
        super.showData(holder);
    }
}
