/*
 * Builds day and month lists of DateUnit values and the helpers a month grid needs: weekday
 * labels, a month-year label, the week offset and the month length. Months are zero-based,
 * matching the Calendar constants, which lets the day walker pass its month straight to
 * getDaysInMonth. Both range builders first order their arguments with DateUnitComparator, so
 * either argument order works.
 */
package com.allatra.commons.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.allatra.commons.primitives.dateunit.DateUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class CalendarUtils {
    public static final int DAYS_IN_WEEK = 7;

    /**
     * Adds a first-of-month DateUnit for each month before the later date's month, then appends
     * the later date itself. Example: (Y,10,15) to (Y+1,0,20) gives (Y,10,1), (Y,11,1),
     * (Y+1,0,20). The earlier date's day is dropped, and two dates in the same month yield one
     * element.
     */
    public static List<DateUnit> generateMonthsRange(DateUnit from, DateUnit to) {
        List<DateUnit> listDate = new ArrayList<>();
        boolean isSwap = new DateUnit.DateUnitComparator().compare(from, to) > 0;
        DateUnit fromDate = isSwap ? to : from;
        DateUnit toDate = isSwap ? from : to;

        int currentMonth = fromDate.getMonth();
        int currentYear = fromDate.getYear();
        while (currentMonth < toDate.getMonth() || currentYear < toDate.getYear()) {
            listDate.add(new DateUnit(currentYear, currentMonth, 1));
            currentMonth++;
            if (currentMonth >= 12) {
                currentMonth = 0;
                currentYear++;
            }
        }
        listDate.add(toDate);
        return listDate;
    }

    /**
     * Walks day by day from the earlier date until none of day, month and year is below the
     * target's, then appends the target, so both ends are included. Example: (Y,0,30) to (Y,1,2)
     * gives days 30 and 31 of month 0, then days 1 and 2 of month 1.
     */
    public static List<DateUnit> generateDaysRange(DateUnit from, DateUnit to) {
        List<DateUnit> listDate = new ArrayList<>();
        boolean isSwap = new DateUnit.DateUnitComparator().compare(from, to) > 0;
        DateUnit fromDate = isSwap ? to : from;
        DateUnit toDate = isSwap ? from : to;

        int currentMonth = fromDate.getMonth();
        int currentYear = fromDate.getYear();
        int currentDay = fromDate.getDay();
        while (currentDay < toDate.getDay() || currentMonth < toDate.getMonth() || currentYear < toDate.getYear()) {
            listDate.add(new DateUnit(currentYear, currentMonth, currentDay));
            Timber.d("generateDaysRange %s", listDate.get(listDate.size() - 1));
            currentDay++;
            // Past the month's last day, the walk carries into day 1 of the next month, and from
            // month 11 into month 0 of the next year.
            if (currentDay > getDaysInMonth(currentMonth, currentYear)) {
                currentDay = 1;
                currentMonth++;
                if (currentMonth >= 12) {
                    currentMonth = 0;
                    currentYear++;
                }
            }
        }
        listDate.add(toDate);
        return listDate;
    }

    /**
     * Gives seven short names in the default locale, starting at startingDay, a
     * Calendar.DAY_OF_WEEK value. Adding one day per step wraps past the week's end, so
     * Calendar.MONDAY gives Monday through Sunday.
     */
    public static String[] daysOfWeekNames(final int startingDay) {
        Calendar calendar = Calendar.getInstance();
        String[] names = new String[DAYS_IN_WEEK];
        calendar.set(Calendar.DAY_OF_WEEK, startingDay);

        for (int index = 0; index < DAYS_IN_WEEK; index++) {
            names[index] = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return names;
    }

    /**
     * Passing the same millis as start and end renders a single date rather than a range, here
     * month and year only, in the current time zone.
     */
    public static String getMonthAndYearString(Context context, Calendar cal) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR;
        long millis = cal.getTimeInMillis();
        Formatter f = new Formatter(Locale.getDefault());
        return DateUtils.formatDateRange(context, f, millis, millis, flags, Time.getCurrentTimezone()).toString();
    }

    public static void normalizeToMidnight(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The result lies in 0..6. Wrapping example: a week starting Monday (2) and a Sunday (1) give
     * 1 + 7 - 2 = 6.
     */
    public static int findDayOffset(Calendar cal) {
        final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        final int firstDayOfWeek = cal.getFirstDayOfWeek();
        // If we know that our week starts on MONDAY and our month starts on WEDNESDAY
        // we want an offset of two.
        // If we know that our week starts on MONDAY and our month starts on FRIDAY
        // we want an offset of four.
        // If we know that our week starts on WEDNESDAY and our month starts on MONDAY
        // we want an offset of 5.
        // If we know that our week starts on WEDNESDAY and our month starts on TUESDAY
        // we want an offset of 6.
        return dayOfWeek < firstDayOfWeek ? dayOfWeek + DAYS_IN_WEEK - firstDayOfWeek : dayOfWeek - firstDayOfWeek;
    }

    /**
     * Takes a zero-based month. A year divisible by 100 is a leap year only if it is also
     * divisible by 400, and a month outside 0..11 throws.
     */
    public static int getDaysInMonth(int month, int year) {
        switch (month) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.FEBRUARY:
                return (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) ? 29 : 28;
            default:
                throw new IllegalArgumentException("Invalid Month");
        }
    }
}
