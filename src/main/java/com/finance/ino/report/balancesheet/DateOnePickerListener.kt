/*
 * Takes the date chosen for the filter's first date and turns it into a time value through
 * PersianDate. It stores that value in fragment.date1temp and shows it in short form in the filter
 * dialog's tv_date.
 */
package com.finance.ino.report.balancesheet

import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar

class DateOnePickerListener internal constructor(private val clickListener: DateOneClickListener) : Listener {

    override fun onDateSelected(persianCalendar: PersianCalendar) {

        val pDate = PersianDate()
        pDate.initJalaliDate(
            persianCalendar.persianYear,
            persianCalendar.persianMonth,
            persianCalendar.persianDay
        )

        // The !! throws if PersianDate yields no time. The stored value is what
        // DateOneClickListener reads to preselect the picker next time.
        clickListener.fragment.date1temp = pDate.time!!
        clickListener.fragment.dialogViewFilter.findViewById<TextView>(R.id.tv_date).text =
            clickListener.fragment.baseActivity!!.getSolarDateTextShort(
                clickListener.fragment.date1temp
            )

    }

    /**
     * Dismissing without a choice leaves date1temp and the label unchanged.
     */
    override fun onDismissed() {

    }

}
