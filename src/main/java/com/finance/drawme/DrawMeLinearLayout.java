package com.finance.drawme;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.LinearLayout;

/**
 * A linear layout; its look comes from the layout's background attributes.
 */
public class DrawMeLinearLayout extends LinearLayout {

    /**
     * Layout inflation calls the two-argument constructor; this one serves creation in code.
     */
    public DrawMeLinearLayout(Context context) {
        super(context);
    }

    public DrawMeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
