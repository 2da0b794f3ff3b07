/*
 * Takes the picked cheque date and turns it, through PersianDate, into a time value stored in
 * fragment.dateCheque. It then shows that value, formatted by baseActivity, in the date field of
 * the cheque dialog.
 */
package com.finance.ino.movement.receive.operation

import android.widget.TextView

import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar

class ChequeDatePickerListener(private val clickListener: ChequeDateClickListener) : Listener {
    override fun onDismissed() {}
    override fun onDateSelected(persianCalendar: PersianCalendar?) {
        val date = PersianDate()
        date.initJalaliDate(
            persianCalendar!!.persianYear,
            persianCalendar.persianMonth,
            persianCalendar.persianDay
        )
        // This is stored before the formatting step, because the next line reads dateCheque back.
        clickListener.fragment.dateCheque = date.time!!
        clickListener.fragment.dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text =
            clickListener.fragment.baseActivity!!.getSolarDateText(clickListener.fragment.dateCheque)
    }
}
