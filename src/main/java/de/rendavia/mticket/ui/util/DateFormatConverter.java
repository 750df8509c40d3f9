package de.rendavia.mticket.ui.util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Converts Java format strings to Android format strings.
 *
 */
public class DateFormatConverter {

    /**
     * Maps Formatter %t conversions to SimpleDateFormat letters. Example: "%td.%tm.%ty" becomes
     * "dd.MM.yy".
     */
    private static final String TAG = DateFormatConverter.class.getSimpleName();

    /**
     * Java | C <-> Android
     */
    private static final Map<String, String> DATE_FORMAT_MAP;
    static {
        final Map<String, String> dateFormatMap = new HashMap<String, String>();

        // date
        dateFormatMap.put("%tA", "EEEE"); // the full name of the day of the week

        dateFormatMap.put("%ta", "EEE"); // the three character day of the week

        dateFormatMap.put("%tB", "MMMM"); // the full month name
        dateFormatMap.put("%tb", "MMM"); // the abbreviated month name
        dateFormatMap.put("%th", "MMM"); // the abbreviated month name

        // %tC and %tN map to nothing, so they are simply removed from the pattern.
        dateFormatMap.put("%tC", "");

        dateFormatMap.put("%td", "dd"); // the zero-filled day of the month
        dateFormatMap.put("%te", "d"); // the day of the month

        dateFormatMap.put("%tD", "MM/dd/yy"); // the month/day/year

        dateFormatMap.put("%tF", "yyyy-MM-dd"); // the year-month-day

        dateFormatMap.put("%tj", "DDD"); // the zero-filled day of year

        dateFormatMap.put("%tm", "MM"); // the zero-filled month

        dateFormatMap.put("%tw", "ww"); // the zero-filled week of year

        dateFormatMap.put("%tY", "yyyy"); // the four-digit year

        dateFormatMap.put("%ty", "yy"); // the two-digit year

        // time
        dateFormatMap.put("%tH", "HH"); // the 24-hour clock zero-filled hour

        dateFormatMap.put("%tI", "hh"); // the 12-hour clock zero-filled hour

        dateFormatMap.put("%tk", "H"); // the 24-hour clock hour

        dateFormatMap.put("%tl", "h"); // the 12-hour clock hour

        dateFormatMap.put("%tM", "mm"); // the zero-filled minute

        dateFormatMap.put("%tS", "ss"); // the zero-filled second

        dateFormatMap.put("%tL", "SSS"); // the zero-filled millisecond in the second

        dateFormatMap.put("%tN", "");

        dateFormatMap.put("%tp", "a"); // the locale-specific am/pm

        // Both the lower and upper case am/pm codes become "a".
        dateFormatMap.put("%Tp", "a"); // the locale-specific am/pm

        dateFormatMap.put("%tz", "Z"); // the RFC 822 time zone offset from GMT

        dateFormatMap.put("%tZ", "z"); // the abbreviation for the time zone

        dateFormatMap.put("%tR", "HH:mm"); // the hours and minutes

        dateFormatMap.put("%tT", "HH:mm:ss"); // the hours, minutes and seconds

        dateFormatMap.put("%tr", "hh:mm:ss a"); // the hours, minutes and seconds (12 hour)

        DATE_FORMAT_MAP = Collections.unmodifiableMap(dateFormatMap);
    }

    /**
     * Converts the java patterns to an android SimpleDateFormat
     * @param  javaPattern The java date pattern
     * @return SimpleDateFormat for the android platform.
     */
    public static SimpleDateFormat toSimpleDateFormat(String javaPattern, Locale locale) {

        String androidPattern = javaPattern;

        // HashMap order is unspecified, so replacements happen in no fixed order. The keys are
        // used as regexes, and neither they nor the values contain regex or replacement
        // metacharacters.
        for (String key : DATE_FORMAT_MAP.keySet()) {
            // Tests the untouched input. Text outside the codes is passed through unquoted and is
            // read by SimpleDateFormat under its own rules.
            if (javaPattern.contains(key)) {
                androidPattern = androidPattern.replaceAll(key, DATE_FORMAT_MAP.get(key));
            }
        }

        return new SimpleDateFormat(androidPattern, locale);
    }
}
