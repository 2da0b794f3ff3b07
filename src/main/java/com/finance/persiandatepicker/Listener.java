package com.finance.persiandatepicker;

import com.finance.persiandatepicker.util.PersianCalendar;

/**
 * Receives the outcome of a {@link PersianDatePickerDialog}.
 */
public interface Listener {

    void onDateSelected(PersianCalendar persianCalendar);

    /**
     * Called when the dialog closes without the positive button.
     */
    void onDismissed();
}
