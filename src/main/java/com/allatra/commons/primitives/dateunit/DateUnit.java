/*
 * Wraps a Calendar as a calendar day. equals, hashCode and the comparator read only the year, the
 * zero-based month and the day of month, so two instances at different times on the same day are
 * equal. The no-argument and year/month/day constructors sit at midnight, while the timestamp,
 * string and Calendar forms keep whatever time they are given.
 */
package com.allatra.commons.primitives.dateunit;

import com.allatra.commons.utils.CalendarUtils;
import com.allatra.commons.utils.assertions.Assertions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class DateUnit {
    private Calendar calendar = Calendar.getInstance();

    public DateUnit() {
        CalendarUtils.normalizeToMidnight(calendar);
    }

    public DateUnit(long timestamp) {
        calendar.setTimeInMillis(timestamp);
    }

    public DateUnit(String dateString, String dateFormat) {
        DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        Date date;
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            // If Assertions.fail returns instead of throwing, the current moment is used as the
            // date.
            Assertions.fail("Can't parse date %s with format \"%s\"!\n%s", dateString, dateFormat, e.getMessage());
            date = new Date();
        }
        calendar.setTime(date);
    }

    public DateUnit(Calendar calendar) {
        // Cloned, so later changes to the caller's Calendar do not reach this instance.
        this.calendar = (Calendar) calendar.clone();
    }

    public DateUnit(int year, int month, int day) {
        this();
        // The month is zero-based as in Calendar, so month 0 is January. set leaves the midnight
        // time from this() unchanged.
        calendar.set(year, month, day);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new int[]{getYear(), getMonth(), getDay()});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DateUnit)) return false;
        DateUnit dateUnit = (DateUnit) o;
        return getYear() == dateUnit.getYear()
                && getMonth() == dateUnit.getMonth()
                && getDay() == dateUnit.getDay();
    }

    @Override
    public String toString() {
        return "DateUnit{" + getDay() + "-" + getMonth() + "-" + getYear() + "}";
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Returns the live Calendar, not a copy, so changing it changes this instance's equality and
     * hash.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    public Date getDate() {
        return calendar.getTime();
    }

    public static class DateUnitComparator implements Comparator<DateUnit> {
        @Override
        public int compare(DateUnit dateUnit1, DateUnit dateUnit2) {
            // Fields are compared in order year, month, day by subtraction of small values, which
            // cannot overflow. For example, the same year with months 3 and 1 returns 2.
            int cmp = dateUnit1.getYear() - dateUnit2.getYear();
            if (cmp != 0) {
                return cmp;
            }
            cmp = dateUnit1.getMonth() - dateUnit2.getMonth();
            if (cmp != 0) {
                return cmp;
            }
            return dateUnit1.getDay() - dateUnit2.getDay();
        }
    }
}
