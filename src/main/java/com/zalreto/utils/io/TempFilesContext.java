package com.zalreto.utils.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TempFilesContext implements Serializable {
	public static final String ITEM_PRELOADER_PATH = "preloader_data";

	private File directory;
	/**
	 * The files made here; others in the same folder may belong to another context still using them.
	 */
	private List<File> files = Collections.synchronizedList(new ArrayList<File>());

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
		synchronized (files) {
			for (File file : files)
				file.delete();
		}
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
			files.add(result);
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Targets the same subdirectory that preloader contexts use, where each item has a folder of its
	 * own.
	 */
	public static void clearTempDirectory(Context context) {
		delete(new TempFilesContext(context, ITEM_PRELOADER_PATH).directory);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
