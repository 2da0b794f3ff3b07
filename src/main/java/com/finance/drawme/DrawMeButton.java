package com.finance.drawme;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button; its look comes from the layout's background and text attributes.
 */
public class DrawMeButton extends AppCompatButton {

    /**
     * Only this constructor and the attribute one below exist; inflation uses the latter.
     */
    public DrawMeButton(Context context) {
        super(context);
    }

    public DrawMeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
