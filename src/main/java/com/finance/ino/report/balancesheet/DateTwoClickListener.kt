/*
 * Opens a Persian date picker for the filter's second date. When fragment.date2temp is already
 * set, the picker is preselected with it. The chosen date goes to DateTwoPickerListener, which
 * reaches the fragment through this listener's fragment property.
 */
package com.finance.ino.report.balancesheet

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

internal class DateTwoClickListener(val fragment: BalanceSheetFragment) : View.OnClickListener {

    override fun onClick(view: View) {

        val fontPath = "fonts/IRANSansMobileFa.ttf"
        val faceFont = Typeface.createFromAsset(fragment.requireContext().assets, fontPath)

        // requireContext above throws if the fragment is detached. The picker's year range is
        // limited to 1300 through 1450.
        val datePickerDialog = PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف")
            .setTodayButton("امروز")
            .setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(faceFont)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(DateTwoPickerListener(this))

        // A date2temp of zero or less counts as unset and leaves the dialog's default date.
        // Otherwise the stored time is split into Persian year, month and day.
        if (fragment.date2temp > 0) {
            val solar    = PersianDate(fragment.date2temp)
            val calendar = PersianCalendar()
            calendar.setPersianDate(solar.shYear, solar.shMonth, solar.shDay)
            datePickerDialog.setInitDate(calendar)
        }

        datePickerDialog.show()

    }

}
