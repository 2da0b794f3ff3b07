/*
 * Opens a Persian date picker for the pass dialog at the fragment's current chequeDate. Once a day
 * is picked, it stores that day back into chequeDate and shows it in the dialog's date label. It
 * writes the same chequeDate field as the collect date picker, and the pass request submits that
 * field.
 */
package com.finance.ino.cheque.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

internal class PassDateClickListener internal constructor(
    private val fragment: RecChequeViewFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val pDate = PersianDate(fragment.chequeDate)
        val myTime = PersianCalendar()
        // The calendar is seeded with the Persian parts of chequeDate so the picker opens on the
        // cheque's date; selectable years are held to 1300 through 1450.
        myTime.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
        val typeface = Typeface.createFromAsset(fragment.requireContext().assets, "fonts/IRANSansMobileFa.ttf")
        PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف")
            .setTodayButton("امروز")
            .setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setInitDate(myTime)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(typeface)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(object : Listener {
                override fun onDateSelected(persianCalendar: PersianCalendar?) {
                    val date2 = PersianDate()
                    date2.initJalaliDate(
                        persianCalendar!!.persianYear,
                        persianCalendar.persianMonth,
                        persianCalendar.persianDay
                    )
                    // The label is refreshed from chequeDate itself right after it is set, so the
                    // shown date always matches what is stored.
                    fragment.chequeDate = date2.time!!
                    fragment.dialogViewPass
                        .findViewById<TextView>(R.id.tv_cheque_date)
                        .text = fragment.baseActivity!!.getSolarDateText(fragment.chequeDate)
                }

                override fun onDismissed() {}
            }).show()
    }
}
