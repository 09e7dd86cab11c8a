/*
 * Adapts Action<Float> so subclasses implement only onProgress, to which run forwards each value
 * unchanged.
 */
package com.zalreto.utils;

import com.zalreto.utils.alpha.Action;

public abstract class ProgressCallback implements Action<Float> {
    @Override
    public void run(Float progress){
        onProgress(progress);
    }

    public abstract void onProgress(Float progress);
}
