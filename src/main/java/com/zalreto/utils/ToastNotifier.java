/*
 * Shows a long-duration toast with the given text; the private constructor leaves only static use.
 */
package com.zalreto.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastNotifier {
    private ToastNotifier() {

    }

    public static void showMessage(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }
}
