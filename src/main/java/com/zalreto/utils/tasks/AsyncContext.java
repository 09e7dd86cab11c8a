/*
 * Runs background work and tracks each piece's Cancellable in one identity map, so a single
 * cancel() call stops everything started here. executeAsync uses AsyncTask from the main thread
 * and delivers the outcome in onPostExecute. executeAsync2 runs work on a cached thread pool and
 * hands the outcome back through an ActionDispatcher onto the caller's thread. Each task entry is
 * removed once its completion has run, while child contexts and cancel listeners stay in the map
 * until cancel().
 */
package com.zalreto.utils.tasks;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zalreto.utils.Throw;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.alpha.Function;

import java.util.IdentityHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncContext implements Cancellable {

	private static final String LOG_TAG = AsyncContext.class.getName();
	/**
	 * Per-task state shared by the worker, the completion callback and the cancel handle;
	 * cancelled is volatile because it is written on one thread and read on another.
	 */
	private static class Closure {
		private static int nextClosureId;
		public Thread thread;
		public volatile boolean cancelled;
		public final int id;
		private Closure() {
			Log.v(LOG_TAG, "Starting task: " + nextClosureId);
			this.id = nextClosureId++;
		}
	}
	/**
	 * Identity keys make each handle count once even if it overrides equals; the map is guarded by
	 * its own monitor because completions and cancel can run on different threads.
	 */
	private final IdentityHashMap<Cancellable, Cancellable> running = new IdentityHashMap<>();

	private ExecutorService threadPoolExecutor = Executors.newCachedThreadPool();

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static <T> void executeAsyncTask(AsyncTask<T,?,?> task, T... params) {
		// From Honeycomb on, plain execute runs tasks one at a time, so the parallel pool is
		// chosen explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	@SuppressWarnings("unused")
	public <Result> Cancellable executeAsync(final Function<Result> action, Action<Result> postExecute, Action<Exception> onError) {
		return executeAsync(action, postExecute, onError, null);
	}

	public <Result> Cancellable executeAsync(final Function<Result> action, final Action<Result> postExecute, final Action<Exception> onError, final Runnable onCancelled) {
		// AsyncTask has to be started from the main thread, so this check fails fast otherwise.
		ThreadsHelper.assertMainThread();
		final Closure closure = new Closure();
		final Cancellable cancellable = new Cancellable() {
			@Override
			public void cancel() {
				closure.cancelled = true;
			}
		};
		final CancellationToken token = new CancellationToken() {
			@Override
			public boolean isCancelled() {
				return closure.cancelled;
			}
		};

		executeAsyncTask(new AsyncTask<Void, Void, Result>() {
			private Exception exception;
			@Override
			protected Result doInBackground(Void... voids) {
				try {
					// A task cancelled before it starts skips the work entirely.
					if (closure.cancelled)
						return null;
					Result result = action.run(token);
					return result;
				} catch (Exception e) {
					exception = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(Result r) {
				super.onPostExecute(r);
				try {
					// An error takes precedence over cancellation; a cancelled task's result is
					// dropped and onCancelled runs instead, when one was given.
					if (exception != null)
						onError.run(exception);
					else if (!closure.cancelled) {
						postExecute.run(r);
					} else if (onCancelled != null){
						onCancelled.run();
					}
				} catch (Exception e) {
					// Callback failures are logged so that the removal below still happens.
					Log.e(LOG_TAG, "", e);
				}
				synchronized (running) {
					running.remove(cancellable);
				}
			}
		});
		// Registering after starting is fine here: onPostExecute also runs on the main thread, so
		// its removal cannot happen before this put.
		synchronized (running) {
			running.put(cancellable, cancellable);
		}
		return cancellable;
	}


	public <Result> Cancellable executeAsync2(final ActionDispatcher dispatcher, final Function<Result> executor, final AsyncResultHandler<Result> resultHandler) {
		// assert called from dispatcher thread
		final long callerThread = Thread.currentThread().getId();
		// The completion is dispatched back onto the dispatcher's thread, so the caller has to be
		// on that thread.
		if (dispatcher.getThreadId() != callerThread) {
			Throw.threadException("executeAsync2 called from wrong thread. dispatcher thread: " + dispatcher.getThreadId() + ". call thread: " + callerThread);
		}
		final Closure closure = new Closure();
		final Cancellable cancellable = new Cancellable() {
			@Override
			public void cancel() {
				Log.v(LOG_TAG, "Cancelling task: " + closure.id);
				closure.cancelled = true;
				// onCancelled fires right away on the cancelling thread; postCancelled comes later
				// through the dispatcher.
				resultHandler.onCancelled();
				// the worker thread is only known once the task has started
				Thread thread = closure.thread;
				if (thread != null) {
					// Interrupting lets blocking work end early; work can also poll the token.
					thread.interrupt();
				}
			}
		};
		final CancellationToken token = new CancellationToken() {
			@Override
			public boolean isCancelled() {
				return closure.cancelled;
			}
		};
		threadPoolExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				// Recorded so that cancel() can interrupt this worker.
				closure.thread = Thread.currentThread();
				Log.v(LOG_TAG, "Running task: " + closure.id);
				try {
					result = executor.run(token);
				} catch (Exception e) {
					// Kept in a field so the dispatched completion can see it.
					exception = e;
					Log.w(LOG_TAG, "Caught error in task.", e);
				}
				final Result finalResult = result;
				// Every outcome, cancellation included, goes back through the dispatcher, so the
				// handlers run on its thread.
				dispatcher.dispatch(new Runnable() {
					@Override
					public void run() {
						try {
							Log.v(LOG_TAG, "Completing task: " + closure.id + ". Cancelled: " + closure.cancelled);
							if (exception != null) {
								Log.v(LOG_TAG, "Notifying about task error. Task: " + closure.id + ". Error: " + exception.getMessage());
								resultHandler.postError(exception);
							} else if (!closure.cancelled) {
								Log.v(LOG_TAG, "Completing task: " + closure.id);
								resultHandler.postExecute(finalResult);
							} else {
								resultHandler.postCancelled();
							}
							// postFinalize follows whichever of the three outcomes ran, unless
							// that handler threw.
							resultHandler.postFinalize();
							synchronized (running) {
								running.remove(cancellable);
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, "Error during task completion.", e);
						}
					}
				});
			}
			private Exception exception;
		});
		synchronized (running) {
			// Registered so that this context's cancel() reaches the task.
			running.put(cancellable, cancellable);
		}

		return cancellable;
	}

	/**
	 * The child is itself a Cancellable, so cancelling this context cancels the child's tasks as
	 * well; it stays registered until then.
	 */
	public AsyncContext createChildContext() {
		AsyncContext context = new AsyncContext();
		synchronized (running) {
			running.put(context, context);
		}
		return context;
	}

	@Override
	public void cancel() {
		// Each entry is cancelled and the map emptied, so a second call does nothing unless new
		// work was added meanwhile.
		synchronized (running) {
			for (Cancellable cancellable : running.keySet()) {
				cancellable.cancel();
			}
			running.clear();
		}
	}

	/**
	 * The listener is stored as a Cancellable so cancel() runs it; it fires at most once, since
	 * cancel() clears the map.
	 */
	public void addOnCancelledListener(final Runnable onCancelled) {
		synchronized (running) {
			Cancellable cancellable = new Cancellable() {
				@Override
				public void cancel() {
					onCancelled.run();
				}
			};
			running.put(cancellable, cancellable);
		}
	}
}
