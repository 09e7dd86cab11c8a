/*
 * Base callback class for download and local-item events. Every method is an empty default, so
 * subclasses override only the events they need; LocalItemsManager calls them on each registered
 * listener.
 */
package com.zalreto.downloads;

import com.zalreto.controls.DownloadedZalreto360Item;

public abstract class DownloadListener {

	public void onItemDownloadProgress(RunningDownloadInfo runningDownloadInfo) {
	}
	
	public void onItemDownloadStarted(RunningDownloadInfo runningDownloadInfo) {
	}

	public void onItemDownloadStopped(RunningDownloadInfo runningDownloadInfo) {
	}

	public void onItemDeleted(DownloadedZalreto360Item item) {
	}

	public void onLocalItemDiscovered(LocalItemDescriptor localItemDescriptor) {
	}
}
