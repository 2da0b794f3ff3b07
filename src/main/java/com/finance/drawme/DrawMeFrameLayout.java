package com.finance.drawme;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.FrameLayout;

/**
 * A frame layout; its look comes from the layout's background attributes.
 */
public class DrawMeFrameLayout extends FrameLayout {

    /**
     * Layout inflation calls the two-argument constructor; this one serves creation in code.
     */
    public DrawMeFrameLayout(Context context) {
        super(context);
    }

    public DrawMeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
