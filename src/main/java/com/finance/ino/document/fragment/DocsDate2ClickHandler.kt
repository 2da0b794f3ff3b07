/*
 * Handles clicks on the second date of the document fragment's print-all dialog. Each click builds
 * a new Persian date picker and opens it on the date chosen before, if any. On selection it turns
 * the Jalali year, month and day into a PersianDate time, stores it in the fragment and updates
 * the dialog's date text at once.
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

/**
 * Opens a Persian date picker for the second date of the print-all dialog and writes the choice
 * into date2temp, not date2, so it takes effect only when printing is confirmed.
 */
internal class DocsDate2ClickHandler(private val fragment: DocumentFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // The typeface is loaded from the app's assets on every click.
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
                override fun onDateSelected(persianCalendar: PersianCalendar) {
                    val persianDate = PersianDate()
                    persianDate.initJalaliDate(
                        persianCalendar.persianYear,
                        persianCalendar.persianMonth,
                        persianCalendar.persianDay
                    )
                    // Only the temporary value changes; the label shows it through the activity's
                    // short solar date text.
                    fragment.date2temp = persianDate.time
                    fragment.dialogViewGetAll.findViewById<TextView>(R.id.tv_docs_p_date2).text =
                        fragment.baseActivity!!
                            .getSolarDateTextShort(fragment.date2temp)
                }

                // Dismissing keeps whatever date2temp held.
                override fun onDismissed() {}
            })

        // A date2temp of 0 or less counts as no choice yet, and the picker keeps its own start
        // date. Otherwise the stored time is split back into Jalali parts so the picker opens on
        // it.
        if (fragment.date2temp > 0) {
            val persianDate = PersianDate(fragment.date2temp)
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
