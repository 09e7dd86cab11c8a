/*
 * Maps each element of a collection through a function into a new ArrayList, in the source's
 * iteration order, leaving the source unchanged.
 */
package com.zalreto.utils;

import com.zalreto.utils.alpha.Function1;

import java.util.ArrayList;
import java.util.Collection;

public class Collections2 {
    public static <T, TOut> Collection<TOut> transform(Collection<T> src, Function1<TOut, T> transform) {
        Collection<TOut> output = new ArrayList<TOut>();
        for (T item : src) {
            output.add(transform.run(item));
        }
        return output;
    }
}
