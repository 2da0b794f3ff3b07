/*
 * Opens a Persian date picker for the collect dialog at the fragment's current chequeDate. When a
 * day is picked, it stores that day back into chequeDate and shows it in the dialog's date label.
 * The fragment's chequeDate is shared state that this listener both reads and replaces, and the
 * collect request later sends that same field.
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

internal class CollectDateClickListener internal constructor(
    private val fragment: RecChequeViewFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // chequeDate is split into Persian year, month and day so the picker opens on the cheque's
        // own date rather than today.
        val pDate = PersianDate(fragment.chequeDate)
        val myTime = PersianCalendar()
        myTime.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
        val typeface: Typeface = Typeface.createFromAsset(fragment.requireContext().assets, "fonts/IRANSansMobileFa.ttf")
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
                    // The picked Persian day becomes a time value. It is stored before the label
                    // is updated, so getSolarDateText formats exactly the value the collect
                    // request will send.
                    fragment.chequeDate = date2.time!!
                    fragment.dialogViewCollect
                        .findViewById<TextView>(R.id.tv_cheque_collect_date)
                        .text = fragment.baseActivity!!.getSolarDateText(fragment.chequeDate)
                }

                override fun onDismissed() {}
            }).show()
    }
}
