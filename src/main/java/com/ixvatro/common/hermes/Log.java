package com.ixvatro.common.hermes;

/** Error log of the companion layer, written to the Android log. */
public final class Log
{
    private Log()
    {
    }

    public static void e(String tag, String message)
    {
        android.util.Log.e(tag, message);
    }
}
