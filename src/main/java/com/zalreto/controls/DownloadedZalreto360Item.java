/*
 * An item backed by a LocalItemDescriptor. Its preview stream and info both come from that
 * descriptor, and equality and hash code follow the descriptor instance.
 */
package com.zalreto.controls;

import android.content.Context;

import com.zalreto.downloads.LocalItemDescriptor;
import com.zalreto.utils.tasks.AsyncContext;

import java.io.InputStream;

public class DownloadedZalreto360Item extends Zalreto360Item
{
    private static final String LOG_TAG = DownloadedZalreto360Item.class.getName();
    private LocalItemDescriptor descriptor;

    public DownloadedZalreto360Item(AsyncContext context, LocalItemDescriptor item, Context screenContext)
    {
        super(context, screenContext);

        // Rejecting null here keeps descriptor non-null for every later call, including hashCode
        // and getInfo.
        if(item == null)
            throw new RuntimeException();

        descriptor = item;
    }

    @Override
    public InputStream getPreviewStream()
    {
        return descriptor.getPreviewStream();
    }

    public LocalItemDescriptor getItemDescriptor()
    {
        return descriptor;
    }

    @Override
    public Zalreto360ItemInfo getInfo()
    {
        return descriptor.getItemInfo();
    }

    /**
     * Items made for the same descriptor are equal, so a grid rebuilt after a rotation removes the
     * item that a recreated delete dialog deletes.
     */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof DownloadedZalreto360Item && ((DownloadedZalreto360Item) other).descriptor == descriptor;
    }

    @Override
    public int hashCode()
    {
        // Uses the descriptor's hash, so items that are equal under the identity check above also
        // share a hash code.
        return descriptor.hashCode();
    }
}
