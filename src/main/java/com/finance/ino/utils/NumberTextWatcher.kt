package com.finance.ino.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Shows a number with comma thousands separators as it is typed and drops leading zeros; a
 * fractional part is kept as typed, so "1234.5" shows as "1,234.5".
 */
class NumberTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s.toString().replace(",", "")
        val point = text.indexOf('.')
        // The part before the point must parse as a Long. An empty whole part, as in ".5", or a
        // lone "-" leaves the field as typed.
        val whole = (if (point < 0) text else text.substring(0, point)).toLongOrNull() ?: return
        // Leading zeros vanish because the whole part is formatted as a number, so "007.50"
        // becomes "7.50".
        val formatted = DecimalFormat("#,###", DecimalFormatSymbols(Locale.US)).format(whole) +
                (if (point < 0) "" else text.substring(point))
        if (formatted != s.toString()) {
            // Detached so that setText does not run this watcher again. The comparison above ends
            // the loop once the text is stable.
            editText.removeTextChangedListener(this)
            editText.setText(formatted)
            editText.setSelection(editText.text.length)
            editText.addTextChangedListener(this)
        }
    }
}
