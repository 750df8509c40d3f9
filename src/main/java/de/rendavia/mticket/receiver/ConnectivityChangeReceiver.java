/*
 * Watches connectivity-change broadcasts and starts the log service when the device goes from
 * having no connection to being connected, logging each change of state.
 */
package de.rendavia.mticket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.services.log.LogService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();

    /**
     * Starts as false, so a first broadcast reporting a connection matches it and does not start
     * the log service; only a lost-then-regained sequence does.
     */
    private boolean lastNoConnectivity = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            boolean noConnectivity = false;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                noConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            }
            // Acting only on a change filters out repeated broadcasts of the same state; missing
            // extras count as connected.
            if (noConnectivity != lastNoConnectivity) {
                if (!noConnectivity) {
                    LogCat.v(TAG, "Connected to internet");
                    LogService.start(context);
                } else {
                    LogCat.v(TAG, "No internet connection");
                }
                lastNoConnectivity = noConnectivity;
            }
        }
    }
}
