package com.zalreto;

/**
 * Kinds of items on the media server. The ordinal is written to Parcels and to the .info files of
 * saved items, so the order must not change.
 */
public enum OnlineItemType {
	Unknown,
	Panorama,
	Image,
	Project,
	Object;

	/**
	 * Maps the server's numeric type code to the enum. Any unlisted code becomes Unknown.
	 */
	public static OnlineItemType fromCode(int code) {
		switch (code) {
		case 10:
			return Panorama;
		case 20:
			return Image;
		case 30:
			return Project;
		case 50:
			return Object;
		default:
			return Unknown;
		}
	}
}
