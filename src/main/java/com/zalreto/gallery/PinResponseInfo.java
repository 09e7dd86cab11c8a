/*
 * Plain holder for a PIN lookup result: item info, preview link and password.
 */
package com.zalreto.gallery;

import com.zalreto.controls.Zalreto360ItemInfo;

public class PinResponseInfo {
	public Zalreto360ItemInfo info;
	public String previewLink;
	public String password;
}
