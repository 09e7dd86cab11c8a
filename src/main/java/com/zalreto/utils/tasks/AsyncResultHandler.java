/*
 * Callbacks for executeAsync2: error, result or cancelled, then finalize; onCancelled fires at
 * cancel time.
 */
package com.zalreto.utils.tasks;

public abstract class AsyncResultHandler <Result> {
    public void onCancelled() {};
    public abstract void postError(Exception e);
    public abstract void postExecute(Result result);

    public void postFinalize() { }
    public void postCancelled() { }
}
