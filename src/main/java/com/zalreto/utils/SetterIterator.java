/*
 * Iterator-style contract over assignable slots: check hasNext, get the next setter, or set a
 * value and advance.
 */
package com.zalreto.utils;

import com.zalreto.utils.alpha.Action;

public interface SetterIterator<T> {
    boolean hasNext();
    Action<T> getNextSetter();
    void setAndMove(T value);
}
