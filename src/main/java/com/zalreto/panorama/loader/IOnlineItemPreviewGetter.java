package com.zalreto.panorama.loader;

/**
 * Exposes likeItem, which takes the id of the item to like.
 */
public interface IOnlineItemPreviewGetter {
	void likeItem(int itemId);
}
