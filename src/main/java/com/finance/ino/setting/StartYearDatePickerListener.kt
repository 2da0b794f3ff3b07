/*
 * Handles the date picked in the Persian date picker as the start of the financial year. It turns
 * the Jalali year, month and day into a timestamp. Only when that timestamp is earlier than the
 * stored FinancialYearEndDate does it send the new start date to the server; otherwise it shows an
 * error toast. After a successful save it reloads the preferences and writes the solar-date text
 * of FinancialYearStartDate into tv_start_year in the owner's view.
 */
package com.finance.ino.setting

import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar
import retrofit2.Call

internal class StartYearDatePickerListener(val owner: StartDateClickListener) : Listener {

    override fun onDateSelected(persianCalendar: PersianCalendar?) {
        val dateTime = PersianDate()
        dateTime.initJalaliDate(
            persianCalendar!!.persianYear,
            persianCalendar.persianMonth,
            persianCalendar.persianDay
        )

        // The end date is stored as text and parsed to a Long. The comparison is strict, so a
        // start equal to the end date is rejected with the toast.
        if (dateTime.time < (owner.fragment.preference["FinancialYearEndDate"]!! as String).toLong()) {
            val apiService: Call<ResultTask> =
                owner.fragment.apiService.updateStartYearDate(
                    BaseFragment.apiToken,
                    5,
                    owner.fragment.lastTaskId,
                    dateTime.time
                )
            owner.fragment.communicateServer!!.sendData(
                apiService,
                object : CustomCallListener {

                    override fun onResult(
                        success: Boolean,
                        error: String,
                        message: String
                    ) {
                        if (success) {
                            owner.fragment.getAllPreferences()
                            // The label shows the start date read back from the preferences, not
                            // the date that was picked.
                            owner.view.findViewById<TextView>(R.id.tv_start_year).text =
                                owner.fragment.baseActivity!!.getSolarDateText((owner.fragment.preference["FinancialYearStartDate"]!! as String).toLong())
                        }
                    }

                })

        } else {
            MDToast.makeText(
                owner.fragment.context,
                "تاریخ شروع سال مالی باید پیش از پایان سال مالی باشد",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_ERROR
            ).show()
        }
    }

    /**
     * Closing the picker without a choice does nothing.
     */
    override fun onDismissed() {

    }
}
