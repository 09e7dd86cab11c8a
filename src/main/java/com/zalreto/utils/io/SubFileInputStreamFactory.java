/*
 * Keeps a file, start and length, and builds a fresh SubFileInputStream from them on every getData
 * call after logging them. The one-argument constructor passes start 0 and length -1, which means
 * the whole file.
 */
package com.zalreto.utils.io;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SubFileInputStreamFactory implements InputStreamFactory {
	private File file;
	private long start;
	private long length;

	public SubFileInputStreamFactory(File file, long start, long length) {
		this.file = file;
		this.start = start;
		this.length = length;
	}
	
	public SubFileInputStreamFactory(File file) {
		this(file, 0, -1);
	}

	@Override
	public InputStream getData() throws IOException {
		Log.d("SubFileInputStreamFactory", "creating subFile: " + file.getPath() + " start: " + start + " length: " + length); 
		return new SubFileInputStream(file, start, length);
	}

}
