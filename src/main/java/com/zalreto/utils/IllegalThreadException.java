/*
 * Unchecked exception, with or without a message, that Throw.threadException raises.
 */
package com.zalreto.utils;

public class IllegalThreadException extends RuntimeException {
    public IllegalThreadException(String detailMessage) {
        super(detailMessage);
    }

    public IllegalThreadException() {
        super();
    }
}
