/*
 * Opens an item found by pin once its data has loaded. The item type picks a viewer activity and a
 * matching preloader; types other than image, panorama or object are ignored. A cancellable
 * progress dialog stays up while the preloader runs. On success the viewer starts with the item
 * info, password and preview link; on failure an error dialog is shown. The dialog's cancel
 * listener and the handle returned by startLoading share one CompositeCancellable.
 */
package com.zalreto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalreto.gallery.PinResponseInfo;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto.panorama.PanoramaDataPreloader;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.android.DialogsHelper;
import com.zalreto.utils.tasks.Cancellable;
import com.zalreto.utils.tasks.CompositeCancellable;
import com.zalreto360.android.R;

public class PinHelper {

    public void openItem(final Context context, final PinResponseInfo pinResponseInfo) {
        // Any other item type returns before a dialog is shown or any loading starts.
        if ((pinResponseInfo.info.itemType != OnlineItemType.Image) && (pinResponseInfo.info.itemType != OnlineItemType.Panorama) && (pinResponseInfo.info.itemType != OnlineItemType.Object)) {
            return;
        }
        // Panorama is the default: a Panorama item keeps PanoramaActivity and a
        // PanoramaDataPreloader, while Image and Object replace both below.
        Class<?> activityClass = PanoramaActivity.class;
        DataPreloader preloader = new PanoramaDataPreloader(context, pinResponseInfo.info.id, pinResponseInfo.password, true);
        if (pinResponseInfo.info.itemType == OnlineItemType.Image) {
            activityClass = ImageViewActivity.class;
            preloader = new ImageDataPreloader(context, pinResponseInfo.info.id, pinResponseInfo.password);
        } else if (pinResponseInfo.info.itemType == OnlineItemType.Object) {
            activityClass = Object3dViewActivity.class;
            // Unlike the other two preloaders, the object preloader is built without the password.
            preloader = new Object3dDataPreloader(context, pinResponseInfo.info.id);
        }

        // The same Bundle is passed to startLoading and later copied into the viewer intent, so
        // whatever it holds when loading finishes reaches the viewer.
        final Bundle extras = new Bundle();

        final CompositeCancellable compositeCancellable = new CompositeCancellable();
        compositeCancellable.add(new Cancellable() {
            @Override
            public void cancel() {

            }
        });
        // The two true arguments make the dialog indeterminate and cancelable, so back or an
        // outside tap triggers the listener below.
        final ProgressDialog progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.downloading_label), "Getting data...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                compositeCancellable.cancel();
            }
        });

        extras.putString(StringKeys.TARGET_PASSWORD_EXTRA, pinResponseInfo.password);
        // A final copy is needed because the anonymous Runnable can only capture final locals, and
        // activityClass is reassigned above.
        final Class<?> finalActivityClass = activityClass;
        compositeCancellable.add(preloader.startLoading(extras, new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Intent intent = new Intent(context, finalActivityClass);
                intent.putExtras(extras);
                intent.putExtra(StringKeys.ITEM_INFO_EXTRA, pinResponseInfo.info);
                intent.putExtra(StringKeys.PREVIEW_LINK, pinResponseInfo.previewLink);
                context.startActivity(intent);
            }
        }, new Action<Exception>() {
            @Override
            public void run(Exception arg) {
                // On failure the dialog closes with an error; no activity is started.
                progressDialog.dismiss();
                DialogsHelper.error(context, context.getString(R.string.network_error));
            }
        }));

    }
}
