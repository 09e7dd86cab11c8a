/*
 * Exposes a window of a file as an InputStream. The underlying stream is skipped to start,
 * position counts bytes read since then, and reads report end of stream once position reaches
 * length. A negative length is replaced by the full file length rather than the bytes remaining
 * after start.
 */
package com.zalreto.utils.io;

import com.zalreto.utils.Throw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SubFileInputStream extends InputStream {
	private FileInputStream stream;
	private long position;
	private long length;
	private long start;

	public SubFileInputStream(File file) throws IOException {
		this(file, 0, -1);
	}

	public SubFileInputStream(File file, long start, long length)
			throws IOException {
		this.start = start;
		this.length = length;
		if (file == null)
			Throw.ArgumentException("file is null");
		String absolutePath = file.getAbsolutePath();
		long fileLength = file.length();
		if (length < 0)
			this.length = fileLength;
		if (start < 0)
			Throw.ArgumentException("start must be positive was: %d. file: %s",
					start, absolutePath);
		if (start > fileLength)
			Throw.ArgumentException("start (%d) is beyond file length: %s",
					start, absolutePath);
		stream = new FileInputStream(file);
		stream.skip(start);
		position = 0;
	}

	@Override
	public int read() throws IOException {
		if (position >= length)
			return -1;
		int read = stream.read();
		++position;
		return read;
	}

	@Override
	public int available() throws IOException {
		// Reports what is left of the window, narrowed to int, rather than what the file can
		// deliver without blocking.
		return (int) (length - position);
	}

	@Override
	public void close() throws IOException {
		super.close();
		stream.close();
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int available = available();
		if (available == 0)
			return -1;
		// Caps the request at the remaining window, so with 100 bytes left a count of 4096 reads
		// at most 100.
		count = Math.min(available, count);
		int read = stream.read(buffer, offset, count);
		position += read;
		return read;
	}

}
