package de.norlalin.htd.android.lib.util;

import java.util.Vector;

/**
 * String checks and splitting used across the library.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Set means not null and not only blanks. */
    public static boolean isSet(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static String safeTrim(String s) {
        return s == null ? "" : s.trim();
    }

    /** "a#b#" gives [a, b]; empty parts are dropped. */
    public static Vector split(String s, String separator) {
        Vector parts = new Vector();
        for (String p : safeTrim(s).split(java.util.regex.Pattern.quote(separator))) {
            if (p.length() > 0) {
                parts.add(p);
            }
        }
        return parts;
    }

    /** True when the text can go into a request as it is (no XML markup characters). */
    public static boolean validate(String s) {
        return s != null && s.indexOf('<') < 0 && s.indexOf('>') < 0 && s.indexOf('&') < 0;
    }
}
