/*
 * Shared row binding for item grids. One hook looks up a row's child views once per row view. The
 * other fills those views from the holder's current item and starts an asynchronous preview load.
 * Pending loads are tracked per row view, so rebinding a recycled row cancels the load for its
 * previous item before a new one starts. Adding and removing items go straight to the adapter.
 */
package com.zalreto.controls.lists;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalreto.OnlineItemType;
import com.zalreto.controls.Zalreto360Item;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.tasks.Cancellable;
import com.zalreto360.android.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.IdentityHashMap;
import java.util.Map;

public abstract class OnlineItemsGridViewBase<T extends Zalreto360Item, H extends OnlineItemsGridViewHolder<T>> extends BetterGridView<T, H> {
    private static final String LOG_TAG = OnlineItemsGridViewBase.class.getName();
    /**
     * Keyed by view identity, so at most one pending preview load is tracked per row view. An
     * entry is removed when its load succeeds or when the row is rebound.
     */
    private Map<View, Cancellable> loadingItems = new IdentityHashMap<View, Cancellable>();

    public OnlineItemsGridViewBase(Context context) {
        super(context);
    }

    public OnlineItemsGridViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineItemsGridViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViewHolder(H holder, View view) {
        holder.textViewName = (TextView) view.findViewById(R.id.textViewName);
        holder.textViewAuthor = (TextView) view.findViewById(R.id.textViewAuthor);
        holder.textViewAuthorStatic = (TextView) view.findViewById(R.id.textViewAuthorStatic);
        holder.imageViewPreview = (ImageView) view.findViewById(R.id.preview);
        holder.imageViewTypeMarker = (ImageView) view.findViewById(R.id.imageViewItemType);
        holder.progressIndicator = view.findViewById(R.id.progressIndicator);
        holder.progressBarDownloading = (ProgressBar) view.findViewById(R.id.progressBarDownloaded);
        holder.textViewDownloadedBytes = (TextView) view.findViewById(R.id.textViewDownloadedBytes);
        holder.panelDownloadProgress = view.findViewById(R.id.panelDownloadProgress);
        holder.downloadedIndicator = (ImageView) view.findViewById(R.id.downloadedIndicator);
        holder.likeButton = (ImageButton) view.findViewById(R.id.buttonLike);
        // A focusable button inside an AdapterView row stops the row from receiving item clicks,
        // so the like button is made non-focusable.
        holder.likeButton.setFocusable(false);
        // The download panel and the downloaded marker start hidden; subclasses show them only
        // when the item's state calls for it.
        holder.panelDownloadProgress.setVisibility(GONE);
        holder.downloadedIndicator.setVisibility(GONE);
    }

    @Override
    protected void showData(final H holder) {
        Zalreto360Item item = holder.currentItem;

        holder.textViewName.setText(item.getInfo().name);
        String authorName = item.getInfo().author;
        holder.textViewAuthor.setText(authorName);
        // The static author label is hidden when the author is null or empty, so rows without an
        // author show no stray label.
        if (authorName == null || authorName.isEmpty()) {
            holder.textViewAuthorStatic.setVisibility(GONE);
        } else {
            holder.textViewAuthorStatic.setVisibility(VISIBLE);
        }
        OnlineItemType itemType = item.getInfo().itemType;
        int itemTypeResourceID;
        switch (itemType) {
            case Panorama:
                itemTypeResourceID = R.drawable.marker_panorama;
                break;
            case Image:
                itemTypeResourceID = R.drawable.marker_image;
                break;
            case Object:
                itemTypeResourceID = R.drawable.marker_object_3d;
                break;
            // Types without a marker of their own show the system alert icon.
            default:
                itemTypeResourceID = android.R.drawable.ic_dialog_alert;
        }

        // Cancels the load started for the previous item on this row view, so its bitmap cannot
        // land on a row that now shows another item.
        Cancellable cancellable = loadingItems.remove(holder.theView);
        if (cancellable != null) {
            cancellable.cancel();
        }

        Drawable markerDrawable = getResources().getDrawable(itemTypeResourceID);
        holder.imageViewTypeMarker.setImageDrawable(markerDrawable);
        holder.progressIndicator.setVisibility(VISIBLE);
        // The view is cleared before the old bitmap is recycled, so it never draws a recycled
        // bitmap.
        holder.imageViewPreview.setImageBitmap(null);
        if (holder.previewBitmap != null) {
            holder.previewBitmap.recycle();
        }
        holder.previewBitmap = null;

        Cancellable loadingCancellable = item.startLoadingPreview(new Action<Bitmap>() {
            @Override
            public void run(Bitmap bitmap) {
                holder.previewBitmap = bitmap;
                holder.imageViewPreview.setImageBitmap(bitmap);
                holder.progressIndicator.setVisibility(GONE);
                loadingItems.remove(holder.theView);
            }
        }, new Action<Exception>() {
            @Override
            public void run(final Exception v) {
                Log.e(LOG_TAG, "", v);
                // I/O failures are only logged; any other exception also shows a network error
                // toast.
                if (!(v instanceof IOException) && !(v instanceof InterruptedIOException)) {
                    //something really wrong happened
                    ToastNotifier.showMessage(getContext(), getContext().getString(R.string.network_error));
                }
            }
        });
        loadingItems.put(holder.theView, loadingCancellable);
    }

    public void addItem(T item) {
        adapter.add(item);
    }

    public void removeItem(T item) {
        adapter.remove(item);
    }
}
