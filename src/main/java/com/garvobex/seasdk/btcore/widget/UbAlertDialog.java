/*
 * A two-button message dialog built on UbDialog. newInstance stores the texts and the listener,
 * and UbDialog.showDialog later calls onCreateDialog to build the AlertDialog. Each button
 * forwards the dialog to the matching listener method.
 */
package com.garvobex.seasdk.btcore.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A message with a positive and a negative button.
 */
public class UbAlertDialog extends UbDialog {
    private String message;
    private String positiveText;
    private String negativeText;
    private DialogListener listener;

    /**
     * This is the only place the fields are set, and nothing changes them afterwards, so other
     * texts need a new instance.
     */
    public static UbAlertDialog newInstance(String message, String positiveText, String negativeText, DialogListener listener) {
        UbAlertDialog alertDialog = new UbAlertDialog();
        alertDialog.message = message;
        alertDialog.positiveText = positiveText;
        alertDialog.negativeText = negativeText;
        alertDialog.listener = listener;
        return alertDialog;
    }

    @Override
    protected Dialog onCreateDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(this.message)
                .setPositiveButton(this.positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is called without a null check, so it must be set before a
                        // button is pressed.
                        UbAlertDialog.this.listener.onDialogPositiveClick(dialog);
                    }
                })
                .setNegativeButton(this.negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UbAlertDialog.this.listener.onDialogNegativeClick(dialog);
                    }
                })
                .create();
    }
}
