/*
 * Pairs the handle that can stop a running download with that download's info record, which gets
 * its item id and preview link here.
 */
package com.zalreto.downloads;

import com.zalreto.utils.tasks.Cancellable;

public class RunningDownload {
	public Cancellable cancellable;
	public final RunningDownloadInfo runningDownloadInfo = new RunningDownloadInfo();
	
	RunningDownload(Cancellable cancellable, int itemId, String previewLink)
	{
		this.cancellable = cancellable;
		runningDownloadInfo.itemId = itemId;
		runningDownloadInfo.previewLink = previewLink;
	}
}
