/*
 * Owns a volatile flag and hands out tokens that read it, so cancel() here is seen by every token
 * it issued.
 */
package com.zalreto.utils.tasks;

public class CancellationTokenSource {
    private volatile boolean isCancelled;

    public void cancel() {
        isCancelled = true;
    }

    public CancellationToken getToken() {
        return new CancellationToken() {
            @Override
            public boolean isCancelled() {
                return isCancelled;
            }
        };
    }
}
