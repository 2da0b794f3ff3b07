package com.finance.ino.invoice.cart

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity.Companion.db
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.choose.product.ProductChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import com.finance.ino.invoice.cart.adapter.CartAdapter
import com.finance.ino.invoice.cart.adapter.CartListAdapter
import com.finance.ino.invoice.cart.adapter.SwipeToDeleteCallback
import com.finance.ino.items.CartItems
import com.finance.ino.items.CartListItems
import com.finance.ino.utils.DecimalDigitsInputFilter
import com.finance.ino.utils.MoneyTextWatcher
import com.finance.ino.utils.PrefHelper
import com.finance.ino.utils.custom.CustomEditText
import com.finance.ino.utils.custom.LollipopFixedWebView
import com.finance.materialdesigntoast.MDToast
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.kyleduo.switchbutton.SwitchButton

import java.util.LinkedHashMap
import me.dm7.barcodescanner.zbar.ZBarScannerView

class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    private val requestProduct: Int
    private val requestContact: Int
    private val requestUnitPrice: Int
    private val requestDiscountPrice: Int
    private val requestTransportationPrice: Int
    private var invoiceContact: Long = 0
    var invoiceDate: Long = 0
    var invoiceDueDate: Long = 0
    private var invoiceNumber: Long = 0
    private var invoiceReference = ""
    private var invoiceDescription = ""
    private var invoiceTransportation: Long = 0
    private var invoiceType: Int = 0
    private var discountPercent: Boolean = false
    private var taxPercent: Int = 0
    private var activeCart: Long = 0
    private lateinit var preference: LinkedHashMap<String, String>
    private lateinit var dialogViewInvoiceDone: View
    private lateinit var dialogInvoiceDone: AlertDialog
    private lateinit var dialogViewAddCart: View
    private lateinit var dialogEditCart: AlertDialog
    private lateinit var dialogViewInvoiceDesc: View
    private lateinit var dialogViewDiscount: View
    private lateinit var dialogViewGet: View
    private var swipeItem: CartItems? = null
    private var itemPos: Int = 0//used for item in cart edit
    private var editId: Long = 0
    private var editNum: Long = 0
    private var copyId: Long = 0
    private var printType = 0
    private var pageSize: Int = 0
    private var showBusinessInfo: Int = 0
    private var showTransaction: Int = 0
    private var showRemain: Int = 0
    private var showDueDate: Int = 0
    private var showDateTime: Int = 0
    private lateinit var cartListAdapter: CartListAdapter
    private lateinit var cartAdapter: CartAdapter
    private lateinit var cartHelper: CartHelper
    private var mScannerView: ZBarScannerView? = null
    private var scanner: Boolean = false

    companion object {
        /**
         * Either id may be 0 to mean "not set". Edit mode wins when both are positive because
         * onViewCreated checks editId first. Both 0 opens the normal multi-cart screen.
         */
        fun newInstance(editId: Long, copyId: Long): CartFragment {
            val fragment = CartFragment()
            val b = Bundle()
            b.putLong("edit_id", editId)
            b.putLong("copy_id", copyId)
            fragment.arguments = b
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //handle toolbar margin to stay under status bar
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "\u062b\u0628\u062a \u0641\u0627\u06a9\u062a\u0648\u0631"

        val mLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = mLayoutManager

        val itemDecoration = ItemDecorations.vertical(context)
                .type(1, R.drawable.item_decorator)
                .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecoration)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = cartAdapter

        val layoutManagerList = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_cart_list).layoutManager = layoutManagerList
        view.findViewById<RecyclerView>(R.id.recycler_cart_list).adapter = cartListAdapter

        // bind a normal text_watcher
        dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_reference)
                .addTextChangedListener(CustomEditText(dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_reference)))

        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
                .addTextChangedListener(CustomEditText(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)))
        dialogViewInvoiceDesc.findViewById<TextInputEditText>(R.id.txt_description)
                .addTextChangedListener(CustomEditText(dialogViewInvoiceDesc.findViewById<TextInputEditText>(R.id.txt_description)))
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description)
                .addTextChangedListener(CustomEditText(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description)))

        getAllPreferences()

        // FinancialTax must be present in the preferences and numeric, otherwise this throws
        // before any view is wired.
        taxPercent = preference["FinancialTax"]!!.toInt()

        // A View can have only one parent, so the scanner view is detached from any earlier layout
        // before being added to this one. Adding it while still attached would throw
        // IllegalStateException.
        val parent = mScannerView?.parent
        if (parent != null)
            (parent as ViewGroup).removeView(mScannerView)
        mScannerView?.let {
            view.findViewById<FrameLayout>(R.id.content_frame).addView(it)
        }

        view.findViewById<FloatingActionMenu>(R.id.fab_add).setClosedOnTouchOutside(true)

        //Remove carts left over from editing invoices
        db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Edit` = ${1};")

        // Both default to 0, so a missing argument falls through to the normal cart branch.
        copyId = requireArguments().getLong("copy_id", 0)
        editId = requireArguments().getLong("edit_id", 0)

        // Edit mode hides the cart list and the invoice type, preview and print controls, so only
        // the save button remains. It then stretches that button to the full width.
        if (editId > 0) {
            view.findViewById<TextView>(R.id.toolbar_title).text = "\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0641\u0627\u06a9\u062a\u0648\u0631"
            view.findViewById<CardView>(R.id.card_recycler_list).visibility = View.GONE
            view.findViewById<Toolbar>(R.id.toolbar).layoutParams.height = getBaseActivity()!!.dpToPx(60) //60
            view.findViewById<Toolbar>(R.id.toolbar).requestLayout()
            dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).visibility = View.GONE
            dialogViewInvoiceDone.findViewById<DrawMeButton>(R.id.btn_invoice_done_view).visibility = View.GONE
            dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility = View.GONE
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, 0, 0)
            dialogViewInvoiceDone.findViewById<DrawMeButton>(R.id.btn_invoice_done).layoutParams = params
            //tax check box = true, if InvoiceDisableTax=0 then tax is applied(tax = true)
            db?.execSQL("INSERT INTO `tbl_Carts`(`carts_ContactId`, `carts_UnitPriceType`, " +
                    "`carts_TransportationPrice`, `carts_Number`, `carts_Reference`, `carts_Description`, " +
                    "`carts_Type`, `carts_Time`, `carts_DueTime`, `carts_Tax`, `carts_Edit`)" +
                    " SELECT `invoice_ContactId`, CASE WHEN `invoice_Type` IN (2,3) THEN 2" +
                    " WHEN `invoice_Type` IN (4,5) THEN 1 ELSE 1 END" +
                    ", `invoice_TransportationPrice`, `invoice_Number`, `invoice_Reference`," +
                    " `invoice_Description`, `invoice_Type`, `invoice_Time`, `invoice_DueTime`, " +
                    "${if (preference["InvoiceDisableTax"]!! == "0") 1 else 0}, ${1} FROM `tbl_Invoices` WHERE `invoice_Id` = $editId;")

            // The cart id is taken as max(carts_Id), the row inserted just above. No insert into
            // tbl_Carts may happen between the two statements. If the invoice id matches no row,
            // no cart is created and these lines attach to whichever cart has the highest id.
            db?.execSQL("INSERT INTO `tbl_Cart`(`cart_CartsId`, `cart_ProductId`, " +
                    "`cart_Description`, `cart_Amount`, `cart_UnitPrice`, " +
                    "`cart_DiscountPrice`, `cart_TaxPrice`, `cart_TotalPrice`," +
                    " `cart_Type`, `cart_Time`) SELECT (SELECT max(`carts_Id`) FROM `tbl_Carts`)," +
                    " `cart_ProductId`, `cart_Description`, `cart_Amount`, " +
                    " `cart_UnitPrice`, `cart_DiscountPrice`, `cart_TaxPrice`, `cart_TotalPrice`, " +
                    "`cart_Type`, `cart_Time` FROM `tbl_Cart` WHERE `cart_InvoiceId` = $editId " +
                    "ORDER BY `cart_Id` DESC;")
            //for edit serial
            editNum = getBaseActivity()!!.longForQuery("SELECT `invoice_Number` FROM `tbl_Invoices` WHERE `invoice_Id` = $editId;")

            // The edit cart becomes the active cart and is saved as ActiveCart, so later screens
            // and a recreated fragment open it.
            activeCart = getMaxId()
            getBaseActivity()!!.getHelper()!!.updatePreferences("ActiveCart", activeCart.toString())

        } else if (copyId > 0) {
            // A new cart must exist first. The copy below attaches the invoice lines to
            // max(carts_Id), which is the cart just added.
            addCart()
            db?.execSQL("INSERT INTO `tbl_Cart`(`cart_CartsId`, `cart_ProductId`, " +
                    "`cart_Description`, `cart_Amount`, `cart_UnitPrice`, " +
                    "`cart_DiscountPrice`, `cart_TaxPrice`, `cart_TotalPrice`," +
                    " `cart_Type`, `cart_Time`) SELECT (SELECT max(`carts_Id`) FROM `tbl_Carts`)," +
                    " `cart_ProductId`, `cart_Description`, `cart_Amount`, " +
                    " `cart_UnitPrice`, `cart_DiscountPrice`, `cart_TaxPrice`, `cart_TotalPrice`, " +
                    "`cart_Type`, `cart_Time` FROM `tbl_Cart` WHERE `cart_InvoiceId` = $copyId " +
                    "ORDER BY `cart_Id` DESC;")
        } else {
            // With no cart rows at all, a fresh cart is created. Otherwise the saved ActiveCart is
            // reused if it still exists, else the last cart is taken. getPreferences must return a
            // numeric string here or toLong throws.
            if(cartHelper.notRow())
                addCart()
            else {
                val id = getBaseActivity()!!.getHelper()!!.getPreferences("ActiveCart").toLong()
                if(cartHelper.existsCart(id))
                    activeCart = id
                else {
                    getLastCart()
                    cartListAdapter.notifyDataSetChanged()
                }
            }
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(ScrollListener(view))

        view.findViewById<FloatingActionButton>(R.id.fab_sell).setOnClickListener({

            // The price type must be stored on the cart before the product chooser opens, so the
            // chosen product is priced as a sale (1). fab_buy below stores 2 for a purchase.
            db?.execSQL("UPDATE `tbl_Carts` SET `carts_UnitPriceType` = 1 WHERE `carts_Id` = $activeCart;")

            startForResult(ProductChooseFragment.newInstance(""), requestProduct)
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        })

        view.findViewById<FloatingActionButton>(R.id.fab_buy).setOnClickListener({

            db?.execSQL("UPDATE `tbl_Carts` SET `carts_UnitPriceType` = 2 WHERE `carts_Id` = $activeCart;")

            startForResult(ProductChooseFragment.newInstance(""), requestProduct)
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        })

        // These invoice type codes (4, 2, 5, 3, 6) are the same values the setOnShowListener below
        // maps back to radio buttons. Both places must stay in step.
        dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_sell).setOnClickListener({
            changeRadio(4)
        })
        dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_purchase).setOnClickListener({
            changeRadio(2)
        })
        dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_back_purchase).setOnClickListener({
            changeRadio(5)
        })
        dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_back_sales).setOnClickListener({
            changeRadio(3)
        })
        dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_waste).setOnClickListener({
            changeRadio(6)
        })

        // invoiceDone(1) is the "done and view" path and invoiceDone(2) is the plain save. Edit
        // mode hides the first one.
        dialogViewInvoiceDone.findViewById<DrawMeButton>(R.id.btn_invoice_done_view)
                .setOnClickListener({
                    invoiceDone(1)
                })

        dialogViewInvoiceDone.findViewById<DrawMeButton>(R.id.btn_invoice_done)
                .setOnClickListener({
                    invoiceDone(2)
                })

        // The print job starts only after the page has fully loaded, so the printed output
        // contains the rendered invoice. printType is read at that moment, so it must be set
        // before loading starts.
        view.findViewById<LollipopFixedWebView>(R.id.web_print).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?,  favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                getProgress().show()
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                getProgress().dismiss()
                createWebPrintJob(view!!, printType)
            }
        }

        dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre)
                .setOnClickListener({
                    // Checks run in order: contact, then fiscal year of the date, then invoice
                    // number. The first failure shows a toast and stops. Nothing is printed or
                    // saved until all three pass.
                    if(invoiceContact == 0L){
                        MDToast.makeText(
                                getContext(),
                                "\u0645\u0634\u062a\u0631\u06cc \u0631\u0627 \u0645\u0634\u062e\u0635 \u06a9\u0646\u06cc\u062f",
                                MDToast.LENGTH_LONG, 3
                        ).show()
                        return@setOnClickListener
                    }

                    if(!getBaseActivity()!!.getHelper()!!.hasFiscalYear(invoiceDate)){
                        MDToast.makeText(
                                getContext(),
                                "\u062a\u0627\u0631\u06cc\u062e \u0641\u0627\u06a9\u062a\u0648\u0631 \u0646\u0628\u0627\u06cc\u062f \u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0633\u0627\u0644 \u0645\u0627\u0644\u06cc \u0628\u0627\u0634\u062f",
                                MDToast.LENGTH_LONG, 3
                        ).show()
                        return@setOnClickListener
                    }

                    if(invoiceNumber == 0L){
                        MDToast.makeText(
                                getContext(),
                                "\u0634\u0645\u0627\u0631\u0647 \u0641\u0627\u06a9\u062a\u0648\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",
                                MDToast.LENGTH_LONG, 3
                        ).show()
                        return@setOnClickListener
                    }

                    // A due date before the invoice date is raised to the invoice date, both in
                    // memory and in the cart row, before printing.
                    if(invoiceDate > invoiceDueDate){
                        invoiceDueDate = invoiceDate
                        db?.execSQL("UPDATE `tbl_Carts` SET " +
                                "`carts_DueTime` = ${invoiceDueDate} WHERE `carts_Id` = $activeCart;")
                    }

                    // The print options are reread on every preview, so changes made in settings
                    // take effect without reopening the screen.
                    pageSize = PrefHelper.getIntVal("page_size_4", 1)
                    showBusinessInfo = PrefHelper.getIntVal("show_business_info_4", 0)
                    showTransaction = PrefHelper.getIntVal("show_transaction_4", 0)
                    showRemain = PrefHelper.getIntVal("show_remain_4", 0)
                    showDueDate = PrefHelper.getIntVal("show_due_date_4", 0)
                    showDateTime = PrefHelper.getIntVal("show_date_time_4", 0)

                    dialogGet.show()
                })

        dialogViewGet.findViewById<LinearLayout>(R.id.btn_show)
                .setOnClickListener({
                    // If neither radio is checked, printType keeps its previous value. Codes used
                    // here: 1 shows a PDF, 4 shows a picture, 3 sends a PDF, 6 sends a picture, 7
                    // prints.
                    if (dialogViewGet.findViewById<RadioButton>(R.id.radio_pdf).isChecked)
                        printType = 1
                    else if (dialogViewGet.findViewById<RadioButton>(R.id.radio_picture).isChecked)
                        printType = 4

                    asyncPrint()
                    dialogGet.dismiss()
                })

        dialogViewGet.findViewById<LinearLayout>(R.id.btn_save)
                .setOnClickListener(SaveClickListener(this))

        dialogViewGet.findViewById<LinearLayout>(R.id.btn_send)
                .setOnClickListener({
                    if (dialogViewGet.findViewById<RadioButton>(R.id.radio_pdf).isChecked)
                        printType = 3
                    else if (dialogViewGet.findViewById<RadioButton>(R.id.radio_picture).isChecked)
                        printType = 6

                    asyncPrint()
                    dialogGet.dismiss()
                })

        dialogViewGet.findViewById<DrawMeButton>(R.id.btn_print_pdf)
                .setOnClickListener({
                    printType = 7
                    asyncPrint()
                    dialogGet.dismiss()
                })

        dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact)
                .setOnClickListener({
                    startForResult(ContactChooseFragment.newInstance(""), requestContact)
                })

        dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_date)
                .setOnClickListener(InvoiceDateClickListener(this))

        dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date)
                .setOnClickListener(DueDateClickListener(this))

        dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_num)
                .addTextChangedListener(object : TextWatcher {

                    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                        // A blank field stores 0, which the preview check treats as "no number".
                        // Text that is not a whole number, or is too large for a Long, makes
                        // toLong throw.
                        val newVal = if (charSequence!!.toString().isBlank()) 0L else charSequence.toString().trim().toLong()
                        db?.execSQL("UPDATE `tbl_Carts` SET `carts_Number` = $newVal WHERE `carts_Id` = $activeCart;")
                        invoiceNumber = newVal
                    }

                    override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
                    }

                    override fun afterTextChanged(arg0: Editable?) {
                    }
                })

        dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_reference)
                .addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                        val newVal = charSequence!!.toString().trim()
                        // The reference is free text, so it is passed as a bound argument instead
                        // of being spliced into the SQL.
                        db?.execSQL("UPDATE `tbl_Carts` SET `carts_Reference` = ? WHERE `carts_Id` = ?;",
                                arrayOf<Any>(newVal, activeCart))
                        invoiceReference = newVal
                    }

                    override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
                    }

                    override fun afterTextChanged(arg0: Editable?) {
                    }
                })

        // The type bar scrolls to the radio matching the cart's stored type. Any other type value
        // leaves the scroll position unchanged.
        dialogInvoiceDone.setOnShowListener {
            when (cartHelper.getCartType(activeCart)) {
                4 -> {
                    val bar = dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_sell)
                    scrollCenterBarItem(bar)
                }
                2 -> {
                    val bar = dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_purchase)
                    scrollCenterBarItem(bar)
                }
                5 -> {
                    val bar = dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_back_purchase)
                    scrollCenterBarItem(bar)
                }
                3 -> {
                    val bar = dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_back_sales)
                    scrollCenterBarItem(bar)
                }
                6 -> {
                    val bar = dialogViewInvoiceDone.findViewById<RadioButton>(R.id.radio_waste)
                    scrollCenterBarItem(bar)
                }
            }
        }

        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
                .setOnClickListener() {
                    // Grouping commas added by MoneyTextWatcher are removed so the calculator gets
                    // a plain number. For example, "12,500" becomes "12500".
                    val unitPrice = dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().replace(",", "").trim()
                    startForResult(CalculatorFragment.newInstance(unitPrice, "\u0645\u0628\u0644\u063a \u0648\u0627\u062d\u062f"), requestUnitPrice)
                }

        //apply money filter on select product dialog items EditText
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
                .addTextChangedListener(MoneyTextWatcher(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)))
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount)
                .addTextChangedListener(MoneyTextWatcher(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount)))

        //for edit cart item
        dialogViewAddCart.findViewById<DrawMeButton>(R.id.btn_edit_cancel)
                .setOnClickListener {
                    dialogEditCart.dismiss()

                }

        dialogViewAddCart.findViewById<DrawMeButton>(R.id.btn_edit_add)
                .setOnClickListener {
                    //check Select Product Items EditText
                    if(!validateDescription())
                        return@setOnClickListener
                    if(!validateAmount())
                        return@setOnClickListener

                    editItemInCart()
                    getData()

                    dialogEditCart.dismiss()
                }

        dialogEditCart.setOnDismissListener {
            hideSoftInput()
        }

        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount)
                .setOnClickListener {
                    // The calculator is used only in amount mode. In percent mode this field is
                    // hidden and the percent field is edited directly.
                    if (!discountPercent) {
                        val unitPrice = dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).text.toString().replace(",", "").trim()
                        startForResult(CalculatorFragment.newInstance(unitPrice, "\u062a\u062e\u0641\u06cc\u0641"), requestDiscountPrice)
                    }
                }

        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount)
                .setOnClickListener {
                    if (dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).isChecked) {
                        showSoftInput(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent))
                        discountPercent = true
                        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).visibility = View.GONE
                        dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_discount).visibility = View.VISIBLE
                    } else {
                        if (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).hasFocus()) {
                            hideSoftInput(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent))
                            dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).clearFocus()
                        }

                        discountPercent = false
                        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).visibility = View.VISIBLE
                        dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_discount).visibility = View.GONE
                    }
                    // Switching mode always clears the percent and resets the amount to "0". This
                    // keeps a value from one mode from being read as the other.
                    dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).text?.clear()
                    dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).setText("0")
                }

        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).
                setOnCheckedChangeListener { compoundButton, b ->
                    if (b)
                        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).setTextColor(Color.WHITE)
                    else
                        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).
                                setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
                }

        dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_set_tax)
                .setOnClickListener {

                    if (dialogViewAddCart.findViewById<SwitchButton>(R.id.switch_edit_set_tax).isChecked) {
                        //turn off tax for this item
                        dialogViewAddCart.findViewById<SwitchButton>(R.id.switch_edit_set_tax).isChecked = false
                        // The price fields are recalculated right after the switch flips, so the
                        // shown totals follow the new tax state.
                        amountTextChanged()

                    } else {

                        dialogViewAddCart.findViewById<SwitchButton>(R.id.switch_edit_set_tax).isChecked = true
                        //turn on tax for this item
                        amountTextChanged()

                    }

                }

        //for set custom invoice desc
        dialogViewInvoiceDesc.findViewById<DrawMeButton>(R.id.btn_desc_cancel)
                .setOnClickListener {
                    dialogInvoiceDesc.dismiss()
                }

        dialogViewInvoiceDesc.findViewById<DrawMeButton>(R.id.btn_desc_done)
                .setOnClickListener {
                    invoiceDescription = dialogViewInvoiceDesc.findViewById<TextInputEditText>(R.id.txt_description).text.toString().trim()
                    cartHelper.updateCartDescription(invoiceDescription, activeCart)

                    MDToast.makeText(
                            getContext(),
                            "\u062a\u0648\u0636\u06cc\u062d\u0627\u062a \u0641\u0627\u06a9\u062a\u0648\u0631 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f",
                            MDToast.LENGTH_SHORT, 1
                    ).show()
                    dialogInvoiceDesc.dismiss()
                }

        //limit discount percent input
        dialogViewDiscount.findViewById<TextInputEditText>(R.id.txt_discount).filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(3, 2, 100L))
        // The same filter limits the cart-wide discount and the per-item percent discount.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(3, 2, 100L))

        //done cart discount
        dialogViewDiscount.findViewById<DrawMeButton>(R.id.btn_discount_done)
                .setOnClickListener {
                    // A blank field means a 0 discount. Non-numeric text makes toFloat throw.
                    val discount = if (dialogViewDiscount.findViewById<TextInputEditText>(R.id.txt_discount)?.text.toString()
                            .isBlank()) "0" else dialogViewDiscount.findViewById<TextInputEditText>(R.id.txt_discount).text.toString().trim()

                    cartHelper.updateCartItemDiscount(activeCart, discount.toFloat())

                    getData()

                    MDToast.makeText(
                            getContext(),
                            "%$discount \u062a\u062e\u0641\u06cc\u0641 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0639\u0645\u0627\u0644 \u0634\u062f",
                            MDToast.LENGTH_SHORT, 1
                    ).show()
                    dialogDiscount.dismiss()
                }

        dialogViewAddCart.findViewById<DrawMeButton>(R.id.btn_edit_delete)
                .setOnClickListener {
                    // itemPos is the row the edit dialog was opened for. It has to still point at
                    // that row when delete is pressed.
                    val item = cartAdapter.getItem(itemPos)

                    db?.execSQL("DELETE FROM `tbl_Cart` WHERE `cart_Id` = ${item.id};")

                    getData()

                    if (view.findViewById<FloatingActionMenu>(R.id.fab_add).isMenuHidden) {
                        view.findViewById<FloatingActionMenu>(R.id.fab_add).showMenu(true)
                    }

                    dialogEditCart.dismiss()
                }

        dialogViewDiscount.findViewById<LinearLayout>(R.id.linear_set_tax)
                .setOnClickListener {
                    val tax: Int

                    // The cart's tax flag is flipped. Item tax amounts are updated first, then
                    // carts_Tax is written, and getData reloads both.
                    if (cartHelper.getCartTax(activeCart)) {
                        tax = 0
                        cartHelper.updateCartItemTaxZero(activeCart)
                        dialogViewDiscount.findViewById<SwitchButton>(R.id.switch_set_tax).isChecked = false
                    } else {
                        tax = 1
                        cartHelper.updateCartItemTax(activeCart)
                        dialogViewDiscount.findViewById<SwitchButton>(R.id.switch_set_tax).isChecked = true
                    }

                    db?.execSQL("UPDATE `tbl_Carts` SET `carts_Tax` = $tax WHERE `carts_Id` = $activeCart;")

                    getData()
                }

        val context = requireContext()
        val swipeHandler = object : SwipeToDeleteCallback(context) {

            // The swiped item is captured when the swipe starts. The delete in onSwiped uses this
            // item's id, while the row is removed from the adapter by its current position.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                    setSwipeItem(cartAdapter.getItem(viewHolder!!.adapterPosition))
                super.onSelectedChanged(viewHolder, actionState)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                db?.execSQL("DELETE FROM `tbl_Cart` WHERE `cart_Id` = ${getSwipeItem()!!.id};")

                cartAdapter.removeAt(viewHolder.adapterPosition)

                cartAdapter.notifyDataSetChanged() //cart item adapter update view
                // The empty-state view is refreshed after a delete, in case the last item was
                // removed.
                emptyManager()

                if (requireView().findViewById<FloatingActionMenu>(R.id.fab_add).isMenuHidden) {
                    requireView().findViewById<FloatingActionMenu>(R.id.fab_add).showMenu(true)
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(view.findViewById<RecyclerView>(R.id.recycler_view))

        cartAdapter.setOnItemClickListener { adapter, _, position ->
            val cart = adapter.getItem(position) as CartItems
            val adapterType = adapter.getItemViewType(position)

            // View type 1 is a product row. Type 2 is the footer, which handles child clicks
            // below.
            if (adapterType == 1) {
                getCartDetails(position, cart.id)
            }
        }

        cartAdapter.setOnItemChildClickListener { adapter, views, position ->
            val adapterType = adapter.getItemViewType(position)

            // footer row
            if (adapterType == 2) {
                when (views.id) {
                    R.id.btn_transportation -> {
                        startForResult(CalculatorFragment.newInstance(cartHelper.getCartTransportation(activeCart).toString(),
                                "\u0647\u0632\u06cc\u0646\u0647 \u062d\u0645\u0644 \u0648 \u0646\u0642\u0644"),
                                requestTransportationPrice)
                    }
                    R.id.btn_dis_tax ->
                        showDialogDiscount()
                    R.id.btn_comment -> {
                        dialogViewInvoiceDesc.findViewById<TextInputEditText>(R.id.txt_description).setText(cartHelper.getCartDescription(activeCart))
                        dialogInvoiceDesc.show()
                    }
                    R.id.btn_total ->
                        showDialogTotal()
                }
            }
        }

        cartListAdapter.setOnItemClickListener { adapter, _, position ->
            val cart = adapter.getItem(position) as CartListItems
            val adapterType = adapter.getItemViewType(position)

            // Selecting a cart makes it active, redraws the list so the selection shows, reloads
            // its items and saves it as ActiveCart.
            if (adapterType == 1) {
                setActiveCart(cart.id)
                adapter.notifyDataSetChanged()
                getData()
                getBaseActivity()!!.getHelper()!!.updatePreferences("ActiveCart", cart.id.toString())
            }
        }

        cartListAdapter.setOnItemChildClickListener(CartListChildClickListener(this, view))

        view.findViewById<FloatingActionMenu>(R.id.fab_add).setOnMenuButtonClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Once the cart has products, the menu button goes straight to the product chooser
                // and keeps the cart's current price type. Only an empty cart opens the sell/buy
                // menu.
                if (cartHelper.getCartProductCount(activeCart) > 0)
                    startForResult(ProductChooseFragment.newInstance(""), requestProduct)
                else
                    if (view.findViewById<FloatingActionMenu>(R.id.fab_add).isOpened)
                        view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
                    else
                        view.findViewById<FloatingActionMenu>(R.id.fab_add).open(true)
            }

        })

    }

    override fun onResume() {
        super.onResume()
        // The cart list and items are reloaded on every resume, so changes made in the chooser or
        // calculator screens show up.
        fillCartListData()
        getData()
        // The camera is started and stopped only while scanning is on, and these calls are paired
        // with onPause.
        if (scanner) {
            mScannerView?.setResultHandler(this) // *important* Register ourselves as a handler for scan results.
            mScannerView?.startCamera() // Start camera on resume
        }

        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // Loading can finish after the view is destroyed. In that case it is skipped.
        if (view == null)
            return
        onLoadFromServer(progress)
    }

    override fun onPause() {
        super.onPause()
        if (scanner)
            mScannerView?.stopCamera() // Stop camera on pause
    }

    /**
     * The cart fields are loaded into the invoice fields. The query filters by id, so at most one
     * row is expected. If there were several, the last row read would win. With no row, the fields
     * keep their previous values.
     */
    private fun getCartData(){
        val sql = "SELECT `carts_Type`, `carts_ContactId`, `carts_Time`, `carts_DueTime`, " +
                "`carts_Number`, carts_Reference, `carts_Description`," +
                " `carts_TransportationPrice` FROM `tbl_Carts` WHERE `carts_Id` = $activeCart;"
        val cart = db?.rawQuery(sql, null)

        if(cart != null && cart.count > 0 && cart.moveToFirst()){
            while (!cart.isAfterLast) {
                invoiceType = cart.getInt(0)
                invoiceContact = cart.getLong(1)
                invoiceDate = cart.getLong(2)
                invoiceDueDate = cart.getLong(3)
                invoiceNumber = cart.getLong(4)
                invoiceReference = cart.getString(5)
                invoiceDescription = cart.getString(6)
                invoiceTransportation = cart.getLong(7)
                cart.moveToNext()
            }
        }

        cart?.close()
    }

}
