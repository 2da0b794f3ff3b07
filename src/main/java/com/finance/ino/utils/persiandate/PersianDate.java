package com.finance.ino.utils.persiandate;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A moment in local time read as a Jalali (Solar Hijri) date. Written in Java so that Kotlin
 * callers see getTime() and getMonthLength() as platform types, which they use both plainly and
 * with !!.
 * Leap years follow the 33-year rule: year y is leap when (25y + 11) mod 33 is below 8, which
 * matches the official calendar for 1178 to 1633.
 */
public class PersianDate {

    /** Days from 1970-01-01 to 1 Farvardin 1403 (2024-03-20). */
    private static final long EPOCH_DAY_1403 = 19802L;

    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد",
            "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private long time;
    private int shYear;
    private int shMonth;
    private int shDay;
    private int hour;
    private int minute;
    private int second;
    private int dayOfWeek;

    public PersianDate() {
        this(System.currentTimeMillis());
    }

    /**
     * A null time throws NullPointerException when it is unboxed for setTime.
     */
    public PersianDate(Long time) {
        setTime(time);
    }

    public Long getTime() {
        return time;
    }

    public int getShYear() {
        return shYear;
    }

    public int getShMonth() {
        return shMonth;
    }

    public int getShDay() {
        return shDay;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    /** Calendar.DAY_OF_WEEK of the date (Calendar.SATURDAY is the first day of the Persian week). */
    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public Integer getMonthLength() {
        return monthLength(shYear, shMonth);
    }

    public String monthName() {
        // After setTime, shMonth is always 1 to 12.
        return MONTH_NAMES[shMonth - 1];
    }

    /** The date at 00:00:00; out-of-range days roll over, so day 0 is the last day of the month before. */
    public PersianDate initJalaliDate(int year, int month, int day) {
        return initJalaliDate(year, month, day, 0, 0, 0);
    }

    public PersianDate initJalaliDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current date and milliseconds, so only the fields set below count.
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1, hour, minute, second);
        // Starting from local 1970-01-01 and adding days with Calendar keeps the given wall-clock
        // time across daylight-saving changes.
        calendar.add(Calendar.DATE, (int) toEpochDay(year, month, day));
        setTime(calendar.getTimeInMillis());
        return this;
    }

    /** Moves this date by months Jalali months, keeping the time of day; the day is cut to the new month's length. */
    public PersianDate addMonth(int months) {
        // index counts months from year 0, so floorDiv and floorMod carry into the year; 1403/11
        // plus 3 months gives 1404/02.
        int index = shYear * 12 + (shMonth - 1) + months;
        int year = Math.floorDiv(index, 12);
        int month = Math.floorMod(index, 12) + 1;
        // The day is capped at the new month's length; 1403/06/31 plus one month gives 1403/07/30.
        return initJalaliDate(year, month, Math.min(shDay, monthLength(year, month)), hour, minute, second);
    }

    /** True when this date is earlier than other. */
    public boolean after(PersianDate other) {
        return time < other.time;
    }

    private void setTime(long time) {
        this.time = time;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        // Hour, minute, second and weekday are read in the default time zone.
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // The local calendar date is rebuilt at UTC midnight, so dividing by a day's milliseconds
        // gives a whole day count free of any zone offset.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        long epochDay = Math.floorDiv(utc.getTimeInMillis(), 86400000L);

        // A 33-year cycle has 33 * 365 + 8 = 12053 days, which gives an estimate that the two
        // loops below correct.
        int year = 1403 + (int) Math.floorDiv((epochDay - EPOCH_DAY_1403) * 33, 12053L);
        while (yearStart(year + 1) <= epochDay) {
            year++;
        }
        while (yearStart(year) > epochDay) {
            year--;
        }
        int dayOfYear = (int) (epochDay - yearStart(year));
        shYear = year;
        // Months 1 to 6 have 31 days, 186 days in all, and the later ones 30 before the last;
        // dayOfYear 186 is 1 Mehr.
        shMonth = dayOfYear < 186 ? dayOfYear / 31 + 1 : (dayOfYear - 186) / 30 + 7;
        shDay = dayOfYear - (shMonth <= 7 ? (shMonth - 1) * 31 : 186 + (shMonth - 7) * 30) + 1;
    }

    static boolean isLeap(int year) {
        // 25L keeps the product in long, and floorMod keeps the result in 0 to 32 for negative
        // years; 1403 gives 7, a leap year.
        return Math.floorMod(25L * year + 11, 33L) < 8;
    }

    static int monthLength(int year, int month) {
        if (month <= 6) {
            return 31;
        }
        if (month <= 11) {
            return 30;
        }
        // Esfand has 30 days in a leap year and 29 otherwise.
        return isLeap(year) ? 30 : 29;
    }

    /** Leap years from year 1 to year inclusive: one per year where (25y + 11) mod 33 drops below 8. */
    private static long leapsUpTo(long year) {
        // For example, leapsUpTo(33) is (264 + 29) / 33 = 8.
        return Math.floorDiv(8 * year + 29, 33L);
    }

    /** Days from 1970-01-01 to 1 Farvardin of year. */
    private static long yearStart(long year) {
        // For example, yearStart(1404) is 19802 + 365 + 1 = 20168, because 1403 is leap.
        return EPOCH_DAY_1403 + 365 * (year - 1403) + leapsUpTo(year - 1) - leapsUpTo(1402);
    }

    private static long toEpochDay(int year, int month, int day) {
        // Month values outside 1 to 12 carry into the year; month 13 becomes month 1 of the next
        // year.
        int index = year * 12 + (month - 1);
        year = Math.floorDiv(index, 12);
        month = Math.floorMod(index, 12) + 1;
        return yearStart(year) + (month <= 7 ? (month - 1) * 31 : 186 + (month - 7) * 30) + day - 1;
    }
}
