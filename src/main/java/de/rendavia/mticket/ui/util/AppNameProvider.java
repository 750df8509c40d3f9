package de.rendavia.mticket.ui.util;

import android.content.Context;

import de.rentero.mobile.android.R;

public final class AppNameProvider {

    /**
     * Reads the name from the rentero_app_name string resource.
     */
    public static String getAppName(final Context ctx) {
        return ctx.getResources().getString(R.string.rentero_app_name);
    }
}
