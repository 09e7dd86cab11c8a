/*
 * Plain data holder pairing an album's numeric id with its display name.
 */
package com.zalreto;

public class UserAlbumInfo {
	public int albumId;
	public String albumName;
}
