package com.finance.ino.invoice.cart

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import com.finance.ino.invoice.cart.adapter.CartAdapter
import com.finance.ino.invoice.cart.adapter.CartListAdapter
import com.finance.ino.items.CartItems
import java.util.LinkedHashMap
import me.dm7.barcodescanner.zbar.ZBarScannerView

/**
 * Receives scan results from the ZBar scanner view created in onCreate.
 */
class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    private lateinit var dialogTotal: AlertDialog
    private lateinit var dialogEditCart: AlertDialog
    private lateinit var dialogDiscount: AlertDialog
    internal lateinit var dialogGet: AlertDialog
    private lateinit var dialogViewTotal: View
    private lateinit var dialogViewAddCart: View
    private lateinit var dialogViewDiscount: View
    internal lateinit var dialogViewGet: View
    internal lateinit var cartHelper: CartHelper
    private lateinit var dialogInvoiceDone: AlertDialog
    internal lateinit var dialogViewInvoiceDone: View
    private lateinit var dialogInvoiceDesc: AlertDialog
    private lateinit var dialogViewInvoiceDesc: View
    private lateinit var cartListAdapter: CartListAdapter
    private lateinit var cartAdapter: CartAdapter
    private lateinit var preference: LinkedHashMap<String, String>
    private var invoiceType: Int = 0
    var activeCart: Long = 0

    private var itemPos: Int = 0
    private var itemCartEdit: Long = 0
    private var itemTax: Long = 0
    private var itemDiscount: Long = 0
    private var itemTotalPrice: Long = 0
    private var itemPro: Long = 0
    var taxPercent: Int = 0
    private var discountPercent: Boolean = false
    private var showTransaction: Int = 0
    private var showDueDate: Int = 0
    private var showRemain: Int = 0
    private var pageSize: Int = 0
    private var showDateTime: Int = 0
    private var scanner: Boolean = false
    private lateinit var mScannerView: ZBarScannerView
    private var showBusinessInfo: Int = 0
    /**
     * Request codes 1 to 5 must stay distinct so each returned result can be told apart.
     */
    private val requestProduct = 1
    private val requestContact = 2
    private val requestUnitPrice = 3
    private val requestDiscountPrice = 4
    private val requestTransportationPrice = 5
    private var editId: Long = 0 // ключ редактирования счета
    private var copyId: Long = 0 // ключ копирования счета
    private var editNum: Long = 0
    private var invoiceNumber: Long = 0
    private var invoiceContact: Long = 0
    private var invoiceTransportation: Long = 0
    private var invoiceReference: String = ""
    private var invoiceDescription: String = ""
    internal var invoiceDate: Long = 0
    internal var invoiceDueDate: Long = 0
    /**
     * Defaults to 1 until another print type is chosen.
     */
    internal var printType: Int = 1
    var swipeItem: CartItems? = null

    var position: Int = 0


    /**
     * A single watcher object, so the same instance can be added to several amount fields.
     */
    private val allAmountTextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
             // Every keystroke in a watched field recalculates the amounts, including when a field
             // is cleared to empty.
             amountTextChanged()
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)

        // The helper and every dialog are built once per attach, so they exist before any view is
        // created and are rebuilt on each new attach.
        cartHelper = CartHelper(context)
        // Total dialog
        var alert = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewTotal = View.inflate(context, R.layout.dialog_total_cart, null)
        alert.setView(dialogViewTotal)
        dialogTotal = alert.create()

        // Invoice Done
        alert = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewInvoiceDone = View.inflate(context, R.layout.dialog_invoice_done, null)
        alert.setView(dialogViewInvoiceDone)
        dialogInvoiceDone = alert.create()

        // invoice description dialog
        alert = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewInvoiceDesc = View.inflate(context, R.layout.dialog_description, null)
        alert.setView(dialogViewInvoiceDesc)
        dialogInvoiceDesc = alert.create()

        // edit dialog
        alert = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewAddCart = View.inflate(context, R.layout.dialog_edit_cart, null)
        alert.setView(dialogViewAddCart)
        dialogEditCart = alert.create()

        // Each dialog needs a fresh Builder, because calling create() twice on one Builder would
        // reuse its settings for the next dialog.
        alert = AlertDialog.Builder(context, R.style.MyDialogTheme)

        // Discount dialog
        dialogViewDiscount = View.inflate(context, R.layout.dialog_dis_tax_cart, null)
        alert.setView(dialogViewDiscount)
        dialogDiscount = alert.create()
        // A new Builder for the print dialog, for the same reason as the one above.
        alert = AlertDialog.Builder(context, R.style.MyDialogTheme)

        // Getting print
        dialogViewGet = View.inflate(context, R.layout.dialog_print, null)
        alert.setView(dialogViewGet)
        dialogGet = alert.create()

        // Both adapters start with no data and keep a reference to this fragment.
        cartListAdapter = CartListAdapter(null, context, this)
        cartAdapter = CartAdapter(null, context, this)


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs after onAttach, so the fragment's context is already set when the scanner view
        // is built here.
        mScannerView = ZBarScannerView(context)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }


    companion object {

        // add an argument in bundle
        fun newInstance(editId: Long, copyId: Long): CartFragment {
            val args = Bundle()
            // The ids travel in the arguments bundle, so they are kept when the system recreates
            // the fragment; a zero id is stored like any other value.
            args.putLong("edit_id", editId)
            args.putLong("copy_id", copyId)
            val fragment = CartFragment()
            fragment.arguments = args
            return fragment
        }
    }


}
