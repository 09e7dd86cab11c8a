/*
 * Fetches a panorama's descriptor before the viewer opens. On success it puts the descriptor, a
 * temp-file context and the liked flag into the intent extras that PanoramaActivity reads, then
 * runs onCompleted. Failures go to onFailed.
 */
package com.zalreto.panorama;

import android.content.Context;
import android.os.Bundle;

import com.zalreto.DataPreloader;
import com.zalreto.WebApiAccessor;
import com.zalreto.panorama.loader.PanoramaDescriptor;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.io.TempFilesContext;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.tasks.Cancellable;

public class PanoramaDataPreloader extends DataPreloader {

    private int panoramaId;
    private String password;

    private boolean liked;

    public PanoramaDataPreloader(Context context, int panoramaId, String password, boolean liked) {
        super(context);

        this.panoramaId = panoramaId;
        this.password = password;
        this.liked = liked;
    }

    @Override
    public Cancellable startLoading(final Bundle intentExtras, final Runnable onCompleted, Action<Exception> onFailed) {
        AsyncContext webAccessorAsyncContext = new AsyncContext();
        // Temp files go under a folder named by panorama id. Cancelling the async context also
        // notifies the files context through its cancel listener.
        final TempFilesContext filesContext = new TempFilesContext(context, "preloader_data/" + panoramaId);
        webAccessorAsyncContext.addOnCancelledListener(filesContext.getOnCancelledListener());

        new WebApiAccessor(context, webAccessorAsyncContext).getPanoramaDescriptor(
                panoramaId,
                password,
                new Action<PanoramaDescriptor>() {
                    @Override
                    public void run(PanoramaDescriptor descriptor) {
                        intentExtras.putSerializable("files", filesContext);
                        intentExtras.putParcelable("descriptor", descriptor);
                        intentExtras.putBoolean("liked", liked);

                        onCompleted.run();
                    }
                },
                onFailed);
        // The returned context lets the caller cancel the descriptor fetch.
        return webAccessorAsyncContext;
    }
}
