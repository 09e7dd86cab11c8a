/*
 * Fragment base whose getTypedActivity returns the host activity cast to the type parameter, so
 * subclasses skip the cast.
 */
package com.zalreto.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class StateFragmentBase<Activity extends FragmentActivity> extends Fragment {

    protected Activity getTypedActivity() {
        return (Activity)getActivity();
    }
}
