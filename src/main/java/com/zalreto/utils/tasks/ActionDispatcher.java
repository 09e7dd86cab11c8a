/*
 * Runs actions on one owning thread, whose id callers can check against.
 */
package com.zalreto.utils.tasks;

public interface ActionDispatcher {
    public void dispatch(Runnable action);
    public long getThreadId();
}
