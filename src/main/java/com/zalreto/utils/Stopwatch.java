/*
 * Measures wall-clock milliseconds since construction or the last reset.
 */
package com.zalreto.utils;

public class Stopwatch {
    private long startedAt;

    public Stopwatch() {
        reset();
    }

    public void reset() {
        startedAt = System.currentTimeMillis();
    }

    /**
     * Reading does not restart the interval; only reset does.
     */
    public long getElapsed() {
        long current = System.currentTimeMillis();
        return current - startedAt;
    }
}
