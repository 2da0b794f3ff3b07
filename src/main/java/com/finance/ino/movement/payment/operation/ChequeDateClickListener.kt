/*
 * Opens a Jalali date picker on click and stores the picked day as the fragment's cheque date. The
 * fragment's dateCheque is read to seed the picker and written when a day is picked, and the
 * formatted result goes into tv_cheque_date of the fragment's cheque dialog view.
 */
package com.finance.ino.movement.payment.operation

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

internal class ChequeDateClickListener(private val fragment: OperationPaymentFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // The font is loaded from the app assets again on every click and applied to the picker's
        // text.
        val typeface = Typeface.createFromAsset(
            fragment.requireContext().assets,
            "fonts/IRANSansMobileFa.ttf"
        )
        val datePickerDialog = PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف")
            .setTodayButton("امروز")
            .setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(typeface)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(object : Listener {
                // The non-null assertion means a null calendar from the picker throws instead of
                // leaving the cheque date as it was.
                override fun onDateSelected(persianCalendar: PersianCalendar?) {
                    val date = PersianDate()
                    date.initJalaliDate(
                        persianCalendar!!.persianYear, persianCalendar.persianMonth,
                        persianCalendar.persianDay
                    )
                    // Stores the picked day as the PersianDate's time value, then shows it through
                    // the base activity's solar date formatting, which throws if baseActivity is
                    // null.
                    fragment.dateCheque = date.time
                    fragment.dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text =
                        fragment.baseActivity!!.getSolarDateText(fragment.dateCheque)
                }

                override fun onDismissed() {}
            })
        // Start the picker at the previously chosen cheque date, if any
        if (fragment.dateCheque > 0) {
            // This block runs only when dateCheque is positive; otherwise setInitDate is never
            // called and the picker opens on its own default day.
            val persianDate = PersianDate(fragment.dateCheque)
            val persianCalendar = PersianCalendar()
            persianCalendar.setPersianDate(
                persianDate.shYear,
                persianDate.shMonth,
                persianDate.shDay
            )
            datePickerDialog.setInitDate(persianCalendar)
        }
            datePickerDialog.show()
    }

}
