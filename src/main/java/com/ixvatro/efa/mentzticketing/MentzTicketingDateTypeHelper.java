/*
 * Sorts a date into workday, Saturday, or Sunday or holiday for ticketing. getDateType puts the
 * date in the ticketing time zone, then checks Sunday, then holidays, then Saturday. The fixed
 * holiday list is read once from resources by the lazily built singleton. The Easter-based
 * holidays are worked out again on each call from the date's year.
 */
package com.ixvatro.efa.mentzticketing;

import android.content.Context;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.AppConfig;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Tells workdays from Saturdays and from Sundays and holidays, in the ticketing system's time
 * zone. Holidays are the fixed dates of the array mentzticketing_holidays (MM-dd) and the days
 * around Easter (Good Friday, Easter Monday, Ascension, Whit Monday, Corpus Christi).
 */
public class MentzTicketingDateTypeHelper
{
    public enum MentzTicketingDateType
    {
        WORKDAY, SATURDAY, SUNDAY_OR_HOLIDAY
    }

    /**
     * Days added to Easter Sunday by day of year, so -2 falls two days before it.
     */
    private static final int[] EASTER_OFFSETS = {-2, 1, 39, 50, 60};
    private static MentzTicketingDateTypeHelper instance;

    private final List<String> fixedHolidays;

    private MentzTicketingDateTypeHelper(Context context)
    {
        // Read once; later getInstance calls ignore their context.
        fixedHolidays = Arrays.asList(context.getResources().getStringArray(R.array.mentzticketing_holidays));
    }

    public static synchronized MentzTicketingDateTypeHelper getInstance(Context context)
    {
        if (instance == null)
        {
            // Only this first call's context is used, and only to read the holiday array.
            instance = new MentzTicketingDateTypeHelper(context.getApplicationContext());
        }
        return instance;
    }

    public MentzTicketingDateType getDateType(Date date)
    {
        Calendar day = Calendar.getInstance(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
        day.setTime(date);
        // Holidays are checked before Saturday, so a holiday on a Saturday counts as
        // SUNDAY_OR_HOLIDAY.
        if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || isHoliday(day))
        {
            return MentzTicketingDateType.SUNDAY_OR_HOLIDAY;
        }
        return day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? MentzTicketingDateType.SATURDAY : MentzTicketingDateType.WORKDAY;
    }

    private boolean isHoliday(Calendar day)
    {
        // Calendar.MONTH counts from zero, hence the + 1: month index 2 and day 3 give 03-03.
        if (fixedHolidays.contains(String.format("%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH))))
        {
            return true;
        }
        Calendar easter = easterSunday(day);
        for (int offset : EASTER_OFFSETS)
        {
            Calendar holiday = (Calendar) easter.clone();
            holiday.add(Calendar.DAY_OF_YEAR, offset);
            // Comparing only the day of year is enough because the clone stays in the day's year
            // and each offset lands inside that year.
            if (holiday.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
            {
                return true;
            }
        }
        return false;
    }

    /** Easter Sunday of the day's year (Gregorian computus). */
    private static Calendar easterSunday(Calendar day)
    {
        int y = day.get(Calendar.YEAR);
        int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        Calendar easter = (Calendar) day.clone();
        // Calendar months count from zero, hence the - 1. For example, h + l - 7m = 10 gives 124,
        // so the month is 124 / 31 = 4 (index 3) and the day is 124 % 31 + 1 = 1. The clone keeps
        // the day's time zone and time of day.
        easter.set(y, (h + l - 7 * m + 114) / 31 - 1, (h + l - 7 * m + 114) % 31 + 1);
        return easter;
    }
}
