package de.norlalin.htd.ipsi;

import android.content.Context;

import de.norlalin.htd.android.lib.config.ConfigReader;

/**
 * Whether the library runs inside a partner app (manifest meta-data "ipsi"), which brings its
 * own journey planner.
 */
public final class IpsiCheck {
    private IpsiCheck() {
    }

    public static boolean isIpsi(Context context) {
        return new ConfigReader(context).getBoolean("ipsi");
    }
}
