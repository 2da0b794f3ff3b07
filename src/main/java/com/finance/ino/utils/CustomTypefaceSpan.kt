/*
 * A text span that draws and measures text with a given Typeface rather than a font family name.
 * When the old paint style asked for bold or italic and the new typeface lacks it, the span fakes
 * that style.
 */
package com.finance.ino.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(family: String, private val newType: Typeface) : TypefaceSpan(family) {
    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    /**
     * Applied when measuring as well as drawing, so measured widths match the glyphs as drawn.
     */
    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }

    private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
        val oldStyle: Int = paint.typeface?.style ?: 0
        // fake holds the style bits the old typeface had but tf lacks. Replacing a BOLD_ITALIC
        // paint with a plain typeface sets both bits, so bold is synthesized and the text is
        // skewed by -0.25 to imitate italic. A paint with no typeface counts as normal.
        val fake = oldStyle and tf.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = tf
    }
}
