/*
 * Asks for the password of an item identified by a pin. With the password it requests the item's
 * info from the server and opens the item through PinHelper. The visible window is an AlertDialog
 * built in createAndShow. On failure it closes that dialog and shows a toast whose text depends on
 * the pin error kind, with a network error message for any other exception.
 */
package com.zalreto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalreto.gallery.PinResponseInfo;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

public class PasswordDialog extends Dialog {
	private Context context;
	private String pin;

	public PasswordDialog(Context _context, String _pin ) {
		super(_context);
		context = _context;
		pin = _pin;
	}

	public void createAndShow() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.provide_password_dialog, null);
		final EditText textViewPassword = (EditText) layout
				.findViewById(R.id.editTextPassword);
		textViewPassword.requestFocus();
		builder.setView(layout);

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		final DialogInterface.OnClickListener onDownloadButtonClickedListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				final String password = textViewPassword.getText().toString();
				// An empty password leaves the dialog open and shows a warning toast; no request
				// is sent.
				if (password.isEmpty()) {
					Toast.makeText(context, context.getString(R.string.fill_in_all_fields_warning), 1000).show();
					return;
				}
				WebApiAccessor webApiAccessor = new WebApiAccessor(context, new AsyncContext() );
				webApiAccessor.getItemInfoByPinAndPassword(pin, password, new Action<PinResponseInfo>() {
					@Override
					public void run(PinResponseInfo info) {
						dialog.dismiss();
						new PinHelper().openItem(context, info);
					}
				}, new Action<Exception>() {
					@Override
					public void run( Exception e) {
						// The message defaults to the network error text, and only a
						// GetItemByPinException replaces it; ItemPrivate and ItemProtected share
						// one message.
						String errorMessage = context.getString(R.string.network_error);
						if ( e instanceof GetItemByPinException ) {
							GetItemByPinException ex = (GetItemByPinException)e;
							switch ( ex.pinErrorType ) {
							case InvalidPassword:
								errorMessage = context.getString(R.string.error_invalid_password);
								break;
							case ItemDoesNotExist:
								errorMessage = context.getString(R.string.error_item_does_not_exist);
								break;
							case ItemPrivate:
								errorMessage = context.getString(R.string.error_cannot_access_item);
								break;
							case ItemProtected:
								errorMessage = context.getString(R.string.error_cannot_access_item);
								break;
							case WrongPinFormat:
								errorMessage = context.getString(R.string.error_invalid_pin);
								break;
							default:
								break;
							}
						}
						dialog.dismiss();
						ToastNotifier.showMessage(context, errorMessage);
					}
				});
			}
		};
		// The positive button is created with no listener here; its real handler is attached once
		// the dialog is shown.
		builder.setPositiveButton(R.string.download, null);
		final AlertDialog alertDialog = builder.create();
		// The positive button's click handler is replaced so the dialog stays open until the request finishes
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(final DialogInterface dialog) {
				// getButton returns the button only after the dialog has been shown, which is why
				// the handler is attached inside onShow.
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The which argument is passed as 0; the handler does not read it.
								onDownloadButtonClickedListener.onClick(dialog,
										0);
							}
						});
			}
		});

		alertDialog.show();
	}
	
	private static final String LOG_TAG = PasswordDialog.class.getName();
}
