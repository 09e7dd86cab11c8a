/*
 * Read-only cancellation flag polled by running work; EMPTY never reports cancellation.
 */
package com.zalreto.utils.tasks;

public abstract class CancellationToken {
    public abstract boolean isCancelled();

    public static CancellationToken EMPTY = new CancellationToken(){
       @Override
       public boolean isCancelled() { return false; }
    };
}
