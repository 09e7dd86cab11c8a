/*
 * Parent of downloaded and online items, letting callers read preview and info alike; its
 * constructor only forwards its arguments.
 */
package com.zalreto.controls;

import android.content.Context;

import com.zalreto.utils.tasks.AsyncContext;

/**
 * Previewable item that also exposes its Zalreto360ItemInfo.
 */
public abstract class Zalreto360Item extends ItemWithPreview
{
    protected Zalreto360Item(AsyncContext context, Context screenContext)
    {
        super(context, screenContext);
    }

    public abstract Zalreto360ItemInfo getInfo();
}
