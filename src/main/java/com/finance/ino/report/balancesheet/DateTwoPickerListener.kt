/*
 * Takes the date chosen for the filter's second date and turns it into a time value through
 * PersianDate. It stores that value in fragment.date2temp and shows it in short form in the filter
 * dialog's tv_date2.
 */
package com.finance.ino.report.balancesheet

import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar

class DateTwoPickerListener internal constructor(private val clickListener: DateTwoClickListener) : Listener {

    override fun onDateSelected(persianCalendar: PersianCalendar) {

        val pDate = PersianDate()
        pDate.initJalaliDate(
            persianCalendar.persianYear,
            persianCalendar.persianMonth,
            persianCalendar.persianDay
        )

        // The !! throws if PersianDate yields no time. The stored value is what
        // DateTwoClickListener reads to preselect the picker on its next opening.
        clickListener.fragment.date2temp = pDate.time!!
        clickListener.fragment.dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text =
            clickListener.fragment.baseActivity!!.getSolarDateTextShort(
                clickListener.fragment.date2temp
            )

    }

    /**
     * Dismissing without a choice leaves date2temp and the tv_date2 label unchanged.
     */
    override fun onDismissed() {
        /*you can perform opperations on dismiss here */
    }

}
