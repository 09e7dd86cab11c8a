/*
 * Adapts a GLSurfaceView to ActionDispatcher: actions run through the view's queueEvent, and the
 * GL thread's id is recorded by one event queued first.
 */
package com.zalreto.gl;

import android.opengl.GLSurfaceView;

import com.zalreto.utils.tasks.ActionDispatcher;

public class GLSurfaceViewActionDispatcher implements ActionDispatcher {
	/**
	 * Stays -1 until that first event runs; volatile so other threads see the id once set.
	 */
	private volatile long threadId = -1;
	private GLSurfaceView surfaceView;

	public GLSurfaceViewActionDispatcher(GLSurfaceView view) {
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				threadId = Thread.currentThread().getId();
			}
		});
		surfaceView = view;
	}
	
	@Override
	public long getThreadId() {
		return threadId;
	}

	@Override
	public void dispatch(Runnable action) {
		surfaceView.queueEvent(action);
	}	

}
