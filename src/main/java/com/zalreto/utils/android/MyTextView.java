/*
 * TextView that draws its text in the PT_Sans font from the app's assets, loaded on first use and
 * shared by all instances through a static field.
 */
package com.zalreto.utils.android;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView
{
    public static Typeface typeface;

    public MyTextView(Context context)
    {
        this(context, null);
    }

    public MyTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
        // Layout-editor previews skip loading the asset font.
        if (isInEditMode()) { return; }

        if (MyTextView.typeface == null)
            MyTextView.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/PT_Sans.ttf");

        this.setTypeface(MyTextView.typeface);
    }
}
