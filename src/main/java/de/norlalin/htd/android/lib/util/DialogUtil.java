/*
 * Builds and shows an alert with a confirm button and a cancel button, and returns the dialog once
 * it is shown.
 */
package de.norlalin.htd.android.lib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.norlalin.htd.android.lib.R;

/**
 * A yes/cancel question.
 */
public final class DialogUtil {
    private DialogUtil() {
    }

    public static AlertDialog showConfirmDialog(Context context, int titleId, String message, int confirmId,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). With cancelable false, back and outside taps do
        // not close the dialog.
        return new AlertDialog.Builder(context).setTitle(titleId).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(confirmId, listener).setNegativeButton(R.string.polish_command_cancel, listener).show();
    }
}
