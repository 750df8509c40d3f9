package com.ixvatro.common.util;

import android.app.Activity;

/**
 * Hears which screen state the app enters. While analytics runs (startGoogleAnalytics with a
 * tracking id), each state change is reported as a screen view; the analytics service itself is
 * not part of the app, so the report goes to the log.
 */
public class StateManager
{
    private static final StateManager instance = new StateManager();

    private String analyticsUA;

    public static StateManager getInstance()
    {
        return instance;
    }

    public synchronized void changeToState(String state)
    {
        if (analyticsUA != null)
        {
            MDVLogger.d("Analytics", analyticsUA + " screen " + state);
        }
    }

    public synchronized void startGoogleAnalytics(String trackingId, Activity activity)
    {
        analyticsUA = trackingId;
    }

    public synchronized void stopGoogleAnalytics()
    {
        analyticsUA = null;
    }
}
