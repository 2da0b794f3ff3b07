/*
 * Clears focus from the txt_number field in rootView whenever the soft keyboard closes; opening
 * the keyboard changes nothing.
 */
package com.finance.ino.movement.payment.operation

import android.view.View

import com.finance.ino.R
import com.google.android.material.textfield.TextInputEditText

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

internal class KeyboardHideFocusListener(private val rootView: View) : KeyboardVisibilityEventListener {
    override fun onVisibilityChanged(isOpen: Boolean) {
        if (!isOpen) {
            rootView.findViewById<TextInputEditText>(R.id.txt_number).clearFocus()
        }
    }

}
