/*
 * Formats a Calendar as dd.MM.yyyy or HH:mm for the screens, and as yyyy-MM-dd'T'HH:mm:ss for the
 * server, all through format().
 */
package de.norlalin.htd.android.lib.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as the screens show them and as the server reads them.
 */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String formatDate(Calendar c) {
        return format("dd.MM.yyyy", c);
    }

    public static String formatTime(Calendar c) {
        return format("HH:mm", c);
    }

    public static String formatDateTime(Calendar c) {
        return format("yyyy-MM-dd'T'HH:mm:ss", c);
    }

    private static String format(String pattern, Calendar c) {
        // Each call gets a fresh formatter, since SimpleDateFormat is not thread-safe. It takes
        // the calendar's time zone, so the text shows the calendar's own wall-clock time rather
        // than the device zone's.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.GERMANY);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }
}
