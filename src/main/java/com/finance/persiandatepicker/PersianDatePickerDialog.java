/*
 * Collects options through chained setters and builds a new dialog from the current values each
 * time show() is called. Inside show(), one PersianCalendar holds the selected date. The pickers
 * write into it through a shared update step, which also clamps the day range to the month and
 * rewrites the title. The positive button passes that same object to the listener. A one-element
 * flag, set by the positive button, lets the dismiss handler report a dismissal only when no date
 * was chosen.
 */
package com.finance.persiandatepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.finance.persiandatepicker.util.PersianCalendar;

/**
 * Builds and shows a dialog where the user picks a Jalali year, month and day with three
 * NumberPickers. The positive button hands the date to the listener; the negative button, back
 * or a touch outside reports a dismissal; the today button moves the pickers to today.
 */
public class PersianDatePickerDialog {

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday comes first.
     */
    private static final String[] WEEKDAYS = {
            "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"
    };

    private final Context context;
    private String positiveButtonString = "تایید";
    private String negativeButtonString = "انصراف";
    private String todayButtonString = "امروز";
    private boolean todayButtonVisible = false;
    private int pickerBackgroundColor = Color.WHITE;
    /**
     * Defaults to the time at which this object was built. show() copies it and never changes it.
     */
    private PersianCalendar initDate = new PersianCalendar();
    /**
     * Bounds of the year picker. Because the year wheel does not wrap, an initial year outside
     * these bounds is clamped by the picker to the nearer bound, and update then stores that
     * clamped year.
     */
    private int minYear = 1380;
    private int maxYear = 1420;
    private Typeface typeFace;
    private int titleColor = Color.WHITE;
    private int titleType = 0;
    private Listener listener;

    public PersianDatePickerDialog(Context context) {
        this.context = context;
    }

    public PersianDatePickerDialog setPositiveButtonString(String text) {
        positiveButtonString = text;
        return this;
    }

    public PersianDatePickerDialog setNegativeButton(String text) {
        negativeButtonString = text;
        return this;
    }

    public PersianDatePickerDialog setTodayButton(String text) {
        todayButtonString = text;
        return this;
    }

    public PersianDatePickerDialog setTodayButtonVisible(boolean visible) {
        todayButtonVisible = visible;
        return this;
    }

    public PersianDatePickerDialog setPickerBackgroundColor(int color) {
        pickerBackgroundColor = color;
        return this;
    }

    public PersianDatePickerDialog setInitDate(PersianCalendar date) {
        initDate = date;
        return this;
    }

    public PersianDatePickerDialog setMinYear(int year) {
        minYear = year;
        return this;
    }

    public PersianDatePickerDialog setMaxYear(int year) {
        maxYear = year;
        return this;
    }

    public PersianDatePickerDialog setTypeFace(Typeface typeface) {
        typeFace = typeface;
        return this;
    }

    public PersianDatePickerDialog setTitleColor(int color) {
        titleColor = color;
        return this;
    }

    /** 1: weekday, day, month and year; any other value: day, month and year. */
    public PersianDatePickerDialog setTitleType(int type) {
        titleType = type;
        return this;
    }

    public PersianDatePickerDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        final TextView title = new TextView(context);
        final NumberPicker yearPicker = new NumberPicker(context);
        final NumberPicker monthPicker = new NumberPicker(context);
        final NumberPicker dayPicker = new NumberPicker(context);

