package de.norlalin.htd.android.lib.util;

import android.content.Context;

import de.norlalin.htd.android.lib.database.DatabaseHelper;

import java.util.Vector;

/**
 * The tariff versions stored on the device, one element per region, for requests that depend on
 * them.
 */
public final class ProfileVersionList {
    private ProfileVersionList() {
    }

    public static String get(Context context) {
        StringBuilder sb = new StringBuilder("<profileVersions>");
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        for (Object o : (Vector) db.getKvps()) {
            TicketEntry e = (TicketEntry) o;
            sb.append(DateUtil.buildTag("pv", db.getTariffVersion(e.getKvp()), "kvpId", e.getId()));
        }
        return sb.append("</profileVersions>").toString();
    }
}
