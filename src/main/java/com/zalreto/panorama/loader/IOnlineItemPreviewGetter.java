package com.zalreto.panorama.loader;

/**
 * Exposes likeItem, which takes the new rating as an int.
 */
public interface IOnlineItemPreviewGetter {
	void likeItem(int ratingNew);
}
