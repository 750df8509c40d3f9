package de.rendavia.mticket.common;

import java.util.Locale;

/**
 * String formatting in the app's client language (German).
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.GERMANY, format, args);
    }
}
