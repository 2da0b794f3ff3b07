/*
 * Opens a date picker for the fragment's cheque date. Each click builds the dialog, seeds it from
 * fragment.dateCheque when that value is positive, and passes a ChequeDatePickerListener holding
 * this object, which writes the picked date back to the fragment.
 */
package com.finance.ino.movement.receive.operation

import android.graphics.Color
import android.graphics.Typeface
import android.view.View

import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

class ChequeDateClickListener(val fragment: OperationReceiveFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The font is read from assets again on every click.
        val typeFace: Typeface =
            Typeface.createFromAsset(
                fragment.requireContext().assets,
                "fonts/IRANSansMobileFa.ttf"
            )
        val picker = PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف")
            .setTodayButton("امروز").setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(typeFace)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(ChequeDatePickerListener(this))
        // A zero or negative dateCheque skips seeding, so the picker opens on its own default
        // date.
        if (fragment.dateCheque > 0) {
            val date = PersianDate(fragment.dateCheque)
            val calendar = PersianCalendar()
            calendar.setPersianDate(date.shYear, date.shMonth, date.shDay)
            picker.setInitDate(calendar)
        }
        picker.show()
    }

}
