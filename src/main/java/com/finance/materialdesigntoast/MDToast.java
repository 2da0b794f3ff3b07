/*
 * Builds a toast whose custom view is a centred label with white text on a rounded rectangle.
 * makeText sets the duration, the text and this view in one call, and the background colour is
 * picked by type.
 */
package com.finance.materialdesigntoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast whose text sits on a rounded background coloured by its type.
 */
public class MDToast extends Toast {

    public static final int TYPE_INFO = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_ERROR = 3;

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public MDToast(Context context) {
        super(context);
    }

    public static MDToast makeText(Context context, String message, int duration, int type) {
        MDToast toast = new MDToast(context);
        toast.setDuration(duration);
        // The text is also set on the toast itself only from Android 11 on; the TextView below
        // carries it on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            toast.setText(message);
        }

        GradientDrawable background = new GradientDrawable();
        background.setColor(colorOf(type));
        // Sizes are in dp scaled by screen density. At density 2 the corner radius is 48 px, and
        // the padding is 24 px at the top and bottom and 48 px at the sides.
        background.setCornerRadius(24 * context.getResources().getDisplayMetrics().density);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        view.setBackground(background);
        toast.setView(view);
        return toast;
    }

    /**
     * Any value other than TYPE_SUCCESS, TYPE_WARNING and TYPE_ERROR gets the default colour, and
     * that includes TYPE_INFO.
     */
    private static int colorOf(int type) {
        switch (type) {
            case TYPE_SUCCESS:
                return Color.parseColor("#4CAF50");
            case TYPE_WARNING:
                return Color.parseColor("#FF9800");
            case TYPE_ERROR:
                return Color.parseColor("#F44336");
            default:
                return Color.parseColor("#2196F3");
        }
    }
}
