/*
 * Lists running downloads and keeps the rows in step with download events through
 * downloadListener. A started download is added to the adapter, a stopped one is removed, and
 * progress is written straight into the visible row with the same itemId. Binding a row shows the
 * item's stored progress and size text, then starts a preview fetch from its previewLink through a
 * throwaway ItemWithPreview. All those fetches share one AsyncContext. Each row's cancel button
 * asks LocalItemsManager to cancel the download the row shows at click time.
 */
package com.zalreto.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalreto.controls.lists.BetterGridView;
import com.zalreto.downloads.DownloadListener;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.downloads.RunningDownloadInfo;
import com.zalreto.utils.StringUtils;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadingGridView extends BetterGridView<RunningDownloadInfo, DownloadingViewHolder>
{    
    private static final String LOG_TAG = DownloadingGridView.class.getName();
    public DownloadListener downloadListener = new DownloadListener()
    {
        @Override
        public void onItemDownloadStopped(RunningDownloadInfo item)
        {
            super.onItemDownloadStopped(item);

            adapter.remove(item);
        }

        @Override
        public void onItemDownloadProgress(RunningDownloadInfo item)
        {
            super.onItemDownloadProgress(item);

            float progress = item.progress;

            // Child views exist only for visible positions. With positions 4 to 9 visible,
            // itemsCount is 6 and children 0 to 5 are checked.
            int itemsCount = getLastVisiblePosition() - getFirstVisiblePosition() + 1;
            for(int i = 0; i < itemsCount; ++i)
            {
                DownloadingViewHolder holder = (DownloadingViewHolder) getChildAt(i).getTag();
                RunningDownloadInfo curInfo = holder.currentItem;
                // Rows are matched by itemId rather than by object. Off-screen items get no update
                // here; showData reads item.progress when they are bound again.
                if(curInfo.itemId == item.itemId)
                {
                    // Progress is scaled by 100 and truncated by the cast, so 0.375 gives 37.
                    holder.progressBar.setProgress((int)(100.0f * progress));
                    holder.text.setText(StringUtils.getDownloadedText(item.done, item.total));
                }
            }
        }

        @Override
        public void onItemDownloadStarted(RunningDownloadInfo item)
        {
            super.onItemDownloadStarted(item);

            adapter.add(item);
        }
    };
	
	public DownloadingGridView(Context context)
    {
        super(context);
    }

    public DownloadingGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DownloadingGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void addItem(RunningDownloadInfo item)
    {
        adapter.add(item);
    }

    /**
     * One AsyncContext shared by the preview loads of all rows.
     */
    private AsyncContext previewDownloadContext = new AsyncContext();

    @Override
    protected DownloadingViewHolder makeHolder()
    {
        return new DownloadingViewHolder();
    }

    @Override
    protected void initViewHolder(final DownloadingViewHolder holder, View view)
    {
        holder.preview = (ImageView)view.findViewById(R.id.preview);
        holder.text = (TextView)view.findViewById(R.id.textViewDownloadingProgress);
        holder.progressBar = (ProgressBar)view.findViewById(R.id.progressBarDownloaded);

        final Button buttonCancelDownload = (Button)view.findViewById(R.id.buttonCancelDownload);
        buttonCancelDownload.setOnClickListener(new View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        // Reads holder.currentItem at click time, so a
                                                        // recycled row cancels the download it shows now,
                                                        // not the one it was created for.
                                                        LocalItemsManager.
                                                                getInstance().cancelDownloading(holder.currentItem.itemId);
                                                    }
                                                });
    }

    @Override
    protected void showData(final DownloadingViewHolder holder)
    {
        final RunningDownloadInfo item = holder.currentItem;

        holder.progressBar.setProgress((int)(item.progress * 100));
        holder.text.setText(StringUtils.getDownloadedText(item.done, item.total));

        // preview: the row is blank until this item's own preview arrives
        holder.preview.setImageBitmap(null);
        // The returned Cancellable is not kept, so an earlier load for this row still completes.
        // The identity check in the completion action keeps that bitmap out of the row.
        new ItemWithPreview(previewDownloadContext, getContext())
        {
            @Override
            public InputStream getPreviewStream()
            {
                try
                {
                    // Opens the link again on each bind and wraps the connection's stream in a
                    // buffer.
                    URL url = new URL(item.previewLink);
                    URLConnection connection = url.openConnection();
                    return new BufferedInputStream(connection.getInputStream());
                }
                catch (MalformedURLException e)
                {
                    Log.e(LOG_TAG, "", e);
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "", e);
                }

                // Reached after a bad URL or an I/O failure, both logged. null is handed to the
                // loader as the stream.
                return null;
            }
        }.startLoadingPreview(new Action<Bitmap>()
                              {
                                  @Override
                                  public void run(Bitmap value)
                                  {
                                      // A recycled row now shows another download.
                                      if (holder.currentItem == item)
                                          holder.preview.setImageBitmap(value);
                                  }
                              },
                new Action<Exception>()
                {
                    @Override
                    public void run(Exception e)
                    {
                        // A failed preview only shows a toast. The row stays blank.
                        ToastNotifier.showMessage
                                (
                                        getContext(),
                                        getContext().getString(R.string.preview_load_fail)
                                );
                    }
                }
        );
    }

    @Override
    protected int getItemViewResourceId()
    {
        return R.layout.downloading_row;
    }
}
