/*
 * Opens a Jalali date picker for the filter dialog's first date. The picked day is stored on the
 * fragment as a time value in date1temp and shown as short solar text in tv_date1. date1temp is
 * only a staging value; GetAllPrintClickListener copies it into date1 when printing.
 */
package com.finance.ino.document.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

internal class FilterDate1ClickListener(private val fragment: DocumentFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // The font is read from assets on every click and passed to the picker through
        // setTypeFace.
        val myFont =
            Typeface.createFromAsset(fragment.requireContext().assets, "fonts/IRANSansMobileFa.ttf")
        val picker = PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف")
            .setTodayButton("امروز")
            .setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(myFont)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(object : Listener {
                // The picked year, month and day are turned into a PersianDate so the fragment
                // keeps one numeric time value. baseActivity must be non-null here, or !! throws.
                override fun onDateSelected(persianCalendar: PersianCalendar) {
                    val persianDate = PersianDate()
                    persianDate.initJalaliDate(
                        persianCalendar.persianYear,
                        persianCalendar.persianMonth,
                        persianCalendar.persianDay
                    )
                    fragment.date1temp = persianDate.time
                    fragment.dialogViewFilter.findViewById<TextView>(R.id.tv_date1).text =
                        fragment.baseActivity!!
                            .getSolarDateTextShort(fragment.date1temp)
                }

                override fun onDismissed() {}
            })


        // A value of zero or less means no date is staged, so the picker keeps its own start day.
        // Otherwise the stored time is split back into Jalali year, month and day so the picker
        // opens on it.
        if (fragment.date1temp > 0) {
            val persianDate = PersianDate(fragment.date1temp)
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
