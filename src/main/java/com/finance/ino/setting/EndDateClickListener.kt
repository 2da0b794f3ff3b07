/*
 * Opens a Persian date picker set to the stored financial-year end date when its view is clicked,
 * and passes the chosen date to EndDatePickerListener, which checks and saves it. The fragment and
 * view are public so that listener can reach the fragment's preferences and server helpers and
 * update the end-year label.
 */
package com.finance.ino.setting

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

internal class EndDateClickListener(val fragment: GeneralSettingFragment, val view: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The end date is stored as a numeric string: a missing key throws at !! and a non-numeric
        // value fails in toLong.
        val time = fragment.preference["FinancialYearEndDate"]!!.toLong()
        val persianDate = PersianDate(time)
        val persianCalendar = PersianCalendar()
        // The stored instant is split into Solar Hijri year, month and day so the picker opens on
        // that day.
        persianCalendar.setPersianDate(persianDate.shYear, persianDate.shMonth, persianDate.shDay)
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
                .setListener(EndDatePickerListener(this))

        datePicker.show()
    }
}
