/*
 * Callback receiving the current position and total length of an I/O operation as longs.
 */
package com.zalreto.utils.io;

public interface IoProgressListener {
	void onProgress(long position, long length);
}
