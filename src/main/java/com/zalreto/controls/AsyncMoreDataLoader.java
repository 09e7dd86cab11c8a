/*
 * Runs a load action only when no earlier one is pending; notifyLoaded must follow each load, or
 * later requests are ignored.
 */
package com.zalreto.controls;

public class AsyncMoreDataLoader
{
    private boolean isLoading;

    public void loadIfNotLoading(Runnable loadAction)
    {
        if(isLoading)
            return;

        isLoading = true;
        loadAction.run();
    }

    public void notifyLoaded()
    {
        isLoading = false;
    }

    public boolean isLoading()
    {
        return isLoading;
    }
}
