/*
 * Shared key strings for intent extras; a sender and receiver must use the same constant, as
 * PinHelper does for item info, password and preview link.
 */
package com.zalreto;

public class StringKeys {
	public static final String ITEM_INFO_EXTRA = "item_info";
	public static final String TARGET_ID_EXTRA = "target_id";
	public static final String TARGET_PATH_EXTRA = "path";
	public static final String TARGET_PASSWORD_EXTRA = "password";
	public static final String TARGET_FILES_EXTRA = "files";
	public static final String TARGET_DESCRIPTOR_EXTRA = "descriptor";
	public static final String LIKED = "liked";
	public static final String ALBUM_ID = "albumId";
	public static final String PREVIEW_LINK = "previewLink";
}
