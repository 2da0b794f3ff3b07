/*
 * Reports a finished code entry. The expected length is read from android:maxLength in the layout
 * attributes, and each text change that leaves exactly that many characters calls the listener.
 */
package com.finance.ino.utils

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

/**
 * A code field that calls its OnPinEnteredListener as soon as the text reaches the field's
 * android:maxLength, 4 when none is set.
 */
class PinEntryEditText : AppCompatEditText {

    /**
     * Kept at 4 by the constructor without attributes.
     */
    private var pinLength = 4
    private var onPinEnteredListener: OnPinEnteredListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readPinLength(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readPinLength(attrs)
    }

    private fun readPinLength(attrs: AttributeSet?) {
        // The default 4 is used when the attribute is absent or no attributes are given.
        pinLength = attrs?.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 4) ?: 4
    }

    fun setOnPinEnteredListener(listener: OnPinEnteredListener) {
        onPinEnteredListener = listener
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // The check is for equality, so deleting and retyping the last character fires the
        // listener again. Text shorter than pinLength never fires it.
        if (text != null && text.length == pinLength) {
            onPinEnteredListener?.onPinEntered(text)
        }
    }

    interface OnPinEnteredListener {
        fun onPinEntered(str: CharSequence)
    }
}
