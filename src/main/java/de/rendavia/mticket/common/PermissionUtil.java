/*
 * Looks in the app's own package info for a permission name the manifest requests, without
 * checking whether that permission has been granted.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** Whether the app's manifest asks for the permission (granted or not). */
    public static boolean isPermissionDeclared(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions.
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the error is logged and the permission is
            // reported as not declared.
            LogCat.stackTrace("PermissionUtil", e);
        }
        return false;
    }
}
