package com.finance.ino.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts a number with at most before digits before the point and after digits after it, no
 * larger than max; (3, 2, 100L) lets a percent such as 12.5 or 100 through and refuses 100.5.
 */
class DecimalDigitsInputFilter(before: Int, after: Int, private val max: Long) : InputFilter {

    private val pattern = Regex("[0-9]{0,$before}(\\.[0-9]{0,$after})?")

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // The text as it would read after the edit.
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) +
                dest.subSequence(dend, dest.length)
        // Null for "" or ".", which the pattern alone then decides; both pass.
        val value = result.toDoubleOrNull()
        if (pattern.matches(result) && (value == null || value <= max)) {
            return null
        }
        // An empty string drops the typed text and keeps the field as it was.
        return ""
    }
}
