/*
 * Adds a clear icon at the end of a text input. The icon is taken from the layout's end drawable
 * or the platform clear icon. It is set to its intrinsic size and shown only while there is text.
 * A tap released over the end padding empties the field, which hides the icon again through
 * onTextChanged.
 */
package com.finance.ino.utils.custom

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText

/**
 * A text field with a clear icon at its end (the layout's drawableEnd, or the platform's clear
 * icon) that shows while there is text; tapping the icon empties the field.
 */
class ClearableEditText : TextInputEditText {

    /**
     * Null until setUpClearIcon runs, which is after the super constructor, so earlier
     * onTextChanged calls return in showClearIcon.
     */
    private var clearIcon: Drawable? = null

    constructor(context: Context) : super(context) {
        setUpClearIcon()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUpClearIcon()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUpClearIcon()
    }

    private fun setUpClearIcon() {
        // Index 2 of the relative drawables is the end position.
        val icon = compoundDrawablesRelative[2]
            ?: ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel)
        // setCompoundDrawablesRelative uses the bounds as set, so they are fixed here to the
        // intrinsic size.
        icon?.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
        clearIcon = icon
        showClearIcon()
    }

    private fun showClearIcon() {
        val icon = clearIcon ?: return
        val drawables = compoundDrawablesRelative
        // Keeps the start, top and bottom drawables and swaps only the end one.
        setCompoundDrawablesRelative(drawables[0], drawables[1], if (length() > 0) icon else null, drawables[3])
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        showClearIcon()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // An end drawable is present only while there is text.
        if (event.action == MotionEvent.ACTION_UP && compoundDrawablesRelative[2] != null) {
            // In RTL the end is on the left. In LTR with width 400 and totalPaddingRight 60, an up
            // with x above 340 counts as on the icon.
            val onIcon = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                event.x < totalPaddingLeft
            } else {
                event.x > width - totalPaddingRight
            }
            if (onIcon) {
                text?.clear()
                // The tap is consumed, so it does not also reach the normal touch handling.
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
