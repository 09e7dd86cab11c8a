/*
 * Preloader for 3D objects that fetches nothing up front. A background task waits 400 ms and then
 * posts onCompleted to the main thread. The shown code never touches intentExtras and never calls
 * onError.
 */
package com.zalreto;

import android.content.Context;
import android.os.Bundle;

import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.alpha.Function;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.tasks.AsyncResultHandler;
import com.zalreto.utils.tasks.Cancellable;
import com.zalreto.utils.tasks.CancellationToken;

public class Object3dDataPreloader extends DataPreloader {
	private int id;
	
	public Object3dDataPreloader( Context _context, int _id ) {
		super(_context);
		id = _id;
	}

	@Override
	public Cancellable startLoading ( final Bundle intentExtras, final Runnable onCompleted, final Action<Exception>onError ) {
		AsyncContext async = new AsyncContext();
		final MainLoopDispatcher mainDispatcher = new MainLoopDispatcher(context); 
		// The returned Cancellable comes from executeAsync2 on a fresh AsyncContext.
		return async.executeAsync2( mainDispatcher, new Function<Object>() {
			public Object run( CancellationToken token ) throws Exception {
				Thread.sleep(400);
				// onCompleted is posted from inside the task, not from postExecute; both
				// result-handler methods are empty.
				mainDispatcher.dispatch(new Runnable() {
					public void run() {
						onCompleted.run();
					}
				});
				return null;
			}
		}, new AsyncResultHandler<Object>() {
			public void postExecute( Object dummy ) {
			}
			public void postError( Exception exp ) {
			}
		} );
	}
}
