package com.finance.ino.utils.persiandate

import java.util.Locale

/**
 * Formats a PersianDate by a pattern in which Y is the year, m and d the two-digit month and day,
 * j the day, F the month name and l the weekday name; any other character is copied as is.
 * Digits are Latin, for example "Y/m/d" gives 1403/01/05 and "l j F Y" gives
 * "یکشنبه 5 فروردین 1403".
 */
class PersianDateFormat(private val pattern: String) {

    fun format(date: PersianDate): String {
        val result = StringBuilder()
        // The pattern is read one character at a time, so a letter meant as plain text cannot be
        // escaped.
        for (c in pattern) {
            // Locale.US makes the two-digit fields use Latin digits whatever the device locale is.
            when (c) {
                'Y' -> result.append(date.shYear)
                'm' -> result.append(String.format(Locale.US, "%02d", date.shMonth))
                'd' -> result.append(String.format(Locale.US, "%02d", date.shDay))
                'j' -> result.append(date.shDay)
                'F' -> result.append(date.monthName())
                'l' -> result.append(dayNames[date.dayOfWeek - 1])
                else -> result.append(c)
            }
        }
        return result.toString()
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 to 7, so dayNames is read at 0 to 6.
     */
    companion object {
        // Indexed by Calendar.DAY_OF_WEEK - 1, which starts on Sunday.
        private val dayNames = arrayOf("یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه")
    }
}
