/*
 * Opens a Jalali date picker for the first date in the get-all print dialog and shows the pick in
 * tv_docs_p_date1. It writes the same fragment field, date1temp, as FilterDate1ClickListener. A
 * day picked in either dialog therefore becomes the starting day of the other picker.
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

internal class GetAllDate1ClickListener(private val fragment: DocumentFragment) : View.OnClickListener {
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
                // The picked Jalali parts become one time value in date1temp. The label is filled
                // from that stored value, and the !! on baseActivity throws if it is null.
                override fun onDateSelected(persianCalendar: PersianCalendar) {
                    val persianDate = PersianDate()
                    persianDate.initJalaliDate(
                        persianCalendar.persianYear,
                        persianCalendar.persianMonth,
                        persianCalendar.persianDay
                    )
                    fragment.date1temp = persianDate.time
                    fragment.dialogViewGetAll.findViewById<TextView>(R.id.tv_docs_p_date1).text =
                        fragment.baseActivity!!
                            .getSolarDateTextShort(fragment.date1temp)
                }

                override fun onDismissed() {}
            })


        // Only a positive staged time is converted back to year, month and day to preset the
        // picker. Zero leaves the picker's own start day.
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
