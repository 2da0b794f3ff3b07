package com.finance.ino.utils

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Masks every typed character at once with a bullet, without showing the last one briefly.
 */
class LoginPasswordMask : PasswordTransformationMethod() {

    /**
     * Returning a new sequence in place of the base result means no typed character is ever shown,
     * not even briefly.
     */
    override fun getTransformation(source: CharSequence, view: View?): CharSequence {
        return PasswordCharSequence(source)
    }

    private class PasswordCharSequence(private val source: CharSequence) : CharSequence {
        override val length: Int
            get() = source.length

        /**
         * Only the length of source is read, so each typed character becomes exactly one bullet.
         */
        override fun get(index: Int): Char = '●'

        /**
         * Gives endIndex - startIndex bullets, for example (2, 5) gives three.
         */
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            "●".repeat(endIndex - startIndex)

        override fun toString(): String = "●".repeat(length)
    }
}
