/*
 * Per-row state: the row view and the item it shows.
 */
package com.zalreto.controls.lists;

import android.view.View;

public abstract class ViewHolder<T> {
    public View theView;
    public int currentPosition;
    public T currentItem;
}
