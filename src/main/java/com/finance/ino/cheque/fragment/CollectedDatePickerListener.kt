/*
 * Receives the date picked in the collected-cheque picker and keeps it on the fragment for the
 * pass-collected request.
 */
package com.finance.ino.cheque.fragment

import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar

class CollectedDatePickerListener(val owner: CollectedDateClickListener) : Listener {

    override fun onDateSelected(persianCalendar: PersianCalendar?) {
        // The Jalali year, month and day become the time value in chequeDate. The label is then
        // filled from that stored value, so the label and the value sent always match.
        val pd = PersianDate()
        pd.initJalaliDate(
            persianCalendar!!.persianYear, persianCalendar.persianMonth,
            persianCalendar.persianDay
        )
        owner.fragment.chequeDate = pd.time!!
        owner.fragment.dialogViewPassCollected.findViewById<TextView>(R.id.tv_cheque_collected_date).text =
            owner.fragment.baseActivity!!.getSolarDateText(owner.fragment.chequeDate)
    }

    /**
     * Closing the picker without a choice keeps the previous chequeDate.
     */
    override fun onDismissed() {}
}
