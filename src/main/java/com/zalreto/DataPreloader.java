/*
 * Base for loaders that fill an intent's extras before a viewer opens; a subclass starts the work,
 * reports through the two callbacks and returns a handle to cancel it.
 */
package com.zalreto;

import android.content.Context;
import android.os.Bundle;

import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.tasks.Cancellable;

public abstract class DataPreloader {
	protected Context context;
	protected final MainLoopDispatcher dispatcher;

	public DataPreloader( Context _context ) {
		context = _context;
		dispatcher = new MainLoopDispatcher(context);
	}

	public abstract Cancellable startLoading ( Bundle intentExtras, Runnable onCompleted, Action<Exception>onError );
}
