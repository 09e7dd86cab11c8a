/*
 * Base for anything with a loadable preview: subclasses supply getPreviewStream, and
 * startLoadingPreview turns that stream into a Bitmap. The load copies the stream to a temporary
 * file under "tempPreviews", decodes it, and discards the temporary files. All of this runs inside
 * a function passed to asyncContext.executeAsync2 with MainLoopDispatcher.instance. Results go to
 * onCompleted and errors to onError, and the returned Cancellable lets the caller cancel the load.
 */
package com.zalreto.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalreto.MainLoopDispatcher;
import com.zalreto.utils.BitmapHelper;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.alpha.Function;
import com.zalreto.utils.io.TempFilesContext;
import com.zalreto.utils.net.NetworkHelper;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.tasks.AsyncResultHandler;
import com.zalreto.utils.tasks.Cancellable;
import com.zalreto.utils.tasks.CancellationToken;

import java.io.InputStream;

public abstract class ItemWithPreview
{
    private Context context;
    protected AsyncContext asyncContext;

    public ItemWithPreview(AsyncContext asyncContext, Context context)
    {
        this.asyncContext = asyncContext;
        this.context = context;
    }

    public abstract InputStream getPreviewStream();

    public Cancellable startLoadingPreview(final Action<Bitmap> onCompleted, final Action<Exception> onError)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        Function<Bitmap> load = new Function<Bitmap>()
        {
            @Override
            public Bitmap run(CancellationToken cancellationToken) throws Exception
            {
                try
                {
                    // Waits 300 ms first, so a load cancelled soon after it starts returns null
                    // before opening the stream. An interrupt only shortens the wait.
                    Thread.sleep(300);
                }
                catch (InterruptedException ignored)
                {
                }

                // If cancelled before starting, getPreviewStream is never called and the result is
                // null.
                if (cancellationToken.isCancelled())
                {
                    return null;
                }

                // The subclass's stream is opened here, inside the load function, not on the
                // caller's thread of startLoadingPreview.
                InputStream stream = getPreviewStream();
                TempFilesContext tempFilesContext = new TempFilesContext(context, "tempPreviews");
                Bitmap bmp;
                try
                {
                    bmp = BitmapHelper.decodeBitmap
                            (
                                    NetworkHelper.saveToTempFile(tempFilesContext, new CancellationToken()
                                    {
                                        @Override
                                        public boolean isCancelled()
                                        {
                                            return false;
                                        }
                                    }, stream).getPath(), 512
                            );
                }
                finally
                {
                    // Temp files are discarded right after decoding, or after a failed copy or
                    // decode, so the bitmap must not depend on them.
                    tempFilesContext.discard();
                }

                // A bitmap decoded after cancellation is recycled and dropped, so the caller gets
                // null instead.
                if (cancellationToken.isCancelled() && bmp != null)
                {
                    bmp.recycle();
                    bmp = null;
                }
                return bmp;
            }
        };

        // The handler forwards the result to onCompleted and errors to onError. On cancellation it
        // also calls requestCancelDecode on options.
        Cancellable cancellable = asyncContext.executeAsync2
                (
                        MainLoopDispatcher.instance,
                        load,
                        new AsyncResultHandler<Bitmap>()
                        {
                            @Override
                            public void onCancelled()
                            {
                                super.onCancelled();
                                options.requestCancelDecode();
                            }

                            @Override
                            public void postExecute(Bitmap result)
                            {
                                onCompleted.run(result);
                            }

                            @Override
                            public void postError(Exception error)
                            {
                                onError.run(error);
                            }
                        }
                );

        return cancellable;
    }
}
