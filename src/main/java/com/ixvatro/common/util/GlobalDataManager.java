package com.ixvatro.common.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the pages hand each other in memory by key (e.g. Origin, Destination, Via, SelectedTrip,
 * Tickets), and the device's network and location.
 */
public class GlobalDataManager
{
    private static final GlobalDataManager instance = new GlobalDataManager();

    private final Map<String, Object> globalValues = new HashMap<>();
    private Context context;

    public static GlobalDataManager getInstance()
    {
        return instance;
    }

    public static void init(Context appContext)
    {
        instance.context = appContext.getApplicationContext();
    }

    public synchronized void saveGlobalValue(String key, Object value)
    {
        globalValues.put(key, value);
    }

    public synchronized Object getGlobalValue(String key)
    {
        return globalValues.get(key);
    }

    public synchronized boolean hasGlobalValue(String key)
    {
        return globalValues.containsKey(key);
    }

    public synchronized void removeGlobalValue(String key)
    {
        globalValues.remove(key);
    }

    public boolean isNetworkAvailable()
    {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Hands the listener each enabled provider's last position no older than maxAgeMillis, then
     * registers it for that provider's updates.
     */
    public void startLocationListeners(LocationListener listener, long maxAgeMillis)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true))
        {
            Location last = lm.getLastKnownLocation(provider);
            if (last != null && System.currentTimeMillis() - last.getTime() <= maxAgeMillis)
            {
                listener.onLocationChanged(last);
            }
            lm.requestLocationUpdates(provider, 0, 0, listener);
        }
    }

    /** Stops the listener's updates from every provider. */
    public void stopLocationListeners(LocationListener listener)
    {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
    }
}
