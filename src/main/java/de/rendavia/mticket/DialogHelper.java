package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Buttons for the library's dialogs.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /** The dialog's one button: it runs the listener. */
    public static AlertDialog.Builder withPositiveButton(AlertDialog.Builder builder, int textId,
                                                         DialogInterface.OnClickListener listener) {
        return builder.setNeutralButton(null, null).setPositiveButton(textId, listener);
    }
}
