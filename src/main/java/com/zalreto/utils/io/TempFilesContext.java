package com.zalreto.utils.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class TempFilesContext implements Serializable {
	public static final String ITEM_PRELOADER_PATH = "preloader_data";

	private File directory;

	/**
	 * Uses the external cache when storage is mounted, otherwise the internal cache; dirName is a
	 * subdirectory of it.
	 */
	public TempFilesContext(Context context, String dirName) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			directory = context.getExternalCacheDir();
		} else {
			directory = context.getCacheDir();
		}
		directory = new File(directory, dirName);
		directory.delete();
		directory.mkdirs();
	}

	public Runnable getOnCancelledListener() {
		return new Runnable() {
			@Override
			public void run() {
				discard();
			}
		};
	}

	public void discard() {
		directory.delete();
	}

	/**
	 * Returns null instead of throwing when the file cannot be created.
	 */
	public File createTempFile() throws IOException {
		File result = null;
		try {
			// Another context on the same folder removes it while it is empty, as its constructor
			// and discard do, so it is made again here.
			directory.mkdirs();
			result = File.createTempFile("tmp", null, directory);
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Targets the same subdirectory that preloader contexts use.
	 */
	public static void clearTempDirectory(Context context) {
		new TempFilesContext(context, ITEM_PRELOADER_PATH).discard();
	}
}
