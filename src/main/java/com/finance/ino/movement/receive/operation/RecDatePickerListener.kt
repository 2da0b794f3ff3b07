/*
 * Takes the picked receive date and turns it, through PersianDate, into a time value saved in
 * fragment.dateRec. It then writes that value, formatted by baseActivity, into tv_date under the
 * view that the click listener holds.
 */
package com.finance.ino.movement.receive.operation

import android.widget.TextView

import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar

class RecDatePickerListener(val clickListener: RecDateClickListener) : Listener {
    override fun onDismissed() {}
    override fun onDateSelected(persianCalendar: PersianCalendar?) {
        val date = PersianDate()
        date.initJalaliDate(
            persianCalendar!!.persianYear,
            persianCalendar.persianMonth,
            persianCalendar.persianDay
        )
        // This is saved first because the label text is built from dateRec.
        clickListener.fragment.dateRec = date.time!!
        clickListener.view.findViewById<TextView>(R.id.tv_date).text =
            clickListener.fragment.baseActivity!!.getSolarDateText(clickListener.fragment.dateRec)
    }
}
