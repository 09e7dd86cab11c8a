/*
 * Static helpers that always throw: an IllegalArgumentException with a String.format message, or
 * an IllegalThreadException.
 */
package com.zalreto.utils;

public class Throw {
    public static void ArgumentException(String text, Object... args) {
        throw new IllegalArgumentException(String.format(text, args));
    }

    public static void threadException(String message) {
        throw new IllegalThreadException(message);
    }
}
