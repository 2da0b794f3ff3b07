/*
 * Receives the date chosen in the picker that BackDateClickListener opened, and stores it on the
 * fragment for the back-cheque request.
 */
package com.finance.ino.cheque.fragment

import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar

class BackDatePickerListener(val owner: BackDateClickListener) : Listener {

    override fun onDateSelected(persianCalendar: PersianCalendar?) {
        // The Jalali fields are converted through PersianDate into the time value kept in
        // chequeDate. The label is then rebuilt from that stored value by the activity's
        // getSolarDateText.
        val pd = PersianDate()
        pd.initJalaliDate(
            persianCalendar!!.persianYear,
            persianCalendar.persianMonth, persianCalendar.persianDay
        )
        owner.fragment.chequeDate = pd.time!!
        owner.fragment.dialogViewBack.findViewById<TextView>(R.id.tv_back_date).text =
            owner.fragment.baseActivity!!.getSolarDateText(owner.fragment.chequeDate)
    }

    /**
     * Closing the picker without a choice leaves chequeDate unchanged.
     */
    override fun onDismissed() {}
}
