/*
 * Mutable record of one download's item id, progress, state, preview link and byte counts.
 */
package com.zalreto.downloads;

public class RunningDownloadInfo {
	public int itemId;
	public float progress;
	public DownloadState state;
	public String previewLink;
	public long done;
	public long total;
}
