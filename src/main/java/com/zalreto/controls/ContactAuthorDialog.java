/*
 * Shows a form for writing to an item's author and sends the name, email and message through
 * WebApiAccessor.SendMessage together with info.id. Name and email start out filled from
 * SettingsHelper. The send handler is attached to the positive button only once the dialog is
 * shown, so an incomplete form shows an error and leaves the dialog open. info comes from setInfo
 * before the first show, and from the saved state when the fragment is recreated.
 */
package com.zalreto.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalreto.WebApiAccessor;
import com.zalreto.utils.SettingsHelper;
import com.zalreto.utils.android.DialogsHelper;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContactAuthorDialog extends DialogFragment
{
    protected Zalreto360ItemInfo info;
    private TextView textViewEmail;
    private TextView textViewName;
    private TextView textViewMessage;
    private WebApiAccessor webApiAccessor;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A dialog that the system recreates, e.g. after a rotation, takes info from its saved state.
        if (savedInstanceState != null)
            info = savedInstanceState.getParcelable("info");
        final FragmentActivity activity = getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.contact_author_dialog, null);

        textViewEmail = (TextView) dialogView.findViewById(R.id.textViewSenderEmail);
        textViewName = (TextView) dialogView.findViewById(R.id.textViewSenderName);
        textViewMessage = (TextView) dialogView.findViewById(R.id.textViewSenderMessage);

        // Both values are only initial text: the sender can edit them, and the send handler reads
        // the fields again.
        String senderName = new SettingsHelper(activity).getRealName();
        String senderMail = new SettingsHelper(activity).getUsername();
        textViewEmail.setText(senderMail);
        textViewName.setText(senderName);

        builder.setView(dialogView);

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        getDialog().cancel();
                    }
                }
        );
       // Holds the send logic as a plain listener. It is called from the button's View click
       // handler set in onShow and is not registered on the builder.
       final DialogInterface.OnClickListener onSendButtonClickedListener = new DialogInterface.OnClickListener()
       {
           public void onClick(DialogInterface dialog, int id)
            {
                String senderName = textViewName.getText().toString().trim();
                String senderMail = textViewEmail.getText().toString().trim();
                String senderMessage = textViewMessage.getText().toString().trim();

                // Fields are checked after trimming, so a name of only spaces counts as empty. The
                // error is shown and the dialog stays open for editing.
                if (senderName.isEmpty() || senderMail.isEmpty() || senderMessage.isEmpty()) {
                    DialogsHelper.error(getActivity(), getString(R.string.fill_in_all_fields_warning));
                    return;
                }
                // Each send attempt makes a new accessor with its own AsyncContext, which replaces
                // the field.
                webApiAccessor = new WebApiAccessor(getActivity(), new AsyncContext());
                try
                {
                    // Each value is form-encoded as UTF-8 before sending; for example "a b&c"
                    // becomes "a+b%26c".
                    String senderNameEncoded = URLEncoder.encode(textViewName.getText().toString(), "utf-8");
                    String senderMailEncoded = URLEncoder.encode(textViewEmail.getText().toString(),"utf-8");
                    String senderMessageEncoded = URLEncoder.encode(textViewMessage.getText().toString(),"utf-8");
                    // info must be set by now. Its id is sent as decimal text, so 42 becomes "42".
                    webApiAccessor.SendMessage(senderNameEncoded, senderMailEncoded, senderMessageEncoded, String.valueOf(info.id));
                    // The dialog closes only after SendMessage returns without an encoding error.
                    getDialog().dismiss();
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        };
        // A null listener just creates the button. A listener given to the builder would close the
        // dialog on every click, even with empty fields.
        builder.setPositiveButton(R.string.send_button, null);

        final AlertDialog alertDialog= builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface dialog)
            {
                // getButton returns the button only once the dialog is shown, which is why the
                // click handler is attached here.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Reuses the send logic; the dialog and id arguments are not read by it.
                        onSendButtonClickedListener.onClick(dialog, 0);
                    }
                });
            }
        });

        return alertDialog;
    }

    public void setInfo(Zalreto360ItemInfo info)
    {
        this.info = info;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("info", info);
    }
}
