/*
 * Static wrappers over android.util.Log, one for each level, plus error-level logging of
 * exceptions with their stack trace.
 */
package de.rendavia.mticket.common;

import android.util.Log;

/**
 * The library's log, on android.util.Log.
 */
public final class LogCat {

    private LogCat() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void stackTrace(String tag, Throwable e) {
        // Builds the message from the exception's simple class name and its message, for example
        // "IOException: timeout"; a null message appears as "null".
        stackTrace(tag, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }

    public static void stackTrace(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
