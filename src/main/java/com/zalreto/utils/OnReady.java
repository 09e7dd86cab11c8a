/*
 * Single-method contract that takes an Action callback to be handed a T.
 */
package com.zalreto.utils;

import com.zalreto.utils.alpha.Action;

public interface OnReady<T> {
    void onReady(Action <T> callback);
}
