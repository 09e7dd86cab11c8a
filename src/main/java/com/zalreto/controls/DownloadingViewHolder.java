/*
 * Keeps one download row's preview image, progress text and progress bar, found once in
 * initViewHolder and updated by DownloadingGridView.
 */
package com.zalreto.controls;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalreto.controls.lists.ViewHolder;
import com.zalreto.downloads.RunningDownloadInfo;

class DownloadingViewHolder extends ViewHolder<RunningDownloadInfo>
{
    public ImageView preview;
    public TextView text;
    public ProgressBar progressBar;
}
