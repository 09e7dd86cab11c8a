/*
 * Shows a modal error alert with the system alert icon, the given message and a single OK button
 * that dismisses it.
 */
package com.zalreto.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalreto360.android.R;

public class DialogsHelper
{
    public static void error(Context context, String message)
    {
        AlertDialog dialogWrap;
        // The click listener reaches the dialog through this holder because the dialog exists only
        // once show() returns; the field is filled right after show(), before the user can tap OK.
        Closure closure = new Closure();

        dialogWrap = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        closure.dialog.dismiss();
                    }
                })
                .show();

        closure.dialog = dialogWrap;
    }

    private static class Closure
    {
        public AlertDialog dialog;
    }
}
