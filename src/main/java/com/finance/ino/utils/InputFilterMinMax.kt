package com.finance.ino.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts an edit only if the whole text, read without grouping commas, is a whole number from
 * min to max; an emptied field is allowed.
 */
class InputFilterMinMax(private val min: Long, private val max: Long) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = (dest.subSequence(0, dstart).toString() + source.subSequence(start, end) +
                dest.subSequence(dend, dest.length)).replace(",", "")
        if (result.isEmpty()) {
            return null
        }
        val value = result.toLongOrNull()
        // Also refused: a lone "-", a decimal, and a first digit below min, e.g. typing "5" when
        // min is 10.
        if (value != null && value in min..max) {
            return null
        }
        return ""
    }
}
