package com.finance.ino.utils.custom

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that can be inflated on Android 5.0 and 5.1, whose WebView crashes when built with an
 * app context carrying a changed configuration; there it gets a fresh configuration context.
 */
class LollipopFixedWebView : WebView {

    /**
     * The context has to be swapped before super runs, because WebView sets itself up in its
     * constructor.
     */
    constructor(context: Context) : super(getFixedContext(context))

    constructor(context: Context, attrs: AttributeSet?) : super(getFixedContext(context), attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(getFixedContext(context), attrs, defStyleAttr)

    companion object {
        private fun getFixedContext(context: Context): Context {
            // Only API 21 and 22 get the new context. Every other version uses the given one.
            return if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1) {
                // An empty Configuration overrides nothing, so the new context carries the
                // device's own configuration.
                context.createConfigurationContext(Configuration())
            } else {
                context
            }
        }
    }
}
