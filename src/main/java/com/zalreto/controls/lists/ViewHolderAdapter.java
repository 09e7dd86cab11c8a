/*
 * Adapts an ArrayAdapter to the view-holder pattern. getView inflates a row only when no recycled
 * view is given, asks the provider for a holder, stores that holder as the view's tag, and lets
 * the provider set up child views once. When a view is recycled, getView reads its holder back
 * from the tag, records the position, and rebinds only when the item at that position is a
 * different object from the one the holder last showed.
 */
package com.zalreto.controls.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class ViewHolderAdapter<T, H extends ViewHolder<T>> extends
		ArrayAdapter<T> {

	private LayoutInflater inflater;
	private ViewHolderInfoProvider<T, H> infoProvider;

	public ViewHolderAdapter(Context c, ViewHolderInfoProvider<T, H> infoProvider) {
		// Resource id 0 is passed because rows are inflated here from the provider's layout, not
		// by ArrayAdapter itself.
		super(c, 0);

		this.infoProvider = infoProvider;
		this.inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Forces a rebind of the row whatever item it holds; the view must come from getView so that
	 * its tag carries a holder.
	 */
	public void notifyItemChanged(View view) {
		H holder=getHolder(view);
		infoProvider.showDataPublic(holder);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		H holder;
		if (convertView == null) {
			holder = infoProvider.makeHolderPublic();
			// The parent supplies layout params only; attachToRoot is false because the list adds
			// the returned row itself.
			View view = inflater.inflate(infoProvider.getItemViewResourceIdPublic(), parent,
					false);
			holder.theView = view;
			// getHolder reads this tag back when the view is recycled.
			view.setTag(holder);
			
			infoProvider.initViewHolderPublic(holder, view);
		} else {
			holder = getHolder(convertView);
		}

		holder.currentPosition = position;
		T item = getItem(position);
		// Reference comparison: a recycled row already showing this exact object is not rebound,
		// while an equal but distinct object still is.
		if (holder.currentItem != item) {
			holder.currentItem = item;
			infoProvider.showDataPublic(holder);
		}

		return holder.theView;
	}

	/**
	 * Unchecked cast that relies on every view passed in having been tagged with an H by getView.
	 */
	private H getHolder(View convertView) {
		@SuppressWarnings("unchecked")
		H holder = (H) convertView.getTag();
		return holder;
	}

}
