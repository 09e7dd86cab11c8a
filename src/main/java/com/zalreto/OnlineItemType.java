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
	 * Maps the server's numeric type code, as WebApiAccessor sends it, back to the enum. Any unlisted code becomes Unknown.
	 */
	public static OnlineItemType fromCode(int code) {
		switch (code) {
		case WebApiAccessor.itemTypePanoramaCode:
			return Panorama;
		case WebApiAccessor.itemTypeImageCode:
			return Image;
		case WebApiAccessor.itemTypeProjectCode:
			return Project;
		case WebApiAccessor.itemTypeObjectCode:
			return Object;
		default:
			return Unknown;
		}
	}
}
