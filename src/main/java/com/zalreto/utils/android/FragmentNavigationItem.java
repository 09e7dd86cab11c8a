/*
 * One drawer entry: list text, action-bar title, display flags, an optional tap guard and the
 * fragment class it opens. The fragment is created lazily with the class's no-argument constructor
 * and then reused.
 */
package com.zalreto.utils.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalreto.utils.alpha.Function;

public class FragmentNavigationItem
{
    public Bundle fragmentArgs;
    public String title;
    public String windowTitle;
    public boolean isLoading = false;
    public boolean isIndented;
    public Integer iconId = null;
    /**
     * Returning false cancels navigation when the entry is tapped.
     */
    public Function<Boolean> onClicked;
    public int index;
    public Class<? extends Fragment> fragmentClass;
    private Fragment cachedFragment;

    public FragmentNavigationItem(String title, String windowTitle, Class<? extends Fragment> fragment, boolean isIndented, Bundle fragmentArgs)
    {
        this.windowTitle = windowTitle;
        this.fragmentClass = fragment;
        this.isIndented = isIndented;
        this.fragmentArgs = fragmentArgs;
        this.title = title;
    }

    public Fragment getOrCreateFragment() throws IllegalAccessException, InstantiationException
    {
        if (this.cachedFragment == null)
        {
            this.cachedFragment = this.fragmentClass.newInstance();
            // Retained across configuration changes.
            this.cachedFragment.setRetainInstance(true);
        }

        return this.cachedFragment;
    }

    public Fragment getFragment()
    {
        // Null until getOrCreateFragment has succeeded.
        return this.cachedFragment;
    }
}
