/*
 * Receives the date chosen in the picker, stores it on the fragment as a time value and refreshes
 * the tv_date label inside the clicked view.
 */
package com.finance.ino.movement.transfer

import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar

internal class DatePickerListener(private val listener: DatePickerClickListener) : Listener {

    override fun onDateSelected(persianCalendar: PersianCalendar?) {

        val date = PersianDate()

        date.initJalaliDate(
            persianCalendar!!.persianYear,
            persianCalendar.persianMonth,
            persianCalendar.persianDay
        )

        // This is assigned first because the label text below is formatted from fragment.date, not
        // from the calendar.
        listener.fragment.date = date.time!!
        listener.view.findViewById<TextView>(R.id.tv_date).text =
            listener.fragment.baseActivity!!.getSolarDateText(listener.fragment.date)
    }

    override fun onDismissed() {}
}
