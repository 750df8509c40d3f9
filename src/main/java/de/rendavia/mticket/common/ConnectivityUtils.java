/*
 * Reads the active network from the system ConnectivityManager to tell whether the device is
 * online and how many parallel downloads to use, and also gives the app's data directory path.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Parallel downloads: more on Wi-Fi than on a mobile network. */
    public static int getThreadCount(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // On Wi-Fi this returns 4; on a mobile network, any other type or no network at all it
        // returns 2.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? 4 : 2;
    }

    public static String getDataDirectory(Context context) {
        return context.getApplicationInfo().dataDir;
    }
}
