package com.zalreto.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Wraps a stream so that a leading UTF-8 byte order mark can be dropped with skipBOM. Any other
 * first bytes stay in the stream.
 */
public class UnicodeBOMInputStream extends InputStream {
	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private final PushbackInputStream in;

	public UnicodeBOMInputStream(InputStream inputStream) {
		in = new PushbackInputStream(inputStream, UTF8_BOM.length);
	}

	/**
	 * Drops the byte order mark at the current position, if there is one.
	 */
	public UnicodeBOMInputStream skipBOM() throws IOException {
		byte[] head = new byte[UTF8_BOM.length];
		int read = 0;
		int count;
		while (read < head.length && (count = in.read(head, read, head.length - read)) != -1)
			read += count;
		boolean isBom = read == head.length;
		for (int i = 0; isBom && i < head.length; i++)
			isBom = head[i] == UTF8_BOM[i];
		if (!isBom && read > 0)
			in.unread(head, 0, read);
		return this;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return in.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
