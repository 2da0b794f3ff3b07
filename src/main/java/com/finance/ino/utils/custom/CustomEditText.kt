package com.finance.ino.utils.custom

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * The watcher every text field gets: as text is typed or pasted it turns Arabic yeh and kaf into
 * the Persian ی and ک, and Persian or Arabic-Indic digits into Latin ones, so stored text, searches
 * and numbers read with toLong agree whichever keyboard was used.
 */
class CustomEditText(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null) return
        // Detached so that each replace does not run this watcher again. Other watchers still see
        // each single replacement.
        editText.removeTextChangedListener(this)
        for (i in 0 until s.length) {
            val c = s[i]
            // Each digit range is consecutive, so c minus the range's zero gives the digit value;
            // '۳' gives 3.
            val replacement = when (c) {
                'ي', 'ى' -> 'ی'
                'ك' -> 'ک'
                in '۰'..'۹' -> '0' + (c - '۰')
                in '٠'..'٩' -> '0' + (c - '٠')
                else -> c
            }
            if (replacement != c) {
                // One character replaces one, so the length stays the same and index i stays valid
                // for the rest of the loop.
                s.replace(i, i + 1, replacement.toString())
            }
        }
        editText.addTextChangedListener(this)
    }
}
