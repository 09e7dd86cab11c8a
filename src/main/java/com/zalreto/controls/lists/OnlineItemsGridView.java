/*
 * Grid of online gallery items that adds like handling, live download progress and item opening on
 * top of the base row binding. When a row is bound, it reads download and like state from
 * LocalItemsManager and LikesHelper, and the public downloadListener keeps the rows on screen up
 * to date between binds. Tapping an item starts a type-specific preloader behind a cancellable
 * progress dialog and, on success, opens the matching viewer activity. Scrolling to the end asks
 * the MoreItemsRequestListener for more items. In the layout editor it fills itself with sample
 * items.
 */
package com.zalreto.controls.lists;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalreto.DataPreloader;
import com.zalreto.ImageDataPreloader;
import com.zalreto.ImageViewActivity;
import com.zalreto.LikesHelper;
import com.zalreto.Object3dDataPreloader;
import com.zalreto.Object3dViewActivity;
import com.zalreto.OnlineItemType;
import com.zalreto.controls.OnlineZalreto360Item;
import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.downloads.DownloadListener;
import com.zalreto.downloads.DownloadState;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.downloads.RunningDownloadInfo;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto.panorama.PanoramaDataPreloader;
import com.zalreto.panorama.loader.IOnlineItemPreviewGetter;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.utils.StringUtils;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.android.DialogsHelper;
import com.zalreto.utils.tasks.Cancellable;
import com.zalreto.utils.tasks.CompositeCancellable;
import com.zalreto360.android.R;

public class OnlineItemsGridView extends OnlineItemsGridViewBase<OnlineZalreto360Item, OnlinePanoramaViewHolder> implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener {
    private static final String LOG_TAG = OnlineItemsGridView.class.getName();

    /**
     * Read in initViewHolder, so it only takes effect for rows created after it is set.
     */
    public boolean hideLikeButton;
    private MoreItemsRequestListener moreItemsRequestListener;
    /**
     * Set while an item is being preloaded, and blocks further taps until success, failure or a
     * dialog cancel clears it.
     */
    private boolean itemPreparing;
    private IOnlineItemPreviewGetter previewGetter;

    public OnlineItemsGridView(Context context) {
        super(context);
        init();
    }

    public OnlineItemsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OnlineItemsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        setOnItemClickListener(this);
        setOnScrollListener(this);
        // A no-op default, so likeItem can be called without a null check before setPreviewGetter
        // is used.
        previewGetter = new IOnlineItemPreviewGetter() {
            @Override
            public void likeItem(int id) {

            }
        };

