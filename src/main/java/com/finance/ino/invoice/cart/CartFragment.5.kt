package com.finance.ino.invoice.cart

import android.os.Bundle
import android.view.View
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import com.finance.ino.invoice.view.InvoiceViewFragment
import com.finance.ino.items.CartItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.body.AddInvoice
import com.finance.ino.server.body.EditInvoice
import com.finance.ino.utils.Currency
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import me.dm7.barcodescanner.zbar.ZBarScannerView

class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    internal lateinit var cartHelper: CartHelper
    private var activeCart: Long = 0
    private lateinit var dialogViewAddCart: View
    private var invoiceType: Int = 0
    private var invoiceContact: Long = 0
    internal var invoiceDate: Long = 0
    internal var invoiceDueDate: Long = 0
    private var invoiceNumber: Long = 0
    private var invoiceReference: String? = null
    private var invoiceTransportation: Long = 0
    private var invoiceDescription: String? = null
    private var editId: Long = 0

    private fun validateDescription(): Boolean {
        // Whitespace-only text counts as empty.
        if (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description).text.toString().isBlank()) {
            dialogViewAddCart.findViewById<TextInputLayout>(R.id.input_edit_description).error = baseActivity!!.errorSpan("شرح آیتم را وارد کنید")
            dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description).requestFocus()
            return false
        } else {
            dialogViewAddCart.findViewById<TextInputLayout>(R.id.input_edit_description).isErrorEnabled = false
        }

        return true
    }

    private fun validateAmount(): Boolean {
        val currency: Currency = baseActivity!!.currency!!

        val dblAmount: String = if (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().isBlank()) "0" else dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().trim()

        // The amount is rounded by the currency's decimal rule before the comparison, so a value
        // that rounds to zero is rejected.
        if (currency.getDecimalNumDouble(dblAmount.toDouble()) <= 0) {
            dialogViewAddCart.findViewById<TextInputLayout>(R.id.input_edit_amount).error = baseActivity!!.errorSpan("تعداد را وارد کنید")
            dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).requestFocus()
            return false
        } else {
            dialogViewAddCart.findViewById<TextInputLayout>(R.id.input_edit_amount).isErrorEnabled = false
        }

        return true
    }

    /**
     * Runs the checks in order and stops at the first failure: cart rules or contact, then fiscal
     * year of invoiceDate, then a non-zero invoiceNumber. Only when all pass is the invoice sent.
     * type 1 opens the saved invoice afterwards; any other value goes on to changeDataDoneNext.
     */
    private fun invoiceDone(type: Int) {
        var modal = true
        // Type 6 skips the contact check entirely, so it may be submitted with invoiceContact of 0
        // as long as the cart has no services and passes checkNotValidWaste.
        if (invoiceType == 6) {
            if (cartHelper.checkHasService(activeCart)) {
                modal = false
                MDToast.makeText(context, "ضایعات کالا نباید شامل خدمات باشد", MDToast.LENGTH_LONG, 3).show()
            } else if (cartHelper.checkNotValidWaste(activeCart)) {
                modal = false
                MDToast.makeText(context, "ضایعات کالا نباید شامل تخفیف یا مالیات باشد", MDToast.LENGTH_LONG, 3).show()
            }
        } else if (invoiceContact == 0L) {
            // With no contact set, every type other than 6 is blocked; types 2 to 5 show a
            // message, and any other type stops silently.
            when (invoiceType) {
                2, 3 -> {
                    modal = false
                    MDToast.makeText(context, "فروشنده را مشخص کنید", MDToast.LENGTH_LONG, 3).show()
                }
                4, 5 -> {
                    modal = false
                    MDToast.makeText(context, "مشتری را مشخص کنید", MDToast.LENGTH_LONG, 3).show()
                }
                else -> modal = false
            }
        }

        if (modal) {
            if (!baseActivity!!.helper!!.hasFiscalYear(invoiceDate)) {
                modal = false
                MDToast.makeText(context, "تاریخ فاکتور نباید خارج از محدوده سال مالی باشد", MDToast.LENGTH_LONG, 3).show()
            }
        }

        if (modal) {
            if (invoiceNumber == 0L) {
                modal = false
                MDToast.makeText(context, "شماره فاکتور را وارد کنید", MDToast.LENGTH_LONG, 3).show()
            }
        }

        if (modal) {
            val tempData = getGetCartData()
            // The first row returned by getGetCartData is dropped before sending, so only the rows
            // after it go into the request; removing this would send that extra first row as an
            // item.
            tempData.removeAt(0)

            // A positive editId updates an existing invoice; zero or less adds a new one using
            // invoiceType.
            if (editId > 0) {
                val sendEditInvoice = EditInvoice(editId, invoiceContact, invoiceDate, invoiceDueDate, invoiceNumber, invoiceReference, invoiceTransportation, invoiceDescription, tempData as ArrayList<CartItems>)

                val call = apiService.editInvoice(BaseFragment.apiToken, 5, lastTaskId, sendEditInvoice)

                communicateServer!!.sendData(call, object : CustomCallListener {
                    override fun onResult(status: Boolean, errCode: String, dataReceive: String) {
                        if (status) {
                            // The local cart row is deleted only after the server reports success,
                            // so a failed edit keeps the cart for another try.
                            BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = ${getActiveCart()};")
                            MDToast.makeText(context, "فاکتور مورد نظر با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, 1).show()
                            requireActivity().finish()
                        }
                    }
                })
            } else {
                val sendAddInvoice = AddInvoice(invoiceType, invoiceContact, invoiceDate, invoiceDueDate, invoiceNumber, invoiceReference, invoiceTransportation, invoiceDescription, tempData as ArrayList<CartItems>)

                val call = apiService.addInvoice(BaseFragment.apiToken, 5, lastTaskId, sendAddInvoice)

                communicateServer!!.sendData(call, object : CustomCallListener {
                    override fun onResult(status: Boolean, errCode: String, dataReceive: String) {
                        if (status) {
                            when (invoiceType) {
                                2 -> MDToast.makeText(context, "فاکتور خرید با موفقیت ثبت شد", MDToast.LENGTH_SHORT, 1).show()
                                3 -> MDToast.makeText(context, "فاکتور برگشت از فروش با موفقیت ثبت شد", MDToast.LENGTH_SHORT, 1).show()
                                4 -> MDToast.makeText(context, "فاکتور فروش با موفقیت ثبت شد", MDToast.LENGTH_SHORT, 1).show()
                                5 -> MDToast.makeText(context, "فاکتور برگشت از خرید با موفقیت ثبت شد", MDToast.LENGTH_SHORT, 1).show()
                                6 -> MDToast.makeText(context, "فاکتور ضایعات با موفقیت ثبت شد", MDToast.LENGTH_SHORT, 1).show()
                            }

                            // The copy id is cleared from both the activity intent and the
                            // fragment arguments after a successful add, so a later reload does
                            // not copy the same invoice again.
                            val intent = requireActivity().intent
                            intent.removeExtra("copy_id")

                            val bundle = arguments
                            bundle?.putLong("copy_id", 0)

                            if (type == 1) {
                                changeDataDone()
                                // Opens the invoice with the highest local id, or 0 if the table
                                // is empty. This relies on the new invoice already having the
                                // largest invoice_Id when the callback runs.
                                mFragmentNavigation!!.pushFragment(InvoiceViewFragment.newInstance(baseActivity!!.longForQuery("SELECT ifnull(max(`invoice_Id`), 0) FROM `tbl_Invoices`")))
                            } else {
                                changeDataDoneNext()
                            }
                        }
                    }
                })
            }
        }
    }

    companion object {

        /**
         * Both ids are stored in the arguments under "edit_id" and "copy_id". Pass 0 for an id
         * that is not used.
         */
        fun newInstance(editId: Long, copyId: Long): CartFragment {
            val editInvoiceFragment = CartFragment()
            val bundle = Bundle()
            bundle.apply {
                putLong("edit_id", editId)
                putLong("copy_id", copyId)
            }
            editInvoiceFragment.arguments = bundle
            return editInvoiceFragment
        }

    }
}
