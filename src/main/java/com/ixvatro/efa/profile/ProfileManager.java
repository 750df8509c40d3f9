package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What the app keeps on the device for the user: app preferences (key to text), favourite and
 * recent places and trips, recent lines and the lines chosen for notifications. Lists are kept
 * as JSON in shared preferences, the most recent entry first.
 */
public class ProfileManager
{
    private static final String FAVORITE_ODVS = "FavoriteOdvs";
    private static final String LAST_ODVS = "LastOdvs";
    private static final String FAVORITE_TRIPS = "FavoriteTrips";
    private static final String LAST_TRIPS = "LastTrips";
    private static final String LAST_LINES = "LastLines";
    private static final String COMPANION_NOTIFICATION_LINES = "CompanionNotificationLines";
    private static final String ACTIVE_EFA_KEY = "ActiveEfaKey";

    private static ProfileManager instance;

    private final SharedPreferences preferences;
    private final SharedPreferences profile;
    private final Gson gson = new Gson();

    private ProfileManager(Context context)
    {
        this.preferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        this.profile = context.getSharedPreferences("Profile", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context)
    {
        instance = new ProfileManager(context.getApplicationContext());
    }

    public static synchronized ProfileManager getInstance()
    {
        return instance;
    }

    public boolean hasAppPreference(String key)
    {
        return preferences.contains(key);
    }

    public String getAppPreference(String key)
    {
        return preferences.getString(key, null);
    }

    public String getAppPreference(String key, String defaultValue)
    {
        return preferences.getString(key, defaultValue);
    }

    public void setAppPreference(String key, String value)
    {
        preferences.edit().putString(key, value).apply();
    }

    public void removeAppPreference(String key)
    {
        preferences.edit().remove(key).apply();
    }

    /** The key of the journey planner in use: the one chosen, else the first configured. */
    public String getActiveEfaKey()
    {
        String key = getAppPreference(ACTIVE_EFA_KEY);
        if (key == null && !AppConfig.getInstance().EfaConfigs.isEmpty())
        {
            key = AppConfig.getInstance().EfaConfigs.keySet().iterator().next();
        }
        return key;
    }

    public ArrayList<FavoriteOdv> getFavoriteOdvs()
    {
        return read(FAVORITE_ODVS, new TypeToken<ArrayList<FavoriteOdv>>() {}.getType());
    }

    /** Replaces the favourite places with these. */
    public void updateFavoriteOdvs(List<FavoriteOdv> favorites)
    {
        write(FAVORITE_ODVS, favorites);
    }

    public ArrayList<Odv> getLastOdvs()
    {
        return read(LAST_ODVS, new TypeToken<ArrayList<Odv>>() {}.getType());
    }

    /** Puts the place first among the recent ones, in place of an entry with the same id. */
    public void updateLastOdv(Odv odv)
    {
        ArrayList<Odv> last = getLastOdvs();
        for (Iterator<Odv> it = last.iterator(); it.hasNext(); )
        {
            if (sameOdv(it.next(), odv))
            {
                it.remove();
            }
        }
        last.add(0, odv);
        write(LAST_ODVS, last);
    }

    public void clearOdvHistory()
    {
        profile.edit().remove(LAST_ODVS).apply();
    }

    public ArrayList<FavoriteConnection> getFavoriteTrips()
    {
        return read(FAVORITE_TRIPS, new TypeToken<ArrayList<FavoriteConnection>>() {}.getType());
    }

    /** Replaces the favourite trips with these. */
    public void updateFavoriteTrips(List<FavoriteConnection> favorites)
    {
        write(FAVORITE_TRIPS, favorites);
    }

    public ArrayList<Connection> getLastTrips()
    {
        return read(LAST_TRIPS, new TypeToken<ArrayList<Connection>>() {}.getType());
    }

    /** Puts the trip first among the recent ones, in place of one between the same places. */
    public void updateLastTrip(Odv origin, Odv destination)
    {
        ArrayList<Connection> last = getLastTrips();
        for (Iterator<Connection> it = last.iterator(); it.hasNext(); )
        {
            Connection c = it.next();
            if (sameOdv(c.getOrigin(), origin) && sameOdv(c.getDestination(), destination))
            {
                it.remove();
            }
        }
        last.add(0, new Connection(origin, destination));
        write(LAST_TRIPS, last);
    }

    public void clearTripHistory()
    {
        profile.edit().remove(LAST_TRIPS).apply();
    }

    public ArrayList<Line> getLastLines()
    {
        return read(LAST_LINES, new TypeToken<ArrayList<Line>>() {}.getType());
    }

    /** Puts the line first among the recent ones, in place of the same line. */
    public void updateLastLine(Line line)
    {
        ArrayList<Line> last = getLastLines();
        removeLine(last, line);
        last.add(0, line);
        write(LAST_LINES, last);
    }

    /** The lines chosen for notifications, in the order they were chosen. */
    public ArrayList<Line> getCompanionNotificationLines()
    {
        return read(COMPANION_NOTIFICATION_LINES, new TypeToken<ArrayList<Line>>() {}.getType());
    }

    /** Adds the lines to those chosen for notifications, or takes them out. */
    public void updateCompanionNotificationLines(List<Line> lines, boolean subscribed)
    {
        ArrayList<Line> chosen = read(COMPANION_NOTIFICATION_LINES, new TypeToken<ArrayList<Line>>() {}.getType());
        for (Line line : lines)
        {
            removeLine(chosen, line);
            if (subscribed)
            {
                chosen.add(line);
            }
        }
        write(COMPANION_NOTIFICATION_LINES, chosen);
    }

    private static boolean sameOdv(Odv a, Odv b)
    {
        return TextUtils.equals(a.getType(), b.getType()) && TextUtils.equals(a.getID(), b.getID());
    }

    private static void removeLine(List<Line> lines, Line line)
    {
        for (Iterator<Line> it = lines.iterator(); it.hasNext(); )
        {
            if (TextUtils.equals(it.next().getEfaLineID(), line.getEfaLineID()))
            {
                it.remove();
            }
        }
    }

    private <T> ArrayList<T> read(String key, Type type)
    {
        String json = profile.getString(key, null);
        return json == null ? new ArrayList<T>() : gson.<ArrayList<T>>fromJson(json, type);
    }

    private void write(String key, List<?> list)
    {
        profile.edit().putString(key, gson.toJson(list)).apply();
    }
}