        if (isInEditMode()) {
            // Forty-eight sample items fill the editor preview, and each TestItem returns a
            // bundled image as its preview.
            int testItemsCount = 8 * 6;
            for (int i = 0; i < testItemsCount; i++) {
                addItem(new TestItem(i));
            }
        }
    }

    public void setPreviewGetter(IOnlineItemPreviewGetter previewGetter) {
        this.previewGetter = previewGetter;
    }

    protected int getItemViewResourceId() {
        return R.layout.gallery_panorama_row;
    }

    @Override
    protected OnlinePanoramaViewHolder makeHolder() {
        return new OnlinePanoramaViewHolder();
    }

    @Override
    protected void initViewHolder(final OnlinePanoramaViewHolder holder, View view) {
        super.initViewHolder(holder, view);
        if (hideLikeButton) {
            holder.likeButton.setVisibility(GONE);
            return;
        }
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The like is applied only after login completes, to the item the row showed when
                // it was tapped.
                final OnlineZalreto360Item item = holder.currentItem;
                LoginHelper.instance.requireLogin(new Runnable() {
                    @Override
                    public void run() {
                        item.isLiked = true;
                        LikesHelper.instance.setLike(item.getInfo().id);
                        // Rows are reused while scrolling, so the icon changes only if this row
                        // still shows the liked item. The item flag and LikesHelper are updated
                        // either way, so a later rebind shows the item as liked.
                        if (holder.currentItem == item)
                            holder.likeButton.setImageDrawable(getResources().getDrawable(R.drawable.liked));
                        previewGetter.likeItem(item.getInfo().id);
                    }
                });
            }
        });
    }

    @Override
    protected void showData(OnlinePanoramaViewHolder holder) {
        super.showData(holder);
        // In the layout editor the download and like lookups are skipped, and only the base
        // binding is used.
        if (isInEditMode()) {
            return;
        }

        int itemId = holder.currentItem.getInfo().id;
        if (LocalItemsManager.getInstance().isItemDownloading(itemId)) {
            RunningDownloadInfo info = LocalItemsManager.getInstance().getDownloadInfo(itemId);
            // The fraction is scaled by 100 and truncated; for example, 0.375 becomes 37.
            holder.progressBarDownloading.setProgress((int) (info.progress * 100.f));
            holder.textViewDownloadedBytes.setText(StringUtils.getDownloadedText(info.done, info.total));
            holder.panelDownloadProgress.setVisibility(View.VISIBLE);
        } else {
            holder.panelDownloadProgress.setVisibility(GONE);
        }
        // Each bind sets the icon explicitly, because the reused row may have shown a liked item
        // before.
        if (LikesHelper.instance.isLiked(itemId)) {
            holder.likeButton.setImageDrawable(getResources().getDrawable(R.drawable.liked));
        } else {
            holder.likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_button));
        }
        if (LocalItemsManager.getInstance().isItemDownloaded(itemId)) {
            holder.downloadedIndicator.setVisibility(VISIBLE);
        } else {
            holder.downloadedIndicator.setVisibility(GONE);
        }
    }

    /**
     * Touches only rows that are currently on screen. Rows bound later read the same state in
     * showData, so off-screen items still show the correct state when they scroll in.
     */
    public DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onItemDownloadStarted(RunningDownloadInfo info) {
            super.onItemDownloadStarted(info);
            OnlinePanoramaViewHolder holderForItem = getVisibleViewForItem(info.itemId);
            if (holderForItem != null) {
                holderForItem.panelDownloadProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onItemDownloadProgress(RunningDownloadInfo info) {
            super.onItemDownloadProgress(info);
            OnlinePanoramaViewHolder holderForItem = getVisibleViewForItem(info.itemId);
            if (holderForItem != null) {
                holderForItem.progressBarDownloading.setProgress((int) (info.progress * 100.f));
                holderForItem.textViewDownloadedBytes.setText(StringUtils.getDownloadedText(info.done, info.total));
            }
        }

        @Override
        public void onItemDownloadStopped(RunningDownloadInfo info) {
            super.onItemDownloadStopped(info);
            OnlinePanoramaViewHolder holderForItem = getVisibleViewForItem(info.itemId);
            if (holderForItem != null) {
                holderForItem.panelDownloadProgress.setVisibility(GONE);
                // The downloaded marker is shown only for a completed download; other stop states
                // just hide the progress panel.
                if (info.state == DownloadState.Completed) {
                    holderForItem.downloadedIndicator.setVisibility(VISIBLE);
                }
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the end of the visible range reaches the item count. For example, first 40
        // plus 8 visible is at least 48 items, so it is true. An empty grid (0 + 0 >= 0) also
        // counts. The check runs on every scroll callback, so the listener can be called
        // repeatedly while the end stays in view.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        if (loadMore && moreItemsRequestListener != null) {
            moreItemsRequestListener.onMoreItemsRequested();
        }
    }

    public void setMoreItemsRequestListener(MoreItemsRequestListener listener) {
        this.moreItemsRequestListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final OnlineZalreto360Item item = (OnlineZalreto360Item) parent.getItemAtPosition(position);
        // Only image, panorama and 3D object items can be opened; a tap on any other type is
        // ignored.
        if (item.getInfo().itemType != OnlineItemType.Image &&
                item.getInfo().itemType != OnlineItemType.Panorama &&
                item.getInfo().itemType != OnlineItemType.Object) {
            return;
        }

        if (itemPreparing) {
            return;
        }
        itemPreparing = true;
        Class panoramaActivityClass = PanoramaActivity.class;

        int itemId = item.getInfo().id;
        // Panorama preloading and PanoramaActivity are the defaults; the image and object types
        // replace both the loader and the target activity.
        DataPreloader loader = new PanoramaDataPreloader(getContext(), itemId, "", item.isLiked);
        if (item.getInfo().itemType == OnlineItemType.Image) {
            panoramaActivityClass = ImageViewActivity.class;
            loader = new ImageDataPreloader(getContext(), itemId, "");
        } else if (item.getInfo().itemType == OnlineItemType.Object) {
            panoramaActivityClass = Object3dViewActivity.class;
            loader = new Object3dDataPreloader(getContext(), itemId);
        }
        // Passed to the loader and later copied into the launch intent.
        final Bundle extras = new Bundle();

        // Cancelling the dialog cancels this composite, which clears itemPreparing and, once it
        // has been added, the loader's own cancellable.
        final CompositeCancellable compositeCancellable = new CompositeCancellable();
        compositeCancellable.add(new Cancellable() {
            @Override
            public void cancel() {
                itemPreparing = false;
            }
        });

        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.downloading_label), getContext().getString(R.string.downloading_text), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                compositeCancellable.cancel();
            }
        });

        final Class finalPanoramaActivityClass = panoramaActivityClass;
        // On success the dialog is dismissed and the viewer starts with the loader's extras plus
        // the item info and preview link. On failure the error is logged and shown. Both paths
        // clear itemPreparing so the next tap is accepted.
        Cancellable c = loader.startLoading(extras, new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Intent intent = new Intent(getContext(), finalPanoramaActivityClass);
                intent.putExtras(extras);
                intent.putExtra("item_info", item.getInfo());
                intent.putExtra("previewLink", item.getImageLink());
                getContext().startActivity(intent);
                itemPreparing = false;
            }
        }, new Action<Exception>() {
            @Override
            public void run(Exception e) {
                progressDialog.dismiss();
                Log.e(LOG_TAG, "", e);
                itemPreparing = false;
                DialogsHelper.error(getContext(), "Error occurred.");
            }
        });
        compositeCancellable.add(c);
    }

    /**
     * Updates the like icon of the on-screen row for this id; rows that are off screen are not
     * touched here.
     */
    public void notifyLiked(int itemId) {
        OnlinePanoramaViewHolder holder = getVisibleViewForItem(itemId);
        if (holder != null) {
            holder.likeButton.setImageDrawable(getResources().getDrawable(R.drawable.liked));
        }
    }

    /**
     * Goes through the on-screen children, using the holder stored as each view's tag, and returns
     * the holder whose current item has this id, or null when none matches. Child indexes start at
     * the first visible position, so the count is last minus first plus one; for example,
     * positions 12 to 19 give 8 children.
     */
    private OnlinePanoramaViewHolder getVisibleViewForItem(int itemId) {
        OnlinePanoramaViewHolder holder = null;
        int visibleItemsCount = getLastVisiblePosition() - getFirstVisiblePosition() + 1;

        for (int i = 0; i < visibleItemsCount; i++) {
            View v = getChildAt(i);
            holder = (OnlinePanoramaViewHolder) v.getTag();
            if (itemId == holder.currentItem.getInfo().id) {
                break;
            }
            holder = null;
        }
        return holder;
    }


    /**
     * Called from onScroll when the grid has scrolled to its end.
     */
    public interface MoreItemsRequestListener {
        void onMoreItemsRequested();
    }

    /**
     * Sample item for the layout editor; the constructor picks a type by cycling through the
     * OnlineItemType values, using i modulo their count.
     */
    private class TestItem extends OnlineZalreto360Item {
        private OnlineItemType type;

        private TestItem(int i) {
            super(null, new Zalreto360ItemInfo(), OnlineItemsGridView.this.getContext());
            OnlineItemType[] values = OnlineItemType.values();
            type = values[i % values.length];
        }

        @Override
        public Cancellable startLoadingPreview(Action<Bitmap> onSuccess, Action<Exception> onError) {
            Bitmap previewBitmap = BitmapFactory.decodeResource(OnlineItemsGridView.this.getContext().getResources(), R.drawable.preview);
            onSuccess.run(previewBitmap);
            return new Cancellable() {
                @Override
                public void cancel() {

                }
            };
        }
    }
}
