/*
 * Runs actions on a context's main thread by posting them through a Handler bound to its main
 * looper; init sets the shared static instance.
 */
package com.zalreto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalreto.utils.tasks.ActionDispatcher;

public class MainLoopDispatcher implements ActionDispatcher {
	private final Looper looper;
	
	public static MainLoopDispatcher instance;
	
	public static void init( Context context ) {
		instance = new MainLoopDispatcher( context );
	}
	
	/** Constructor.
	 * 
	 * @param context Context whose main looper is used.
	 */
	public MainLoopDispatcher( Context context ) {
		looper = context.getMainLooper();
	}
	
	@Override
	public long getThreadId() {
		return looper.getThread().getId();
	}

	@Override
	public void dispatch(Runnable runnable) {
		// A new Handler is made on each call; post queues the runnable and returns at once.
		new Handler(looper).post(runnable);
	}

}
