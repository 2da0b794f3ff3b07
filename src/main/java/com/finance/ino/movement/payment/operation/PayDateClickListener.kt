/*
 * Opens a Jalali date picker on click to choose the payment date kept in the fragment's datePay.
 * The picker always starts at the current datePay, converted to Jalali year, month and day, and a
 * picked day is written back to datePay and shown in tv_date of rootView.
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

internal class PayDateClickListener(
    private val fragment: OperationPaymentFragment,
    private val rootView: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Unlike the cheque picker there is no positive check here, so whatever datePay holds,
        // zero included, becomes the starting date.
        val persianDate = PersianDate(fragment.datePay)
        val persianCalendar = PersianCalendar()
        persianCalendar.setPersianDate(
            persianDate.shYear,
            persianDate.shMonth,
            persianDate.shDay
        )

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
            .setInitDate(persianCalendar)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(typeface)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(object : Listener {
                // A null calendar fails at the non-null assertion rather than leaving datePay
                // unchanged.
                override fun onDateSelected(persianCalendar: PersianCalendar?) {
                    val date = PersianDate()
                    date.initJalaliDate(
                        persianCalendar!!.persianYear, persianCalendar.persianMonth,
                        persianCalendar.persianDay
                    )
                    // datePay is updated before the label is set because the text is formatted
                    // from the new field value.
                    fragment.datePay = date.time
                    rootView.findViewById<TextView>(R.id.tv_date).text =
                        fragment.baseActivity!!.getSolarDateText(fragment.datePay)
                }

                override fun onDismissed() {}
            })

        datePickerDialog.show() }

    }
