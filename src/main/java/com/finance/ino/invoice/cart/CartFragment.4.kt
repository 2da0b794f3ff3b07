package com.finance.ino.invoice.cart

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import com.google.android.material.textfield.TextInputEditText
import io.requery.android.database.sqlite.SQLiteDatabase
import me.dm7.barcodescanner.zbar.ZBarScannerView

class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    private var activeCart: Long = 0
    private var invoiceType: Int = 0
    private var editId: Long = 0
    private lateinit var cartHelper: CartHelper

    private lateinit var dialogViewInvoiceDone: View

    // Updates the invoice-done dialog's labels and visibility for the chosen invoice type,
    // then refreshes the invoice number and stores the type on the active cart.
    private fun changeRadio(type: Int) {

        // Types 2, 3, 4 and 5 keep the contact row and due date visible, while 6 hides both. Any
        // other value changes no view but still gets a number and is written to the cart below.
        when (type) {
            4 -> {

                dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text =
                    "مشتری"
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                    View.VISIBLE
                // The pre-print button shows only for type 4 on a new cart; editId 0 means no
                // existing invoice is being edited.
                if (editId == 0L)
                    dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                        View.VISIBLE
                else
                    dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                        View.GONE
                // Each branch centers its own radio button in the type bar, so the highlighted
                // choice matches the type that was applied.
                scrollSmoothCenterBarItem(dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_sell))

            }
            2 -> {

                dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text =
                    "فروشنده"
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                    View.GONE
                scrollSmoothCenterBarItem(dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_purchase))

            }
            3 -> {

                dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text =
                    "فروشنده"
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                    View.GONE
                scrollSmoothCenterBarItem(dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_back_sales))

            }
            5 -> {

                dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text =
                    "مشتری"
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                    View.VISIBLE
                dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                    View.GONE
                scrollSmoothCenterBarItem(dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_back_purchase))

            }
            6 -> {

                // Type 6 has no contact, so the title is cleared as well as hidden, and no label
                // is left behind from an earlier type.
                dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text = ""
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                    View.GONE
                dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                    View.GONE
                dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                    View.GONE
                dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                    View.GONE
                scrollSmoothCenterBarItem(dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_waste))

            }

        }

        // A fresh number is fetched for every type change, so the number field always follows the
        // selected type and any number typed in by hand is overwritten.
        val invoiceNum = cartHelper.getLastInvoiceNum(type)
        dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_num)
            .setText(invoiceNum.toString())
        // invoiceType is set only after the dialog has been updated, so it holds the last type
        // passed in, including one that matched no branch.
        invoiceType = type

        val db: SQLiteDatabase? = BaseActivity.db
        // The type and number are saved on the active cart at once, not when the dialog closes. If
        // BaseActivity.db is null the update is skipped quietly while the dialog still shows the
        // change. An activeCart of 0 updates only a row whose id is 0.
        db?.execSQL("UPDATE `tbl_Carts` SET `carts_Type` = $type, `carts_Number` = $invoiceNum WHERE `carts_Id` = $activeCart;")

    }

}
