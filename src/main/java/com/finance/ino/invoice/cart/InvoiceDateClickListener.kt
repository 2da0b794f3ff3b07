/*
 * Opens a Persian date picker for the invoice date when the view is clicked, starting on the
 * fragment's current invoiceDate. The chosen date goes to InvoiceDatePickerListener, which updates
 * the fragment, the invoice dialog and the cart row.
 */
package com.finance.ino.invoice.cart

import android.graphics.Color
import android.graphics.Typeface
import android.view.View

import com.finance.ino.R
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

class InvoiceDateClickListener(val fragment: CartFragment): View.OnClickListener {
    override fun onClick(view: View) {
        // The stored invoice date is split into shYear, shMonth and shDay so that the picker opens
        // on that day.
        val persianDate = PersianDate(fragment.invoiceDate)
        val persianCalendar = PersianCalendar()
        persianCalendar.setPersianDate(persianDate.shYear, persianDate.shMonth, persianDate.shDay)
        val typeFace = Typeface.createFromAsset(fragment.requireContext().assets, "fonts/IRANSansMobileFa.ttf")
        val datePicker = PersianDatePickerDialog(fragment.context)
            .setPositiveButtonString(fragment.getString(R.string.selection))
            .setNegativeButton("انصراف")
            .setTodayButton("امروز").setTodayButtonVisible(true)
            .setPickerBackgroundColor(Color.WHITE)
            .setInitDate(persianCalendar)
            .setMinYear(1300)
            .setMaxYear(1450)
            .setTypeFace(typeFace)
            .setTitleColor(Color.WHITE)
            .setTitleType(2)
            .setListener(InvoiceDatePickerListener(this))
        datePicker.show()
    }
}
