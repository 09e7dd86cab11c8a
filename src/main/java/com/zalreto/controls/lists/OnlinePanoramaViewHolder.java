package com.zalreto.controls.lists;

import com.zalreto.controls.OnlineZalreto360Item;

/**
 * Binds the holder to OnlineZalreto360Item; adds no fields.
 */
class OnlinePanoramaViewHolder extends OnlineItemsGridViewHolder<OnlineZalreto360Item> {
}
