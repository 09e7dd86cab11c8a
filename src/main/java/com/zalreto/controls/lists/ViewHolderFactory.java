/*
 * Declares a single factory method that builds a holder of type H around an existing row view.
 */
package com.zalreto.controls.lists;

import android.view.View;

public interface ViewHolderFactory<T, H extends ViewHolder<T>> {

	H make(View view);
}
