/*
 * Tells whether a dialog can be shown: the context must be an Activity that is not finishing, so
 * an application or other non-Activity context never qualifies.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.content.Context;

/**
 * A dialog needs a running activity.
 */
public final class ContextUtil {
    private ContextUtil() {
    }

    public static boolean canShowDialog(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }
}
