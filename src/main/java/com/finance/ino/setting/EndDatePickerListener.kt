/*
 * Takes the date chosen in the end-date picker and turns it into a timestamp. Only if that is
 * later than the stored financial-year start does it ask the server to update the end date;
 * otherwise it shows an error toast and sends nothing. On success it reloads the fragment's
 * preferences and rewrites the end-year label.
 */
package com.finance.ino.setting

import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar

internal class EndDatePickerListener(private val clickListener: EndDateClickListener) : Listener {
    override fun onDateSelected(persianCalendar: PersianCalendar?) {
        val date = PersianDate()
        // A null calendar from the picker throws here at !!.
        date.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)

        val time = date.time
        // The end of the financial year must come after its start
        if (time > clickListener.fragment.preference["FinancialYearStartDate"]!!.toLong()) {
            val call = clickListener.fragment.apiService.updateEndYearDate(BaseFragment.apiToken, 5, clickListener.fragment.lastTaskId,
                    date.time)
            clickListener.fragment.communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        clickListener.fragment.getAllPreferences()
                        // The label text comes from the preference map, not from the picked date,
                        // so it shows whatever end date is stored there.
                        clickListener.view.findViewById<TextView>(R.id.tv_end_year).text = clickListener.fragment.baseActivity!!.getSolarDateText(clickListener.fragment.preference["FinancialYearEndDate"]!!.toLong())
                    }
                }
            })
        } else {
            MDToast.makeText(clickListener.fragment.context, "تاریخ پایان سال مالی باید پس از شروع سال مالی باشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
        }
    }

    /**
     * Closing the picker without choosing a date changes nothing.
     */
    override fun onDismissed() {

    }
}
