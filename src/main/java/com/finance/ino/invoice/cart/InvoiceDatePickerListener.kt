/*
 * Receives the date chosen in the invoice-date picker and stores it as the fragment's invoiceDate.
 * It shows that date as solar date text in the invoice dialog and writes it to carts_Time of the
 * active cart's row in tbl_Carts.
 */
package com.finance.ino.invoice.cart

import android.widget.TextView

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.util.PersianCalendar

class InvoiceDatePickerListener(val listener: InvoiceDateClickListener) : Listener {
    override fun onDateSelected(persianCalendar: PersianCalendar?) {
        val selectedDate = PersianDate()
        selectedDate.initJalaliDate(
            persianCalendar!!.persianYear,
            persianCalendar.persianMonth,
            persianCalendar.persianDay
        )
        // The same value feeds the label and the SQL update, keeping the screen and the stored row
        // identical.
        listener.fragment.invoiceDate = selectedDate.time!!
        listener.fragment.dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_date).text =
            (listener.fragment.baseActivity!!.getSolarDateText(listener.fragment.invoiceDate))
        val db = BaseActivity.db
        if (db != null) {
            val sql =
                "UPDATE `tbl_Carts` SET `carts_Time` = ${listener.fragment.invoiceDate} WHERE `carts_Id` = ${listener.fragment.activeCart};"
            db.execSQL(sql)
        }
    }

    override fun onDismissed() {
    }
}
