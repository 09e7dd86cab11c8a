/*
 * Base for one locally stored item. It holds the item's online info and leaves to subclasses the
 * activity that shows the item, the intent extras that activity needs, the preview stream and the
 * file path.
 */
package com.zalreto.downloads;

import android.content.Intent;

import com.zalreto.controls.Zalreto360ItemInfo;

import java.io.InputStream;

public abstract class LocalItemDescriptor {

	protected Zalreto360ItemInfo info;

	protected LocalItemDescriptor(Zalreto360ItemInfo itemInfo) {
		this.info = itemInfo;
	}

	public Zalreto360ItemInfo getItemInfo() {
		return info;
	}

	public abstract Class getActivityClass();

	public abstract void fillIntentExtras(Intent intent);

	public abstract InputStream getPreviewStream();

	public abstract String getPath();

}
