/*
 * Shows a one-button alert for a message. newInstance only stores the context and the message, and
 * each show call builds and displays a new AlertDialog.
 */
package com.naver.glink.android.sdk.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message with one button that closes it. The context must be an Activity.
 */
public class AlertDialogFragmentView {
    private final Context context;
    private final String message;

    private AlertDialogFragmentView(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public static AlertDialogFragmentView newInstance(Context context, String message) {
        return new AlertDialogFragmentView(context, message);
    }

    public void show() {
        // A null click listener on the OK button means the button only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
