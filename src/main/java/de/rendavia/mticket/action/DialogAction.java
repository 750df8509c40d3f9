/*
 * Adapts a dialog button click to the subclass's execute method, and create builds the action that
 * matches a string key.
 */
package de.rendavia.mticket.action;

import android.content.Context;
import android.content.DialogInterface;

public abstract class DialogAction implements DialogInterface.OnClickListener {
    private final Context context;

    protected abstract void execute();

    public DialogAction(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        execute();
    }

    /**
     * Only "resubmit-registration-mail" is recognized. Any other key, null included, returns null,
     * so callers must check the result before using it as a listener.
     */
    public static DialogAction create(Context context, String key) {
        if ("resubmit-registration-mail".equals(key)) {
            return new ResubmitRegistrationAction(context);
        }
        return null;
    }
}
