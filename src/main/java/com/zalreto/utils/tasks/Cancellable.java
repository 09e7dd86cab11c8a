/*
 * Handle for stopping work; dummy does nothing when cancelled.
 */
package com.zalreto.utils.tasks;

public interface Cancellable {
    public static final Cancellable dummy = new Cancellable() {
        @Override
        public void cancel() {

        }
    };

    public void cancel();
}
