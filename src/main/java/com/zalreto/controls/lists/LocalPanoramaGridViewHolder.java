package com.zalreto.controls.lists;

import com.zalreto.controls.DownloadedZalreto360Item;

/**
 * Binds the holder to DownloadedZalreto360Item; adds no fields.
 */
class LocalPanoramaGridViewHolder extends OnlineItemsGridViewHolder<DownloadedZalreto360Item> {
}
