/*
 * Turns a numeric string into Persian words. num2str splits it into three-digit groups from the
 * lowest up and names each group with threeDigits. It then adds the scale word, puts the highest
 * group first and joins the groups with " و ".
 */
package com.finance.ino.utils

/**
 * Writes a whole number in Persian words, joining the parts with " و ", for example
 * "1250" gives "هزار و دویست و پنجاه" and "2000000" gives "دو میلیون".
 */
object NumToString {

    private val ones = arrayOf("", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه")
    private val teens = arrayOf("ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده")
    private val tens = arrayOf("", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود")
    private val hundreds = arrayOf("", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد")
    private val scales = arrayOf("", "هزار", "میلیون", "میلیارد", "تریلیون", "کوادریلیون", "کوینتیلیون")

    fun num2str(number: String): String {
        // toLong throws on text that is not a whole number or does not fit in a Long. A negative
        // number skips the loop below and yields an empty string.
        var rest = number.trim().toLong()
        if (rest == 0L) {
            return "صفر"
        }
        val parts = ArrayList<String>()
        var scale = 0
        while (rest > 0) {
            // Long.MAX_VALUE has seven groups, so scale never passes 6, the last entry of scales.
            val group = (rest % 1000).toInt()
            if (group > 0) {
                // A lone thousand is "هزار", not "یک هزار".
                val words = if (scale == 1 && group == 1) "" else threeDigits(group)
                // Each group is inserted at the front, so the highest group comes first. For 1250,
                // group 250 gives "دویست و پنجاه", then group 1 at scale 1 gives "هزار", and the
                // result is "هزار و دویست و پنجاه". Zero groups are skipped, so 2000000 gives only
                // "دو میلیون".
                parts.add(0, listOf(words, scales[scale]).filter { it.isNotEmpty() }.joinToString(" "))
            }
            rest /= 1000
            scale++
        }
        return parts.joinToString(" و ")
    }

    /**
     * Takes 0 to 999. Empty words are filtered out: 215 gives "دویست و پانزده", and 40 gives only
     * "چهل".
     */
    private fun threeDigits(number: Int): String {
        val words = ArrayList<String>()
        words.add(hundreds[number / 100])
        val lastTwo = number % 100
        if (lastTwo in 10..19) {
            words.add(teens[lastTwo - 10])
        } else {
            words.add(tens[lastTwo / 10])
            words.add(ones[lastTwo % 10])
        }
        return words.filter { it.isNotEmpty() }.joinToString(" و ")
    }
}
