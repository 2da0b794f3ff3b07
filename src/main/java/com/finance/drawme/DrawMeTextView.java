package com.finance.drawme;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view; its look comes from the layout's background and text attributes.
 */
public class DrawMeTextView extends AppCompatTextView {

    /**
     * Only this constructor and the attribute one below exist; inflation uses the latter.
     */
    public DrawMeTextView(Context context) {
        super(context);
    }

    public DrawMeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
