/*
 * Pins the Jalali calendar conversions of PersianDate: Gregorian instants to Jalali dates and
 * back, month lengths and leap years, day 0 rolling back a month, addMonth across year ends, and
 * the PersianDateFormat patterns. Every expectation is a wall-clock time in Asia/Tehran, so the
 * default zone is set before each test and restored after it.
 */
package com.finance.ino.utils

import com.finance.ino.utils.persiandate.PersianDate
import com.finance.ino.utils.persiandate.PersianDateFormat
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PersianDateTest {

    private lateinit var zone: TimeZone

    @Before
    fun setZone() {
        zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"))
    }

    @After
    fun restoreZone() {
        TimeZone.setDefault(zone)
    }

    /**
     * Builds a local midnight, or the given hour, in the default zone. clear() zeroes milliseconds
     * and unset fields, and month - 1 converts to Calendar's zero-based months.
     */
    private fun local(year: Int, month: Int, day: Int, hour: Int = 0): Long {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, month - 1, day, hour, 0, 0)
        return calendar.timeInMillis
    }

    /**
     * The Jalali fields as text, without zero padding.
     */
    private fun jalali(date: PersianDate) = "${date.shYear}/${date.shMonth}/${date.shDay}"

    private fun jalali(year: Int, month: Int, day: Int) = PersianDate().initJalaliDate(year, month, day)

    @Test
    fun gregorianToJalali() {
        assertEquals("1403/1/1", jalali(PersianDate(local(2024, 3, 20))))
        // One hour before 1403/1/1 is still the last day of 1402, whose twelfth month has 29 days.
        assertEquals("1402/12/29", jalali(PersianDate(local(2024, 3, 19, 23))))
        assertEquals("1404/1/1", jalali(PersianDate(local(2025, 3, 21))))
        // 1403 is a leap year, so its twelfth month has a 30th day, the day before 1404/1/1.
        assertEquals("1403/12/30", jalali(PersianDate(local(2025, 3, 20, 12))))
        assertEquals("1378/10/11", jalali(PersianDate(local(2000, 1, 1))))
        assertEquals("1357/11/22", jalali(PersianDate(local(1979, 2, 11))))
        val date = PersianDate(local(2024, 7, 5, 14) + 25 * 60000 + 9000)
        assertEquals(listOf(14, 25, 9), listOf(date.hour, date.minute, date.second))
    }

    @Test
    fun jalaliToGregorianAtMidnight() {
        assertEquals(local(2024, 3, 20), jalali(1403, 1, 1).time)
        assertEquals(local(2025, 3, 21), jalali(1404, 1, 1).time)
        assertEquals(local(2025, 3, 20), jalali(1403, 12, 30).time)
        // The six-argument form adds a time of day, here 10:05:07 after midnight.
        assertEquals(local(2024, 9, 21, 10) + 5 * 60000 + 7000, PersianDate().initJalaliDate(1403, 6, 31, 10, 5, 7).time)
        // FinancialYearStartDate and FinancialYearEndDate of 1404 as the server stores them.
        assertEquals(1742502600000L, jalali(1404, 1, 1).time)
        assertEquals(1773952200000L, jalali(1404, 12, 29).time)
    }

    @Test
    fun everyDayRoundTripsAndFollowsTheDayBefore() {
        val day = Calendar.getInstance()
        // Noon keeps each one-day step well away from midnight, so a daylight-saving shift cannot
        // move the date.
        day.timeInMillis = local(1990, 1, 1, 12)
        var previous = PersianDate(day.timeInMillis)
        while (day.get(Calendar.YEAR) < 2040) {
            day.add(Calendar.DATE, 1)
            val date = PersianDate(day.timeInMillis)
            // Converting the Jalali date back at noon must give the same instant, for every day up
            // to 2040-01-01.
            assertEquals(day.timeInMillis, PersianDate().initJalaliDate(date.shYear, date.shMonth, date.shDay, 12, 0, 0).time)
            // A day 1 must follow the last day of the previous month, with month 12 wrapping to 1;
            // any other day follows the day before it by one.
            if (date.shDay == 1) {
                assertEquals(previous.monthLength, previous.shDay)
                assertEquals(if (previous.shMonth == 12) 1 else previous.shMonth + 1, date.shMonth)
            } else {
                assertEquals(previous.shDay + 1, date.shDay)
            }
            previous = date
        }
    }

    @Test
    fun dayZeroRollsBackAndMonthLengths() {
        // Day 0 means the last day of the month before: 1403/1/0 is 1402/12/29, and 1404/1/0 is
        // 1403/12/30.
        assertEquals("1402/12/29", jalali(jalali(1403, 1, 0)))
        assertEquals("1403/12/30", jalali(jalali(1404, 1, 0)))
        assertEquals("1403/6/31", jalali(jalali(1403, 7, 0)))
        // Months 1–6 have 31 days, months 7–11 have 30, and month 12 has 29, or 30 in a leap year
        // such as 1403.
        assertEquals(listOf(31, 31, 30, 30, 29), listOf(1, 6, 7, 11, 12).map { jalali(1402, it, 1).monthLength })
        assertEquals(30, jalali(1403, 12, 1).monthLength)
        assertEquals(listOf("فروردین", "مهر", "اسفند"), listOf(1, 7, 12).map { jalali(1403, it, 1).monthName() })
    }

    @Test
    fun addMonthMovesTheDateItselfAcrossYearEnds() {
        val date = jalali(1402, 12, 15)
        // addMonth changes the date itself and returns it, so the caller's object moves too.
        assertSame(date, date.addMonth(1))
        assertEquals("1403/1/15", jalali(date))
        assertEquals(jalali(1403, 1, 15).time, date.time)
        // Adding a month to 1403/6/31 lands on 1403/7/30, the last day of the shorter month.
        assertEquals("1403/7/30", jalali(jalali(1403, 6, 31).addMonth(1)))
        assertEquals("1404/11/20", jalali(jalali(1403, 11, 20).addMonth(12)))
        assertEquals("1402/12/10", jalali(jalali(1403, 1, 10).addMonth(-1)))
        // The TransactionFragment loop: one tab per month of the financial year.
        val month = jalali(1403, 1, 1)
        val end = jalali(1403, 12, 30)
        var count = 0
        // As the two asserts below show, after() is true when the receiver is earlier than its
        // argument. The loop therefore runs once for each of the twelve months of 1403.
        while (month.after(end)) {
            count++
            month.addMonth(1)
        }
        assertEquals(12, count)
        assertTrue(jalali(1403, 1, 1).after(jalali(1403, 1, 2)))
        assertFalse(jalali(1403, 1, 2).after(jalali(1403, 1, 1)))
    }

    @Test
    fun formatPatterns() {
        // 1403/01/05 is Sunday 2024-03-24; 1403/11/22 is Monday 2025-02-10.
        val date = PersianDate(local(2024, 3, 24, 9))
        // Y is the four-digit year, m and d are zero-padded, j is the day without padding, F is
        // the month name and l is the weekday name.
        assertEquals("1403/01/05", PersianDateFormat("Y/m/d").format(date))
        assertEquals("یکشنبه 5 فروردین 1403", PersianDateFormat("l j F Y").format(date))
        assertEquals("یکشنبه 5 فروردین", PersianDateFormat("l j F").format(date))
        assertEquals("5 فروردین 1403", PersianDateFormat("j F Y").format(date))
        val later = jalali(1403, 11, 22)
        assertEquals("1403/11/22", PersianDateFormat("Y/m/d").format(later))
        assertEquals("دوشنبه 22 بهمن 1403", PersianDateFormat("l j F Y").format(later))
    }
}
