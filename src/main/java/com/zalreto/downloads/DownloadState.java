/*
 * States recorded on a download's info; LocalItemsManager sets Completed after a successful load
 * and Cancelled on cancel.
 */
package com.zalreto.downloads;

public enum DownloadState {

	Running,
	Completed, 
	Cancelled
}
