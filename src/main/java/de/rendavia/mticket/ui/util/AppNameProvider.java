package de.rendavia.mticket.ui.util;

import android.content.Context;
import android.content.pm.PackageManager;

import de.rentero.mobile.android.R;

public final class AppNameProvider {

    /**
     * Reads the name from the rentero_app_name string resource.
     */
    public static String getAppName(final Context ctx) {
        return ctx.getResources().getString(R.string.rentero_app_name);
    }

    /**
     * The versionName of the app's own package; empty if the package manager doesn't know it.
     */
    public static String getAppVersion(final Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
