package com.finance.ino.invoice.cart

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import com.finance.ino.invoice.cart.adapter.CartAdapter
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText
import me.dm7.barcodescanner.zbar.ZBarScannerView

/**
 * Cart screen that also receives barcode scan results. It finishes the cart through a dialog that
 * is prepared for the invoice type before it is shown.
 */
class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    /**
     * The id of the cart row that the invoice number is written to.
     */
    private var activeCart: Long = 0
    /**
     * Zero means a new invoice; any other value marks an edit.
     */
    private var editId: Long = 0
    private var invoiceContact: Long = 0
    private var invoiceType: Int = 0
    private var invoiceNumber: Long = 0
    private var invoiceReference: String? = null
    var invoiceDate: Long = 0
    var invoiceDueDate: Long = 0
    private lateinit var cartAdapter: CartAdapter
    private lateinit var dialogInvoiceDone: AlertDialog
    lateinit var dialogViewInvoiceDone: View
    lateinit var cartHelper: CartHelper

    // Fills the invoice-done dialog for the current invoice type and shows it.
    @SuppressLint("SetTextI18n")
    private fun done() {
        // The empty-cart toast appears whenever the adapter holds one item or none, so at least
        // two adapter items are needed to reach the dialog.
        if (cartAdapter.itemCount <= 1) {
            MDToast.makeText(
                context,
                "سبد خالی است",
                MDToast.LENGTH_LONG,
                3
            ).show()
        } else {

            // The cart data is loaded before any type branch or field below is read, so keep this
            // call first.
            getCartData()

            // There is no else branch, so a type outside 2 to 6 leaves the dialog views as the
            // previous showing left them. The dialog view is reused across calls.
            when (invoiceType) {
                2 -> {
                    dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text =
                        "فروشنده"
                    dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_purchase).isChecked =
                        true
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                        View.GONE
                }

                3 -> {
                    dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text =
                        "فروشنده"
                    dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_back_sales).isChecked =
                        true
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                        View.GONE
                }
                4 -> {
                    dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text =
                        "مشتری"
                    dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_sell).isChecked =
                        true
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                        View.VISIBLE
                    // The preview-print button appears only for a type 4 cart that is not being
                    // edited (editId is 0). An edited invoice hides it.
                    if (editId == 0L)
                        dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                            View.VISIBLE
                    else
                        dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                            View.GONE
                }

                5 -> {
                    dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text =
                        "مشتری"
                    dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_back_purchase).isChecked =
                        true
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                        View.VISIBLE
                    dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                        View.GONE
                }
                // Type 6 has no contact or due date: their rows are hidden and the contact title
                // is cleared.
                6 -> {
                    dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact_title).text =
                        ""
                    dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_waste).isChecked =
                        true
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact).visibility =
                        View.GONE
                    dialogViewInvoiceDone.findViewById<View>(R.id.view_invoice_contact).visibility =
                        View.GONE
                    dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                        View.GONE
                    dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                        View.GONE
                }
            }

            // The reference may be null, and the field is set from it on every showing, so a stale
            // value from an earlier cart is overwritten.
            dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_reference)
                .setText(invoiceReference)
            // A zero number means none is assigned yet. The next number for this type is taken
            // from cartHelper and written to the active cart row, so reopening the dialog keeps
            // the same number instead of drawing a new one.
            if (invoiceNumber == 0L) {
                invoiceNumber = cartHelper.getLastInvoiceNum(invoiceType)
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_Number` = $invoiceNumber WHERE `carts_Id` = $activeCart;")
            }
            dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_num)
                .setText(if (invoiceNumber > 0) invoiceNumber.toString() else "")
            // Only a positive contact id is looked up. Zero or negative falls back to the
            // selection prompt string.
            if (invoiceContact > 0) dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact).text =
                baseActivity!!.helper!!.getContactName(invoiceContact)
            else dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact).text =
                getString(R.string.selection)

            // Both dates are shown as solar-calendar text. A zero value is passed through
            // unchanged.
            dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_date).text =
                baseActivity!!.getSolarDateText(invoiceDate)
            dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_due_date).text =
                baseActivity!!.getSolarDateText(invoiceDueDate)

            dialogInvoiceDone.show()
        }
    }


}
