/*
 * Opens a Jalali date picker for the back-cheque dialog, starting from the fragment's current
 * chequeDate. The chosen date goes to BackDatePickerListener, which writes it back to chequeDate
 * and to the dialog's date label, so the later back request sends the picked date.
 */
package com.finance.ino.cheque.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

class BackDateClickListener(val fragment: RecChequeViewFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // PersianDate splits the stored chequeDate into Jalali year, month and day, so the picker
        // opens on the date that is already set.
        val dt = PersianDate(fragment.chequeDate)
        val initDate = PersianCalendar()
        initDate.setPersianDate(dt.shYear, dt.shMonth, dt.shDay)

        // The font is loaded from assets on each click, and requireContext throws if the fragment
        // is not attached.
        val typeface =
            Typeface.createFromAsset(fragment.requireContext().assets, "fonts/IRANSansMobileFa.ttf")

        val picker = PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف")
            .setTodayButton("امروز")
            .setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setInitDate(initDate)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(typeface)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(BackDatePickerListener(this))
        picker.show()
    }
}
