/*
 * Reports whether a permission is granted to the app by comparing ContextCompat's check with
 * PERMISSION_GRANTED; it is used only through the static method.
 */
package de.norlalin.htd.android.lib.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Whether the app holds a permission.
 */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
