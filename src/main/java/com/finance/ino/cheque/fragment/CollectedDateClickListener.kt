/*
 * Opens a Jalali date picker for the collected-cheque dialog, starting from the fragment's current
 * chequeDate. The chosen date goes to CollectedDatePickerListener, which writes it to chequeDate
 * and to the dialog's collected-date label. CollectedWageClickListener later sends that same
 * field.
 */
package com.finance.ino.cheque.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

class CollectedDateClickListener(val fragment: RecChequeViewFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The stored chequeDate is split into Jalali fields so the picker opens on the date
        // already set.
        val dt = PersianDate(fragment.chequeDate)
        val initDate = PersianCalendar()
        initDate.setPersianDate(dt.shYear, dt.shMonth, dt.shDay)

        // requireContext throws if the fragment is detached when the click arrives.
        val typeface =
            Typeface.createFromAsset(fragment.requireContext().assets, "fonts/IRANSansMobileFa.ttf")

        val picker = PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف")
            .setTodayButton("امروز")
            .setTodayButtonVisible(true)
            .setInitDate(initDate)
            .setPickerBackgroundColor(Color.WHITE)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(typeface)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(CollectedDatePickerListener(this))
        picker.show()
    }
}
