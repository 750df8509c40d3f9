package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.dbobj.LocationEntry;
import de.norlalin.htd.android.lib.util.ProfileUtil;

import java.util.Vector;

/**
 * State of the stop choice: the stops the last search found, and the chosen start and
 * destination. Pages of the journey query are made here.
 */
public final class HsmHelper {
    private static Vector<LocationEntry> locations = new Vector<LocationEntry>();
    private static LocationEntry start = null;
    private static LocationEntry destination = null;

    private HsmHelper() {
    }

    public static void reset() {
        locations = new Vector<LocationEntry>();
        start = null;
        destination = null;
        StateMachine.setStart(null);
        StateMachine.setDestination(null);
        StateMachine.reset();
    }

    /** Page 10 the connection query, 20 the departures of a stop. */
    public static BaseFragment createPage(int page) {
        return StateMachine.createFragment(page == 20 ? 22 : 14);
    }

    /** The major number of the region's tariff version; 0 without a tariff. */
    public static int getProfileVersion() {
        String v = ProfileUtil.getInstance(AppHelper.getContext()).getVersion();
        try {
            return v.length() == 0 ? 0 : Integer.parseInt(v.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Vector getLocations() {
        return locations;
    }

    public static void setLocations(Vector<LocationEntry> found) {
        locations = found;
    }

    public static LocationEntry getStart() {
        return start;
    }

    public static void setStart(LocationEntry entry) {
        start = entry;
    }

    public static LocationEntry getDestination() {
        return destination;
    }

    public static void setDestination(LocationEntry entry) {
        destination = entry;
    }
}
