/*
 * Checks that code runs on Android's main thread, whose id is read from the main Looper once and
 * cached.
 */
package com.zalreto.utils.tasks;

import android.os.Looper;
import android.util.Log;

import com.zalreto.utils.IllegalThreadException;

public class ThreadsHelper {
	private static final String LOG_TAG = ThreadsHelper.class.getName();

	private static Long mainThreadId;
	public static void init() {
		if (mainThreadId == null) {
			mainThreadId = Looper.getMainLooper().getThread().getId();
		}
	}
	public static void assertMainThread() {
		init();
		// The cached Long unboxes here, so init() above must have set it first.
		if (Thread.currentThread().getId() != mainThreadId) {
			Log.wtf(LOG_TAG, "Code is required to be called from main thread.");
			throw new IllegalThreadException();
		}
	}
}
