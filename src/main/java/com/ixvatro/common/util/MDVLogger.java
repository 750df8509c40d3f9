/*
 * Each static method passes its tag and message, and for w also the throwable, unchanged to
 * android.util.Log at verbose, debug or warning level; the private constructor keeps the class
 * from being instantiated.
 */
package com.ixvatro.common.util;

import android.util.Log;

/** The app's log, written to the Android log. */
public final class MDVLogger
{
    private MDVLogger()
    {
    }

    public static void v(String tag, String message)
    {
        Log.v(tag, message);
    }

    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void w(String tag, String message, Throwable error)
    {
        Log.w(tag, message, error);
    }
}
