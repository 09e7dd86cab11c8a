/*
 * Shows a login form that is prefilled with the saved username and sends the entered credentials
 * to LoginHelper.tryLogin. While the request runs, a cancelable progress dialog is shown, and
 * cancelling it cancels the request. A null error code closes the form and runs the callback
 * stored by newInstance. An error code or an exception leaves the form open and shows an error
 * dialog. The Login and Sign up buttons get their handlers only once the dialog is shown, so
 * clicking them does not close it.
 */
package com.zalreto.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.utils.SettingsHelper;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.android.DialogsHelper;
import com.zalreto.utils.tasks.CompositeCancellable;
import com.zalreto360.android.R;

public class LoginDialog extends DialogFragment {

	/**
	 * Stores the callback for a successful login. A dialog that the system recreates, e.g. after a
	 * rotation, has none and only logs in.
	 */
	public void newInstance(Runnable onSuccess){
		this.onSuccess = onSuccess;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity(); 
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.login_dialog, null);

		SettingsHelper settingsHelper = new SettingsHelper(activity);
		String username = settingsHelper.getUsername();
		// edittexts
		final EditText textViewUsername = (EditText) dialogView.findViewById(R.id.editTextUsername);
		final EditText textViewPassword = (EditText) dialogView.findViewById(R.id.editTextPassword);
		textViewUsername.setText(username);
		// When a username is already saved, focus moves to the password field so the user only has
		// to type the password.
		if (username != null && !username.isEmpty())
			textViewPassword.requestFocus();

		builder.setView(dialogView);

		// buttons
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dismiss();
			}
		});
		// Error dialogs are attached to the activity captured when the dialog was created.
		final Action<String> showError = new Action<String>() {
			@Override
			public void run(String errorMessage) {
				DialogsHelper.error(activity, errorMessage);
			}
		};
		final DialogInterface.OnClickListener onLoginButtonClickedListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The fields are read at click time, so the latest edits are used. Empty values go
				// to tryLogin unchanged.
				String username = textViewUsername.getText().toString();
				String password = textViewPassword.getText().toString();

				// The progress dialog is indeterminate and cancelable, so pressing back runs
				// onCancel and cancels the request held in compositeCancellable.
				final CompositeCancellable compositeCancellable = new CompositeCancellable();
				final ProgressDialog progressDialog = ProgressDialog.show(activity, getString(R.string.logging_in),
						null, true, true, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								compositeCancellable.cancel();
							}
						});

				// In the result callback, a null code means success. Any other code is shown as
				// the message text itself.
				compositeCancellable.add(LoginHelper.instance.tryLogin(username, password, new Action<String>() {

					@Override
					public void run(String errorCode) {
						progressDialog.dismiss();

						if (errorCode != null) {
							showError.run(errorCode);
						} else {
							// The form is dismissed before onSuccess runs, so the callback never
							// sees it still open.
							dismiss();
							if (onSuccess != null)
								onSuccess.run();
						}
					}
				}, new Action<Exception>() {
					// An exception is logged and reported only as the generic network error
					// string.
					public void run(Exception innerException) {
						Log.e(LOG_TAG, "", innerException);
						progressDialog.dismiss();
						showError.run(getString(R.string.network_error));
					};
				}));
			}
		};

		final DialogInterface.OnClickListener onSignUpButtonClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Opens the sign-up link from resources in a viewer through ACTION_VIEW, and the
				// login dialog stays open.
				String signupLink = getResources().getString(R.string.sign_up_link);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(signupLink));
				startActivity(i);

			}
		};

		// The buttons are created with null listeners. Their real handlers are attached in onShow,
		// because getButton returns a button only after the dialog is shown.
		builder.setPositiveButton(R.string.login, null);
		builder.setNeutralButton(R.string.sign_up, null);

		final AlertDialog alertDialog = builder.create();

		// OnShowListener is needed in order to DialogInterface not be closed when button is clicked
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The which argument is passed as 0, and neither listener reads it.
						onLoginButtonClickedListener.onClick(dialog, 0);
					}
				});
				alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSignUpButtonClickListener.onClick(dialog, 0);
					}
				});
			}
		});

		return alertDialog;
	}

	/**
	 * Stays null when newInstance was not called, and in that case a successful login only closes
	 * the dialog.
	 */
	private Runnable onSuccess;

	private static final String LOG_TAG = LoginDialog.class.getName();

}
