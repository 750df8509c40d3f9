/*
 * Process-wide registry that hands out one Tracker per backend key, taking the key from the
 * current BackendManager backend. init must run before getInstance, otherwise instance is null and
 * getInstance throws a NullPointerException.
 */
package de.rendavia.mticket.tracking;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;

import java.util.Map;

public class TrackerRegistry {

    private static final String TAG = TrackerRegistry.class.getSimpleName();

    private static TrackerRegistry instance;

    // trackers per backend key
    private final Map<String, Tracker> trackers = new ArrayMap<>();

    private final Context context;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new TrackerRegistry(context);
        }
    }

    public static Tracker getInstance() {
        return instance.getTracker();
    }

    private TrackerRegistry(Context context) {
        this.context = context;
    }

    @NonNull
    private synchronized Tracker getTracker() {
        Backend backend = BackendManager.getInstance();
        Tracker tracker = trackers.get(backend.getBackendKey());
        if (tracker == null) {
            tracker = DefaultTracker.INSTANCE;
            trackers.put(backend.getBackendKey(), tracker);
        }
        return tracker;
    }

}
