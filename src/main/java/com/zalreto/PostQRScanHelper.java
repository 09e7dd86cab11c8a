/*
 * Turns scanned QR text into an opened item. The text after "?pin=" is looked up through the web
 * API with an empty password. A downloaded or downloading item opens from the local library;
 * otherwise the response goes to PinHelper to load online. Lookup errors become a toast, except an
 * invalid password, which opens a password dialog for the same pin.
 */
package com.zalreto;

import android.content.Context;
import android.content.Intent;

import com.zalreto.downloads.LocalItemDescriptor;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.gallery.PinResponseInfo;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

public class PostQRScanHelper {
	/**
	 * Used for the local-item intent; processQRResult passes this same context on as the lookup's
	 * context.
	 */
	private Context mContext;

	public PostQRScanHelper(Context ctxt) {
		mContext = ctxt;
	}

	public void processQRResult(String qrContent) {
		String pin = parseQRContent(qrContent);
		openItemForPin(pin, mContext);
	}

	private String parseQRContent(String qrContent) {
		// "?pin=" is five characters, so "abc?pin=AB12" yields "AB12"; text without the marker
		// yields an empty pin, which is still sent to the API.
		int indexOfPinParam = qrContent.indexOf("?pin=");
		String pin = "";
		if (indexOfPinParam != -1)
			pin = qrContent.substring(indexOfPinParam + 5);
		return pin;
	}

	private boolean isItemInLocalLibrary(int itemId) {
		return LocalItemsManager.getInstance().isItemDownloadedOrDownloading(
				itemId);
	}

	private void openItemForPin(final String pin, final Context context) {
		WebApiAccessor webApiAccessor = new WebApiAccessor(context,
				new AsyncContext());
		webApiAccessor.getItemInfoByPinAndPassword(pin, "",
				new Action<PinResponseInfo>() {
					@Override
					public void run(PinResponseInfo pinResponseInfo) {
						// An item still downloading counts as local and opens through its local
						// descriptor.
						if (isItemInLocalLibrary(pinResponseInfo.info.id)) {
							LocalItemDescriptor item = LocalItemsManager
									.getInstance().getLocalItem(
											pinResponseInfo.info.id);
							Intent intent = new Intent(mContext,
									item.getActivityClass());
							intent.putExtra(StringKeys.ITEM_INFO_EXTRA,
									item.getItemInfo());
							item.fillIntentExtras(intent);
							mContext.startActivity(intent);
						} else {
							PinHelper pinHelper = new PinHelper();
							pinHelper.openItem(context, pinResponseInfo);
						}
					}
				}, new Action<Exception>() {

					@Override
					public void run(Exception errorEx) {
						// Network error is the fallback for exceptions that are not pin errors.
						String errorMessage = context
								.getString(R.string.network_error);
						if (errorEx instanceof GetItemByPinException) {
							GetItemByPinException ex = (GetItemByPinException) errorEx;
							switch (ex.pinErrorType) {
							case InvalidPassword:
								// Returning skips the toast, so the password dialog is the only
								// feedback.
								askForPassword(pin, context);
								return;
							case ItemDoesNotExist:
								errorMessage = context
										.getString(R.string.error_item_does_not_exist);
								break;
							case ItemPrivate:
								errorMessage = context
										.getString(R.string.error_cannot_access_item);
								break;
							// Private and protected items share one message.
							case ItemProtected:
								errorMessage = context
										.getString(R.string.error_cannot_access_item);
								break;
							case WrongPinFormat:
								errorMessage = context
										.getString(R.string.error_invalid_pin);
								break;
							}
						}
						ToastNotifier.showMessage(context, errorMessage);
					}
				});
	}

	private void askForPassword(String pin, Context context) {
		PasswordDialog passwordDialog = new PasswordDialog(context, pin);
		passwordDialog.createAndShow();
	}

}
