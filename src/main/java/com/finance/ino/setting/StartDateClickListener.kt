/*
 * Opens a Persian date picker set to the stored financial-year start date when its view is
 * clicked. It uses the same buttons, colours, font and year range as the end-date picker and
 * passes the selection to StartYearDatePickerListener.
 */
package com.finance.ino.setting

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

internal class StartDateClickListener(val fragment: GeneralSettingFragment, val view: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The start date is stored as a numeric string: a missing key throws at !! and a
        // non-numeric value fails in toLong.
        val time = fragment.preference["FinancialYearStartDate"]!!.toLong()
        val persianDate = PersianDate(time)
        val persianCalendar = PersianCalendar()
        persianCalendar.setPersianDate(persianDate.shYear, persianDate.shMonth, persianDate.shDay)
        // The font is loaded from assets again on each click, and createFromAsset throws if the
        // file is missing.
        val typeface = Typeface.createFromAsset(fragment.requireContext().assets, "fonts/IRANSansMobileFa.ttf")

        val datePicker = PersianDatePickerDialog(fragment.context)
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
                .setListener(StartYearDatePickerListener(this))

        datePicker.show()
    }
}
