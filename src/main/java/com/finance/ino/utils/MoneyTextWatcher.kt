package com.finance.ino.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Shows a whole amount with comma thousands separators as it is typed, for example 12500 as
 * "12,500"; readers remove the commas with replace(",", "").
 */
class MoneyTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Text that is not a whole number once commas are gone, such as empty text or "12.5", is
        // left as typed.
        val value = s.toString().replace(",", "").trim().toLongOrNull() ?: return
        // Locale.US keeps the separator a comma whatever the device locale, matching readers that
        // strip commas.
        val formatted = DecimalFormat("#,###", DecimalFormatSymbols(Locale.US)).format(value)
        if (formatted != s.toString()) {
            // Detached so that setText does not run this method again. The comparison above also
            // stops the loop once the text is formatted.
            editText.removeTextChangedListener(this)
            editText.setText(formatted)
            editText.setSelection(editText.text.length)
            editText.addTextChangedListener(this)
        }
    }
}
