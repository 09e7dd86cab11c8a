/*
 * Supplies ViewHolderAdapter with the row layout id, new holders, one-time setup of each inflated
 * view, and binding of the current item.
 */
package com.zalreto.controls.lists;

import android.view.View;

public interface ViewHolderInfoProvider<T, H extends ViewHolder<T>> {
	int getItemViewResourceIdPublic();

	H makeHolderPublic();

	void initViewHolderPublic(H holder, View view);

	void showDataPublic(H holder);
}
