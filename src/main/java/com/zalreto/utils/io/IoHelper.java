/*
 * Static file and stream utilities. A cancellable buffered copy loop underlies file copy and move,
 * alongside deletion and filename helpers for extension filtering and stripping.
 */
package com.zalreto.utils.io;

import android.util.Log;

import com.zalreto.utils.tasks.CancellationToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoHelper {
	private static final String LOG_TAG = IoHelper.class.getCanonicalName();
	
	/**
	 * Copies in 16 KB chunks until read returns zero or less, or until a non-null token reports
	 * cancellation. A cancelled copy returns normally and leaves out holding only the bytes
	 * written so far.
	 */
	public static void copy(InputStream in, OutputStream out, CancellationToken cancellationToken)
			throws IOException {
		byte[] buffer = new byte[16384];
		int len;
		while ((len = in.read(buffer)) > 0
				&& (cancellationToken == null || !cancellationToken
						.isCancelled())) {
			out.write(buffer, 0, len);
		}
	}
	
	/**
	 * The source is deleted only if copy returns without throwing, and the result of the deletion
	 * is not checked.
	 */
	public static void move(File from, File to) throws IOException {
		copy(from, to);
		remove(from);
	}
	
	public static void copy(File from, File to) throws IOException {
		// Creates missing parent folders first so that FileOutputStream can open the target.
		to.getParentFile().mkdirs();
		Log.i(LOG_TAG, "Copying from " + from + " to " + to);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			copy(in, out, null);
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}
	
	public static void remove(File file) throws IOException {
		file.delete();
	}
	
	public static FilenameFilter extensionFilter(final String dottedExtension) {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(dottedExtension);
			}
		};
	}
	
	public static String removeExtension(String fileName) {
		// A name with no dot makes lastIndexOf return -1, so substring throws
		// StringIndexOutOfBoundsException; for "a.b.txt" the result is "a.b".
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}
}
