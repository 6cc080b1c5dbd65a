/*
 * Keeps the dialog a subclass builds so it can be closed later. showDialog creates it through
 * onCreateDialog and applies the cancelable flag, and dismissDialog closes it.
 */
package com.garvobex.seasdk.btcore.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A dialog shown on an activity; subclasses build it.
 */
public abstract class UbDialog {
    private Dialog dialog;
    private boolean cancelable = true;

    public interface DialogListener {
        void onDialogPositiveClick(DialogInterface dialog);

        void onDialogNegativeClick(DialogInterface dialog);
    }

    protected abstract Dialog onCreateDialog(Activity activity);

    /**
     * Read only in showDialog, so it must be set before showing to take effect.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void showDialog(Activity activity) {
        // Each call builds a new dialog and replaces the one kept here.
        this.dialog = this.onCreateDialog(activity);
        this.dialog.setCancelable(this.cancelable);
        this.dialog.show();
    }

    public void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        // Cleared even when the dialog was already gone, so a second call does nothing.
        this.dialog = null;
    }

    public void dismiss() {
        this.dismissDialog();
    }
}
