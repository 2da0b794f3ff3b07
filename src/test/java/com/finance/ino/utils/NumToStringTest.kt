/*
 * Checks NumToString.num2str against Persian words for numbers from zero into the billions. Each
 * group of three digits takes its scale word, the parts are joined with "و", and a thousands group
 * of one is written without "one": 1000 gives هزار, while 21000 gives بیست و یک هزار.
 */
package com.finance.ino.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class NumToStringTest {

    @Test
    fun numbersInPersianWords() {
        val cases = mapOf(
            "0" to "صفر",
            "7" to "هفت",
            "15" to "پانزده",
            "40" to "چهل",
            "105" to "صد و پنج",
            "999" to "نهصد و نود و نه",
            "1000" to "هزار",
            "1250" to "هزار و دویست و پنجاه",
            "21000" to "بیست و یک هزار",
            "2000000" to "دو میلیون",
            "1001000" to "یک میلیون و هزار",
            "12345678" to "دوازده میلیون و سیصد و چهل و پنج هزار و ششصد و هفتاد و هشت",
            "3000000005" to "سه میلیارد و پنج"
        )
        for ((number, words) in cases) {
            assertEquals(number, words, NumToString.num2str(number))
        }
    }
}
