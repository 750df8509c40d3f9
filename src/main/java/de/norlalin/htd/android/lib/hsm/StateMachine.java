package de.norlalin.htd.android.lib.hsm;

import android.os.Bundle;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.LocationPoint;
import de.norlalin.htd.android.lib.util.DataTask;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;

/**
 * The journey query: start, destination and time, loaded from a favourite or chosen; search()
 * sends it. Its pages: 14 the connection, 22 the departures of a stop.
 */
public final class StateMachine {
    private static LocationPoint start = null;
    private static LocationPoint destination = null;
    private static Calendar time = Calendar.getInstance();
    private static boolean currentTime = true;

    private StateMachine() {
    }

    public static void reset() {
        start = null;
        destination = null;
        time = Calendar.getInstance();
        currentTime = true;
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
        String query = DateUtil.buildTag("rqp", destination == null ? "dm" : "trip", null, null)
                + DateUtil.buildTag("origin", String.valueOf(start.getId()), "name", start.getName())
                + (destination == null ? "" : DateUtil.buildTag("destination", String.valueOf(destination.getId()), "name",
                        destination.getName()))
                + DateUtil.buildTag("time", DateFormatter.formatDateTime(when), null, null);
        new DataTask(null, null, "generic.AuskunftProzess").execute(query, "inf", null);
    }

    static String describe() {
        return (start == null ? "" : start.getName()) + (destination == null ? "" : " - " + destination.getName())
                + ", " + DateFormatter.formatTime(currentTime ? Calendar.getInstance() : time);
    }
}
