package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The builder every dialog of the library starts from.
 */
public final class DialogBuilderFactory {

    private DialogBuilderFactory() {
    }

    public static AlertDialog.Builder create(Context context) {
        return new AlertDialog.Builder(context);
    }
}
