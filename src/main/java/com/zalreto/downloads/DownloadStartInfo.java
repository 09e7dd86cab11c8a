/*
 * Bundles what LocalItemsManager.startDownloading reads: the item's info, plus the password and
 * preview link it forwards to the download request.
 */
package com.zalreto.downloads;

import com.zalreto.controls.Zalreto360ItemInfo;

public class DownloadStartInfo {

	public Zalreto360ItemInfo info;
	public String password;
	public String previewLink;
	
	public DownloadStartInfo(Zalreto360ItemInfo info, String password, String previewLink) {
		this.info=info;
		this.password=password;
		this.previewLink=previewLink;
	}
}