        // 16 dp converted to pixels for the title's padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        title.setGravity(Gravity.CENTER);
        title.setPadding(padding, padding, padding, padding);
        title.setTextColor(titleColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setBackgroundColor(headerColor());
        if (typeFace != null) title.setTypeface(typeFace);

        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setWrapSelectorWheel(false);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Picker values 1..12 show MONTH_NAMES[0..11].
        monthPicker.setDisplayedValues(PersianCalendar.MONTH_NAMES);
        // The day picker's maximum is set later by moveTo and update, from the length of the
        // chosen month.
        dayPicker.setMinValue(1);

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        // Right-to-left order puts the day picker on the right and the year picker on the left.
        pickers.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        pickers.setGravity(Gravity.CENTER);
        pickers.setBackgroundColor(pickerBackgroundColor);
        // Zero width with weight 1 gives each picker an equal third of the row; all three views
        // share this one params object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        pickers.addView(dayPicker, params);
        pickers.addView(monthPicker, params);
        pickers.addView(yearPicker, params);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(title);
        root.addView(pickers);

        // Holds a copy of initDate's instant, so picking a date never changes the caller's
        // calendar.
        final PersianCalendar selected = new PersianCalendar();
        selected.setTimeInMillis(initDate.getTimeInMillis());
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                // Lowering the maximum first pulls an out-of-range day down before it is read. For
                // example, going from day 31 of month 6 to month 7 turns the day into 30.
                dayPicker.setMaxValue(PersianCalendar.monthLength(yearPicker.getValue(), monthPicker.getValue()));
                selected.setPersianDate(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
                String text = selected.getPersianDay() + " " + PersianCalendar.MONTH_NAMES[selected.getPersianMonth() - 1]
                        + " " + selected.getPersianYear();
                // Title type 1 puts the weekday of the selected date in front of the day, month
                // name and year.
                if (titleType == 1) {
                    text = WEEKDAYS[selected.get(PersianCalendar.DAY_OF_WEEK) - 1] + " " + text;
                }
                title.setText(text);
            }
        };
        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                update.run();
            }
        };
        // Moves the pickers to the date held in selected. The day maximum is raised before the day
        // is set, because setValue clamps to the current maximum: a day of 31 would otherwise be
        // cut to the 29 left over from a short month. update then rebuilds selected and the title
        // from the pickers.
        final Runnable moveTo = new Runnable() {
            @Override
            public void run() {
                yearPicker.setValue(selected.getPersianYear());
                monthPicker.setValue(selected.getPersianMonth());
                dayPicker.setMaxValue(PersianCalendar.monthLength(selected.getPersianYear(), selected.getPersianMonth()));
                dayPicker.setValue(selected.getPersianDay());
                update.run();
            }
        };
        // Fills the pickers and the title from the initial date before the change listeners are
        // attached.
        moveTo.run();
        yearPicker.setOnValueChangedListener(changeListener);
        monthPicker.setOnValueChangedListener(changeListener);
        dayPicker.setOnValueChangedListener(changeListener);

        // A one-element array so that the anonymous listeners can write to it. The positive
        // handler sets it before the dialog is dismissed, so onDismissed is skipped after a
        // selection.
        final boolean[] chosen = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(root)
                .setPositiveButton(positiveButtonString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chosen[0] = true;
                        // The listener receives the selected calendar object itself.
                        if (listener != null) listener.onDateSelected(selected);
                    }
                })
                .setNegativeButton(negativeButtonString, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs for the negative button, back, a touch outside and the positive
                        // button alike, so the flag decides whether a dismissal is reported.
                        if (!chosen[0] && listener != null) listener.onDismissed();
                    }
                });
        // The button is added with no handler here; its working handler is set after show().
        if (todayButtonVisible) builder.setNeutralButton(todayButtonString, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the dialog's buttons only once the dialog has been shown, so this step
        // must follow show().
        if (todayButtonVisible) {
            // Replaces the default handler so that the dialog stays open.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the selection to the current instant; moveTo then moves the pickers
                    // and the title to it.
                    selected.setTimeInMillis(System.currentTimeMillis());
                    moveTo.run();
                }
            });
        }
        if (typeFace != null) {
            // getButton gives null for a button that was not added, such as the neutral one when
            // the today button is hidden.
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null) button.setTypeface(typeFace);
            }
        }
    }

    /**
     * Uses the theme's colorPrimary when it resolves, following references, to a colour value. A
     * missing attribute, or one that resolves to anything else, falls back to dark grey.
     */
    private int headerColor() {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.DKGRAY;
    }
}
