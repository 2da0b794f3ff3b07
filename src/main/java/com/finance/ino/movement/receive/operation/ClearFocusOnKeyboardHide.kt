/*
 * Clears focus from the txt_number field whenever the soft keyboard closes; opening the keyboard
 * does nothing.
 */
package com.finance.ino.movement.receive.operation

import android.view.View

import com.finance.ino.R
import com.google.android.material.textfield.TextInputEditText

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class ClearFocusOnKeyboardHide(private val view: View) : KeyboardVisibilityEventListener {

    override fun onVisibilityChanged(isOpen: Boolean) {
        if (!isOpen) {
            // The field is looked up under the given view on each hide.
            view.findViewById<TextInputEditText>(R.id.txt_number).clearFocus()
        }
    }
}
