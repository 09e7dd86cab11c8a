/*
 * Asks for an item PIN and an optional password, then looks up the item through WebApiAccessor. On
 * success it closes itself and passes the lookup result to PinHelper.openItem. On failure it keeps
 * the form open and shows an error dialog, picking the message from the type of
 * GetItemByPinException. The context used for toasts, error dialogs and opening the item comes
 * from newInstance; a dialog without one uses its activity instead, as set in onCreateDialog.
 */
package com.zalreto.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalreto.DataPreloader;
import com.zalreto.GetItemByPinException;
import com.zalreto.ImageDataPreloader;
import com.zalreto.ImageViewActivity;
import com.zalreto.Object3dDataPreloader;
import com.zalreto.Object3dViewActivity;
import com.zalreto.OnlineItemType;
import com.zalreto.PinHelper;
import com.zalreto.WebApiAccessor;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto.panorama.PanoramaDataPreloader;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.android.DialogsHelper;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.tasks.Cancellable;
import com.zalreto.utils.tasks.CompositeCancellable;
import com.zalreto360.android.R;

public class PinDialog extends DialogFragment {

	/**
	 * Stores the context used after the fragment is dismissed, so the item can still be opened
	 * from the success callback.
	 */
	public void newInstance(Context context){
		this.context = context;
	}

	private void openItem(final PinResponseInfo pinResponseInfo) {
		Class activityClass = null;
		DataPreloader dataLoader;

		if (pinResponseInfo.info.itemType != OnlineItemType.Image
				&& pinResponseInfo.info.itemType != OnlineItemType.Panorama
				&& pinResponseInfo.info.itemType != OnlineItemType.Object)
			return;

		activityClass = PanoramaActivity.class;
		dataLoader = new PanoramaDataPreloader(context, pinResponseInfo.info.id, pinResponseInfo.password, true);
		if (pinResponseInfo.info.itemType == OnlineItemType.Image) {
			activityClass = ImageViewActivity.class;
			dataLoader = new ImageDataPreloader(context, pinResponseInfo.info.id, pinResponseInfo.password);
		} else if (pinResponseInfo.info.itemType == OnlineItemType.Object) {
			activityClass = Object3dViewActivity.class;
			dataLoader = new Object3dDataPreloader(context, pinResponseInfo.info.id);
		}

		final Bundle extras = new Bundle();
		final CompositeCancellable compositeCancellable = new CompositeCancellable();

		// if cancelled by the user
		compositeCancellable.add(new Cancellable() {
			@Override
			public void cancel() {
			}
		});

		final ProgressDialog progressDialog = ProgressDialog.show(context, getResources()
				.getString(R.string.downloading_label), "Getting data...", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				compositeCancellable.cancel();
			};
		});

		extras.putString("password", pinResponseInfo.password);

		final Class finalActivityClass = activityClass;
		compositeCancellable.add(dataLoader.startLoading(extras, new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				Intent intent = new Intent(context, finalActivityClass);
				intent.putExtras(extras);
				intent.putExtra("item_info", pinResponseInfo.info);
				intent.putExtra("previewLink", pinResponseInfo.previewLink);
				context.startActivity(intent);
			}
		}, new Action<Exception>() {
			@Override
			public void run(Exception innerException) {
				progressDialog.dismiss();
				Log.e(LOG_TAG, "", innerException);
				DialogsHelper.error(context, context.getString(R.string.network_error));
			}
		}));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity(); 
		// A dialog that the system recreates, e.g. after a rotation, has no context from
		// newInstance, so its new activity stands in.
		if (context == null)
			context = activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.pin_download_dialog, null);

		// Focus starts on the PIN field because the PIN is the only required input.
		final EditText textViewPIN = (EditText) dialogView.findViewById(R.id.editTextPIN);
		final EditText textViewPINPassword = (EditText) dialogView.findViewById(R.id.editTextPINPassword);

		textViewPIN.requestFocus();

		builder.setView(dialogView);

		// buttons
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dismiss();
			}
		});

		// Runs from the positive button's view listener that is attached in onShow, so a failed
		// lookup leaves the form open for another try.
		final DialogInterface.OnClickListener onDownloadButtonClickedListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				String pin = textViewPIN.getText().toString();
				String pass = textViewPINPassword.getText().toString();

				// An empty PIN is stopped here with a toast, before any network call. An empty
				// password is sent as it is.
				if (pin.isEmpty()) {
					Toast.makeText(context, "Enter pin.", 1000).show();
					return;
				}

				// Each click creates a new accessor with its own AsyncContext, and its request is
				// not kept anywhere that could cancel it.
				new WebApiAccessor(getActivity(), new AsyncContext()).getItemInfoByPinAndPassword(pin, pass, new Action<PinResponseInfo>() {

					@Override
					public void run(PinResponseInfo result) {
						// The dialog is dismissed first, then the item is opened with the stored
						// context rather than with the fragment.
						dismiss();
						new PinHelper().openItem(context, result);
					}
				}, new Action<Exception>() {

					@Override
					public void run(Exception innerException) {
						Log.e(LOG_TAG, "", innerException);
						// The message starts as the network error. Only the listed PIN error types
						// replace it, and ItemPrivate and ItemProtected get the same message. Any
						// other exception, or any unlisted type, keeps the network error.
						String errorMessage = context.getString(R.string.network_error);
						if (innerException instanceof GetItemByPinException) {
							GetItemByPinException getItemByPinException = (GetItemByPinException) innerException;
							switch (getItemByPinException.pinErrorType) {
							case ItemDoesNotExist:
								errorMessage = context.getString(R.string.error_item_does_not_exist);
								break;
							case ItemPrivate:
								errorMessage = context.getString(R.string.error_cannot_access_item);
								break;
							case ItemProtected:
								errorMessage = context.getString(R.string.error_cannot_access_item);
								break;
							case InvalidPassword:
								errorMessage = context.getString(R.string.error_invalid_password);
								break;
							case WrongPinFormat:
								errorMessage = context.getString(R.string.error_invalid_pin);
								break;
							}
						}
						DialogsHelper.error(context, errorMessage);
					}
				});
			}

		};

		// Created with a null listener, so the handler attached in onShow replaces the automatic
		// dismiss on click.
		builder.setPositiveButton(R.string.download, null);

		final AlertDialog alertDialog = builder.create();

		// OnShowListener is needed in order to DialogInterface not be closed when button is clicked
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				// getButton returns a button only once the dialog is shown, which is why the click
				// handler is attached here.
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDownloadButtonClickedListener.onClick(dialog, 0);
					}
				});
			}
		});

		return alertDialog;
	}

	private static final String LOG_TAG = PinDialog.class.getName();
	
	
	private Context context;
}
