/*
 * Opens a date picker for the fragment's receive date. Each click seeds the dialog from
 * fragment.dateRec and attaches a RecDatePickerListener holding this object. The listener uses
 * this object's fragment and view to store the pick and refresh the tv_date label.
 */
package com.finance.ino.movement.receive.operation

import android.graphics.Color
import android.graphics.Typeface
import android.view.View

import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

class RecDateClickListener(val fragment: OperationReceiveFragment, val view: View) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Unlike the cheque picker, dateRec is used with no positivity check, so the dialog always
        // starts on it.
        val date = PersianDate(fragment.dateRec)
        val calendar = PersianCalendar()
        calendar.setPersianDate(date.shYear, date.shMonth, date.shDay)
        // The font is read from assets again on every click.
        val typeFace: Typeface =
            Typeface.createFromAsset(
                fragment.requireContext().assets,
                "fonts/IRANSansMobileFa.ttf"
            )
        PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف")
            .setTodayButton("امروز").setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setInitDate(calendar)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(typeFace)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(RecDatePickerListener(this))
            .show()
    }
}
