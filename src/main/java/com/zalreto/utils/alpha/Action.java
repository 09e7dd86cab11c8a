/*
 * Callback that takes one argument of type T and returns nothing.
 */
package com.zalreto.utils.alpha;

public interface Action<T>
{
    void run(T arg);
}
