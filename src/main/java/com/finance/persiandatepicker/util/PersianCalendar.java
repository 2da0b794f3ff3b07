/*
 * Converts between Gregorian and Jalali dates through a count of days since 1970-01-01. epochDayOf
 * and civilOf map Gregorian dates to and from that count, and jalaliToEpochDay and
 * epochDayToJalali do the same for Jalali dates by counting whole years from the 1400 anchor. The
 * Jalali getters read the Gregorian fields and convert them on each call. setPersianDate converts
 * the other way and sets the Gregorian date, leaving the time of day unchanged.
 */
package com.finance.persiandatepicker.util;

import java.util.GregorianCalendar;

/**
 * A Gregorian calendar that also reads and sets its date as a Jalali (Persian) year, month
 * (1..12) and day. Leap years follow the 33-year arithmetic rule: year y is leap when
 * (25 * y + 11) mod 33 < 8, which matches the official calendar for the years in use here.
 */
public class PersianCalendar extends GregorianCalendar {

    // 1 Farvardin 1400 fell on 21 March 2021.
    private static final int ANCHOR_YEAR = 1400;
    /**
     * Epoch-day number of the anchor date, from which every Jalali day count is measured.
     */
    private static final long ANCHOR_EPOCH_DAY = epochDayOf(2021, 3, 21);

    /**
     * Month m is stored at index m - 1.
     */
    public static final String[] MONTH_NAMES = {
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    };

    /** Today. */
    public PersianCalendar() {
        super();
    }

    public void setPersianDate(int year, int month, int day) {
        int[] g = civilOf(jalaliToEpochDay(year, month, day));
        set(g[0], g[1] - 1, g[2]);
    }

    public int getPersianYear() {
        return jalali()[0];
    }

    public int getPersianMonth() {
        return jalali()[1];
    }

    public int getPersianDay() {
        return jalali()[2];
    }

    private int[] jalali() {
        // Gregorian MONTH is zero-based, hence the + 1.
        return epochDayToJalali(epochDayOf(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH)));
    }

    public static boolean isLeapPersianYear(int year) {
        return Math.floorMod(25 * year + 11, 33) < 8;
    }

    /**
     * Months 1 to 6 have 31 days and months 7 to 11 have 30. Month 12 has 30 days in a leap year
     * and 29 otherwise.
     */
    public static int monthLength(int year, int month) {
        if (month <= 6) return 31;
        if (month <= 11) return 30;
        return isLeapPersianYear(year) ? 30 : 29;
    }

    private static int yearLength(int year) {
        return isLeapPersianYear(year) ? 366 : 365;
    }

    private static long jalaliToEpochDay(int year, int month, int day) {
        long days = ANCHOR_EPOCH_DAY;
        // At most one of these two loops runs: it adds whole years forward from the anchor or
        // subtracts them back, so the cost grows with the distance from 1400. For 1401/1/1, year
        // 1400 is not leap, so the result is the anchor's epoch day plus 365.
        for (int y = ANCHOR_YEAR; y < year; y++) days += yearLength(y);
        for (int y = year; y < ANCHOR_YEAR; y++) days -= yearLength(y);
        // The first six months have 31 days each, so month 7 starts 186 days into the year.
        days += month <= 6 ? (month - 1) * 31 : 186 + (month - 7) * 30;
        return days + day - 1;
    }

    private static int[] epochDayToJalali(long epochDay) {
        int year = ANCHOR_YEAR;
        long days = epochDay - ANCHOR_EPOCH_DAY;
        // Steps back one year at a time for days before the anchor, then forward while the
        // remainder is a whole year or more. This leaves 0 <= days < the length of the year.
        while (days < 0) {
            year--;
            days += yearLength(year);
        }
        while (days >= yearLength(year)) {
            days -= yearLength(year);
            year++;
        }
        int d = (int) days;
        // For example, day offset 185 gives month 6 day 31, and 186 gives month 7 day 1.
        if (d < 186) return new int[]{year, d / 31 + 1, d % 31 + 1};
        return new int[]{year, (d - 186) / 30 + 7, (d - 186) % 30 + 1};
    }

    // Days since 1970-01-01 of a proleptic Gregorian date (month 1..12).
    private static long epochDayOf(int year, int month, int day) {
        // Counts years from March so that the leap day falls at the end of the year. The 400-year
        // eras of 146097 days, divided with floorDiv, also handle negative years. For 1970-01-01
        // the day of year is 306, the day of era is 135080, and the result is 0.
        long y = month <= 2 ? year - 1 : year;
        long era = Math.floorDiv(y, 400);
        long yoe = y - era * 400;
        long doy = (153 * (month > 2 ? month - 3 : month + 9) + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    // Inverse of epochDayOf: {year, month 1..12, day}.
    private static int[] civilOf(long epochDay) {
        // Moves into the same March-based era count as epochDayOf and unwinds it: first the year
        // of the era, then the day of the year, then a March-based month. That month is turned
        // into a January-based one, and the year is raised by one for January and February.
        long z = epochDay + 719468;
        long era = Math.floorDiv(z, 146097);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        int day = (int) (doy - (153 * mp + 2) / 5 + 1);
        int month = (int) (mp < 10 ? mp + 3 : mp - 9);
        int year = (int) (yoe + era * 400 + (month <= 2 ? 1 : 0));
        return new int[]{year, month, day};
    }
}
