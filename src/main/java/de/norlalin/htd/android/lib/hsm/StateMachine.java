package de.norlalin.htd.android.lib.hsm;

import android.os.Bundle;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.LocationPoint;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DataTask;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The journey query: start, destination and time, loaded from a favourite or chosen; search()
 * sends it for the active region, and its results (trips or departures, as text) go to the page
 * that listens. Its pages: 14 the connection, 22 the departures of a stop.
 */
public final class StateMachine {
    private static LocationPoint start = null;
    private static LocationPoint destination = null;
    private static Calendar time = Calendar.getInstance();
    private static boolean currentTime = true;
    private static List<String> results = new ArrayList<String>();
    private static DataAvailableListener listener = null;

    private StateMachine() {
    }

    /** Back to the current time without results; the stops stay (a favourite sets them before its region switch ends). */
    public static void reset() {
        time = Calendar.getInstance();
        currentTime = true;
        results = new ArrayList<String>();
    }

    /** A connection favourite's details hold "id:start#id:destination". */
    public static void loadConnection(Favorite favorite) {
        String[] parts = favorite.getDetails().split("#");
        start = point(parts[0]);
        destination = parts.length > 1 ? point(parts[1]) : null;
    }

    /** A stop favourite's details hold "id:stop". */
    public static void loadStop(Favorite favorite) {
        start = point(favorite.getDetails());
        destination = null;
    }

    private static LocationPoint point(String s) {
        int colon = s.indexOf(':');
        return colon <= 0 ? new LocationPoint(0, s, 0, 0)
                : new LocationPoint(Integer.parseInt(s.substring(0, colon)), s.substring(colon + 1), 0, 0);
    }

    public static BaseFragment createFragment(int page) {
        JourneyFragment f = new JourneyFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        f.setArguments(args);
        return f;
    }

    public static void setTime(Calendar c) {
        time = c;
    }

    public static Calendar getTime() {
        return time;
    }

    public static void setCurrentTime(boolean now) {
        currentTime = now;
    }

    public static boolean isCurrentTime() {
        return currentTime;
    }

    public static List<String> getResults() {
        return results;
    }

    public static void setResults(List<String> found) {
        results = found;
    }

    /** The page told when an answer comes; null when none shows. */
    public static void setListener(DataAvailableListener l) {
        listener = l;
    }

    public static LocationPoint getStart() {
        return start;
    }

    public static void setStart(LocationPoint p) {
        start = p;
    }

    public static LocationPoint getDestination() {
        return destination;
    }

    public static void setDestination(LocationPoint p) {
        destination = p;
    }

    /** Sends the query for the current start, destination and time. */
    public static void search() {
        if (start == null) {
            return;
        }
        Calendar when = currentTime ? Calendar.getInstance() : time;
        results = new ArrayList<String>();
        int kvp = DateUtil.getPreferences(AppHelper.getContext()).getInt("ACTIVE_KVP", -1);
        String query = DateUtil.buildTag("rqp", destination == null ? "dm" : "trip", null, null)
                + DateUtil.buildTag("kvpId", String.valueOf(kvp), null, null)
                + DateUtil.buildTag("origin", String.valueOf(start.getId()), "name", start.getName())
                + (destination == null ? "" : DateUtil.buildTag("destination", String.valueOf(destination.getId()), "name",
                        destination.getName()))
                + DateUtil.buildTag("time", DateFormatter.formatDateTime(when), null, null);
        new DataTask(new DataAvailableListener() {
            @Override
            public void onDataAvailable(String process) {
                if (listener != null) {
                    listener.onDataAvailable(process);
                }
            }
        }, null, "generic.AuskunftProzess").execute(query, "inf", null);
    }
}
