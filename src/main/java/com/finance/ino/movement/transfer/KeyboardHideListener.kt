/*
 * Clears focus from the txt_number field inside the given view whenever the soft keyboard is
 * hidden; showing the keyboard changes nothing.
 */
package com.finance.ino.movement.transfer

import android.view.View
import com.finance.ino.R
import com.google.android.material.textfield.TextInputEditText
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

internal class KeyboardHideListener(private val view: View) : KeyboardVisibilityEventListener {
    override fun onVisibilityChanged(isVisible: Boolean) {

        if (!isVisible) {
            view.findViewById<TextInputEditText>(R.id.txt_number).clearFocus()
        }

    }
}
