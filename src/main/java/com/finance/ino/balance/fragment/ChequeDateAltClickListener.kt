/*
 * Opens a Persian-calendar date picker and stores the chosen day as the fragment's cheque date.
 * When a day is picked, its year, month and day become a timestamp in dateChequeReceive, and the
 * tv_cheque_date label in dialogViewReceive is redrawn from that value. A stored value above zero
 * preselects that day the next time the picker opens, so zero means no date has been chosen yet.
 */
package com.finance.ino.balance.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

internal class ChequeDateAltClickListener(private val fragment: ReceiveChequeBalanceFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // The typeface is loaded from assets again on every click, then handed to the picker.
        val typeface = Typeface.createFromAsset(
            fragment.requireContext().assets,
            "fonts/IRANSansMobileFa.ttf"
        )

        // The picker only allows years from 1300 to 1450.
        val picker = PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641")
            .setTodayButton("\u0627\u0645\u0631\u0648\u0632")
            .setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(typeface)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(object : Listener {
                override fun onDateSelected(persianCalendar: PersianCalendar?) {
                    val persianDate = PersianDate()
                    persianDate.initJalaliDate(
                        persianCalendar!!.persianYear,
                        persianCalendar.persianMonth,
                        persianCalendar.persianDay
                    )

                    // ChequeSubmitClickListener refuses to submit while this field is still 0L, so
                    // this assignment is what lets the submit go ahead.
                    fragment.dateChequeReceive = persianDate.time!!
                    fragment.dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_date).setText(
                        fragment.baseActivity!!.getSolarDateText(
                            fragment.dateChequeReceive
                        )
                    )
                }

                // Dismissing the picker has no effect, so the stored date and the label change
                // only through onDateSelected.
                override fun onDismissed() {

                }
            })
        // The stored timestamp is split back into Persian year, month and day so that the picker
        // reopens on the date already chosen.
        if (fragment.dateChequeReceive > 0) {
            val persianDate = PersianDate(fragment.dateChequeReceive)
            val persianCalendar = PersianCalendar()
            persianCalendar.setPersianDate(
                persianDate.shYear,
                persianDate.shMonth,
                persianDate.shDay
            )

            picker.setInitDate(persianCalendar)
        }

        picker.show()
    }
}
