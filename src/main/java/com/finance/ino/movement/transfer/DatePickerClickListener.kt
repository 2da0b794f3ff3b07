/*
 * Opens a Persian date picker seeded with the fragment's current date when the view is clicked.
 * The chosen date goes to DatePickerListener, which writes it back to the fragment and to the date
 * label.
 */
package com.finance.ino.movement.transfer

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

internal class DatePickerClickListener(
    val fragment: OperationTransferFragment,
    val view: View
) : View.OnClickListener {
    override fun onClick(v: View) {

        val date = PersianDate(fragment.date)
        val calendar = PersianCalendar()
        // Converts the fragment's stored date to solar year, month and day so the dialog opens on
        // that day.
        calendar.setPersianDate(date.shYear, date.shMonth, date.shDay)

        val typeface = Typeface.createFromAsset(fragment.requireContext().assets,
            "fonts/IRANSansMobileFa.ttf")

        // Passing this listener lets the callback reach both the fragment and the view whose label
        // it updates; years outside 1300 to 1450 cannot be picked.
        val picker = PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف").setTodayButton("امروز").setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setInitDate(calendar).setMinYear(1300).setMaxYear(1450)
            .setTypeFace(typeface).setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener( DatePickerListener(this))

        picker.show()
    }

}
