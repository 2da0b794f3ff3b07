/*
 * Keeps draft invoices ("carts") in the local tables tbl_Carts (one header row per cart) and
 * tbl_Cart (its item rows), and lets the user fill the active one with products from a chooser or
 * the ZBar barcode scanner, edit each row's amount, price, discount and tax, and set the invoice
 * type, contact, dates and number in a finishing dialog. Finishing either sends an AddInvoice or
 * EditInvoice body to the server or renders the cart as HTML in a WebView, which is printed to a
 * PDF once the page loads. The shared state is activeCart, whose id is mirrored in the
 * "ActiveCart" preference, plus the invoice* fields copied from the header row by getCartData and
 * the preference map read from tbl_Preferences. onAttach must build the dialogs and adapters
 * before onViewCreated wires their listeners. getAllPreferences must run before taxPercent is read
 * or addCart inserts a header. onResume then reloads the cart strip and the active cart's rows.
 */
package com.finance.ino.invoice.cart

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.print.PdfPrint
import android.print.PrintAttributes
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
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
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.BaseActivity.Companion.db
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.choose.product.ProductChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import com.finance.ino.invoice.cart.adapter.CartAdapter
import com.finance.ino.invoice.cart.adapter.CartListAdapter
import com.finance.ino.invoice.cart.adapter.SwipeToDeleteCallback
import com.finance.ino.invoice.view.InvoiceViewFragment
import com.finance.ino.items.CartItems
import com.finance.ino.items.CartListItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.body.AddInvoice
import com.finance.ino.server.body.EditInvoice
import com.finance.ino.utils.Currency
import com.finance.ino.utils.DecimalDigitsInputFilter
import com.finance.ino.utils.InputFilterMinMax
import com.finance.ino.utils.MoneyTextWatcher
import com.finance.ino.utils.NumToString
import com.finance.ino.utils.PermissionHandler
import com.finance.ino.utils.PrefHelper
import com.finance.ino.utils.custom.CustomEditText
import com.finance.ino.utils.custom.LollipopFixedWebView
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.kyleduo.switchbutton.SwitchButton
import io.requery.android.database.sqlite.SQLiteDatabase
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.floor
import kotlinx.android.synthetic.main.dialog_dis_tax_cart.view.*
import kotlinx.android.synthetic.main.dialog_edit_cart.view.*
import kotlinx.android.synthetic.main.dialog_total_cart.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

/**
 * Receives scan results from the ZBar scanner view created in onCreate.
 *
 * Cart screen that also receives barcode scan results. It finishes the cart through a dialog that
 * is prepared for the invoice type before it is shown.
 *
 * Cart screen fragment that also receives ZBar scan results while the barcode scanner is switched
 * on.
 */
class CartFragment : BaseFragment(), ZBarScannerView.ResultHandler {

    /**
     * Each dialog and its inflated content view are built once in onAttach and reused for every
     * show. The separate view fields let onViewCreated and later methods reach the dialog's
     * children directly, without going through the dialog.
     */
    private lateinit var dialogTotal: AlertDialog
    private lateinit var dialogEditCart: AlertDialog
    private lateinit var dialogDiscount: AlertDialog
    internal lateinit var dialogGet: AlertDialog
    private lateinit var dialogViewTotal: View
    private lateinit var dialogViewAddCart: View
    private lateinit var dialogViewDiscount: View
    internal lateinit var dialogViewGet: View
    /**
     * Created in onAttach from the attaching context. Most per-cart lookups go through this
     * helper: type, tax flag, sums, product count, last invoice number, barcode lookup and
     * duplicate checks.
     */
    internal lateinit var cartHelper: CartHelper
    private lateinit var dialogInvoiceDone: AlertDialog
    internal lateinit var dialogViewInvoiceDone: View
    private lateinit var dialogInvoiceDesc: AlertDialog
    private lateinit var dialogViewInvoiceDesc: View
    /**
     * cartListAdapter backs the horizontal strip of open carts and cartAdapter backs the rows of
     * the active cart. Both start with null data and receive lists through setNewInstance in
     * fillCartListData and getData.
     */
    private lateinit var cartListAdapter: CartListAdapter
    private lateinit var cartAdapter: CartAdapter
    /**
     * Holds preference_name to preference_value pairs from tbl_Preferences, rebuilt by
     * getAllPreferences. Keys such as FinancialTax, InvoiceDisableTax and the Business* and
     * PreInvoice* entries are dereferenced with !!, so a missing key throws where it is read.
     */
    private lateinit var preference: LinkedHashMap<String, String>
    /**
     * The code handles types 2 to 6. They are loaded from carts_Type by getCartData and replaced
     * by changeRadio. The finishing dialog, the validation in invoiceDone and the success toast
     * all branch on this value.
     */
    private var invoiceType: Int = 0
    /**
     * This is the carts_Id that nearly every query and UPDATE in this fragment filters on. Every
     * place that changes it also writes it to the "ActiveCart" preference, so the next view
     * creation can resume the same cart if it still exists.
     */
    var activeCart: Long = 0

    /**
     * The delete button in the edit dialog reads the adapter item at this position, so it must
     * match the row that getCartDetails opened.
     */
    private var itemPos: Int = 0//used for item in cart edit
    // Editing cart item
    private var itemCartEdit: Long = 0
    /**
     * These start as the stored row values when getCartDetails opens the edit dialog, and are
     * recomputed by amountTextChanged whenever an input changes. editItemInCart writes them back
     * as they stand.
     */
    private var itemTax: Long = 0 // Tax price
    private var itemDiscount: Long = 0 // Discount price
    private var itemTotalPrice: Long = 0 // Total price
    /**
     * Set from the product chooser result, from a barcode lookup or from the opened row.
     * addItemToCart reads it to find the last price and product name, so it must be assigned
     * before that call.
     */
    private var itemPro: Long = 0
    /**
     * Parsed as a whole percent from the FinancialTax preference in onViewCreated. When it is
     * zero, the tax row is hidden in both the edit dialog and the discount dialog.
     */
    var taxPercent: Int = 0 // Tax percentage
    /**
     * When true, amountTextChanged reads the percent field instead of the amount field. The toggle
     * button flips it, and getCartDetails resets it to false each time the edit dialog opens.
     */
    private var discountPercent: Boolean = false
    /**
     * These print options are reloaded from PrefHelper keys ending in "_4" each time the
     * print-preview button passes validation. dataPrint, getBusiness, getContact and
     * createWebPrintJob read them afterwards.
     */
    private var showTransaction: Int = 0
    private var showDueDate: Int = 0
    private var showRemain: Int = 0
    private var pageSize: Int = 0
    private var showDateTime: Int = 0
    /**
     * True while the barcode camera is on. onResume and onPause start or stop the camera only when
     * it is set, and the barcode menu item toggles it.
     */
    private var scanner: Boolean = false
    /**
     * Created in onCreate rather than with the view, so the same scanner survives a view rebuild
     * and is re-parented in onViewCreated.
     */
    private lateinit var mScannerView: ZBarScannerView
    private var showBusinessInfo: Int = 0
    /**
     * These request codes are passed to startForResult and told apart in onActivityResult. The
     * calculator codes 3, 4 and 5 each return a Long under the "result" extra.
     */
    private val requestProduct = 1
    private val requestContact = 2
    private val requestUnitPrice = 3
    private val requestDiscountPrice = 4
    private val requestTransportationPrice = 5
    /**
     * Both ids are read from the arguments in onViewCreated. A positive editId loads that invoice
     * into a temporary cart marked carts_Edit = 1. A positive copyId fills a new cart with that
     * invoice's rows.
     */
    private var editId: Long = 0 // ключ редактирования счета
    private var copyId: Long = 0 // ключ копирования счета
    private var editNum: Long = 0
    /**
     * These mirror the columns of the active tbl_Carts row. getCartData loads them, and each edit
     * in the finishing dialog writes the changed column back at once.
     */
    private var invoiceNumber: Long = 0
    private var invoiceContact: Long = 0
    private var invoiceTransportation: Long = 0
    private var invoiceReference: String = ""
    private var invoiceDescription: String = ""
    internal var invoiceDate: Long = 0
    internal var invoiceDueDate: Long = 0
    /**
     * Set by the print dialog buttons: 1 shows a PDF, 4 shows a picture, 3 sends a PDF, 6 sends a
     * picture and 7 prints. createWebPrintJob passes it to PdfPrint as its pagesize argument.
     */
    internal var printType: Int = 1
    /**
     * Captured when a swipe starts because onSwiped deletes the database row by this item's id.
     */
    var swipeItem: CartItems? = null

    var position: Int = 0
    private var referenceId: Long = 0L
    private lateinit var beepSound: MediaPlayer


    /**
     * One shared instance, so getCartDetails can detach it before filling the edit fields and
     * attach it again afterwards. While it is attached, every change in the amount, price or
     * discount fields reruns amountTextChanged.
     */
    private val allAmountTextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
             amountTextChanged()
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Builds the six dialogs and both adapters as soon as the fragment is attached, before any
     * view exists. onViewCreated depends on these fields being set. Options menu callbacks are
     * enabled here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)

        // A fresh AlertDialog.Builder is created before each setView, so each dialog gets only its
        // own content view.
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

        // This builder is created before the discount view is inflated; setView on the next lines
        // attaches that view before create.
        alert = AlertDialog.Builder(context, R.style.MyDialogTheme)

        // Discount dialog
        dialogViewDiscount = View.inflate(context, R.layout.dialog_dis_tax_cart, null)
        alert.setView(dialogViewDiscount)
        dialogDiscount = alert.create()
        alert = AlertDialog.Builder(context, R.style.MyDialogTheme)

        // Getting print
        dialogViewGet = View.inflate(context, R.layout.dialog_print, null)
        alert.setView(dialogViewGet)
        dialogGet = alert.create()

        // Both adapters receive this fragment along with the context.
        cartListAdapter = CartListAdapter(null, context, this)
        cartAdapter = CartAdapter(null, context, this)


    }

    /**
     * The scanner view needs only a context, so it is built once per fragment instance rather than
     * in each onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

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

    /**
     * Sets up the toolbar and lists, loads preferences, and chooses the active cart for edit, copy
     * or normal mode. It then wires every button, dialog field and list callback. Most listeners
     * read activeCart when they fire rather than capturing it, so they follow later cart switches.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //handle toolbar margin to stay under status bar
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)

        // The toolbar's own title is blanked because the title is shown in the separate
        // toolbar_title TextView, which edit mode replaces below.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "\u062b\u0628\u062a \u0641\u0627\u06a9\u062a\u0648\u0631"

        // The vertical list shows the active cart's rows, with the decoration drawn between them.
        val mLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = mLayoutManager

        val itemDecoration = ItemDecorations.vertical(context)
                .type(1, R.drawable.item_decorator)
                .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecoration)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = cartAdapter

        // The horizontal list is the strip of open carts, one entry per tbl_Carts row plus a
        // trailing entry of type 2.
        val layoutManagerList = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_cart_list).layoutManager = layoutManagerList
        view.findViewById<RecyclerView>(R.id.recycler_cart_list).adapter = cartListAdapter

        // bind a normal text_watcher
        dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_reference)
                .addTextChangedListener(CustomEditText(dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_reference)))

        // The same CustomEditText watcher is attached to the unit price, description and item
        // description fields, each built around its own field.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
                .addTextChangedListener(CustomEditText(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)))
        dialogViewInvoiceDesc.findViewById<TextInputEditText>(R.id.txt_description)
                .addTextChangedListener(CustomEditText(dialogViewInvoiceDesc.findViewById<TextInputEditText>(R.id.txt_description)))
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description)
                .addTextChangedListener(CustomEditText(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description)))

        // This must run before the next line and before any addCart below, because both read keys
        // from the map it fills.
        getAllPreferences()

        // FinancialTax has to be present and hold an integer string; toInt throws otherwise.
        taxPercent = preference["FinancialTax"]!!.toInt()

        // The scanner view created in onCreate may still sit in the frame of an earlier view.
        // Adding a view that already has a parent throws IllegalStateException, so it is detached
        // first.
        val parent = mScannerView?.parent
        if (parent != null)
            (parent as ViewGroup).removeView(mScannerView)
        // The scanner view is added to content_frame each time the view is created. The frame
        // stays hidden until the barcode menu item turns the camera on.
        mScannerView?.let {
            view.findViewById<FrameLayout>(R.id.content_frame).addView(it)
        }

        view.findViewById<FloatingActionMenu>(R.id.fab_add).setClosedOnTouchOutside(true)

        //Remove carts left over from editing invoices
        db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Edit` = ${1};")

        // requireArguments throws when no bundle was set, so the fragment should be made through
        // newInstance. A missing key reads as 0.
        copyId = requireArguments().getLong("copy_id", 0)
        editId = requireArguments().getLong("edit_id", 0)

        // Edit mode hides the cart strip, the invoice-type selector, the view button and the
        // print-preview button, and shrinks the toolbar to 60 dp. It then copies the stored
        // invoice into a temporary cart.
        if (editId > 0) {
            view.findViewById<TextView>(R.id.toolbar_title).text = "\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0641\u0627\u06a9\u062a\u0648\u0631"
            view.findViewById<CardView>(R.id.card_recycler_list).visibility = View.GONE
            view.findViewById<Toolbar>(R.id.toolbar).layoutParams.height = getBaseActivity()!!.dpToPx(60) //60
            view.findViewById<Toolbar>(R.id.toolbar).requestLayout()
            dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).visibility = View.GONE
            dialogViewInvoiceDone.findViewById<DrawMeButton>(R.id.btn_invoice_done_view).visibility = View.GONE
            dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility = View.GONE
            // With the other buttons hidden, the done button gets full width and no margins.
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

            // The previous statement inserted the header from tbl_Invoices, mapping invoice types
            // 2 and 3 to unit price type 2 and every other type to 1, with carts_Edit = 1. This
            // one copies the invoice's rows under max(carts_Id), which is that new header, in
            // descending cart_Id order. For example, an invoice of type 4 gives a cart with
            // carts_UnitPriceType 1.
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

            // The max id is the header just inserted above. It becomes the active cart and is
            // stored so that reopening resumes it.
            activeCart = getMaxId()
            getBaseActivity()!!.helper!!.updatePreferences("ActiveCart", activeCart.toString())

        } else if (copyId > 0) {
            // Copy mode creates a new header with the current time and the preference tax flag,
            // and makes it active. Only the source invoice's rows are copied into it; its contact,
            // number and dates are not.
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
            // When cartHelper.notRow() is true a new cart is created. Otherwise the stored
            // ActiveCart id is reused if that cart still exists, and if not, getLastCart picks
            // one.
            if(cartHelper.notRow())
                addCart()
            else {
                // toLong throws if the stored ActiveCart value is not a whole number.
                val id = getBaseActivity()!!.helper!!.getPreferences("ActiveCart").toLong()
                if(cartHelper.existsCart(id))
                    activeCart = id
                else {
                    getLastCart()
                    cartListAdapter.notifyDataSetChanged()
                }
            }
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(ScrollFabListener(view))

        // Sell and buy set the cart's unit price type before the chooser opens. addItemToCart
        // reads it to price the chosen product from its last sell price (1) or last buy price (2).
        view.findViewById<FloatingActionButton>(R.id.fab_sell).setOnClickListener({

            db?.execSQL("UPDATE `tbl_Carts` SET `carts_UnitPriceType` = 1 WHERE `carts_Id` = $activeCart;")

            startForResult(ProductChooseFragment.newInstance(""), requestProduct)
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        })

        view.findViewById<FloatingActionButton>(R.id.fab_buy).setOnClickListener({

            db?.execSQL("UPDATE `tbl_Carts` SET `carts_UnitPriceType` = 2 WHERE `carts_Id` = $activeCart;")

            startForResult(ProductChooseFragment.newInstance(""), requestProduct)
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        })

        // The radio buttons map to invoice types: sell 4, purchase 2, return of purchase 5, return
        // of sales 3 and waste 6. changeRadio applies the change to the dialog and to the cart
        // header.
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

        // Both buttons run the same validation and save. Argument 1 opens the saved invoice
        // afterwards, and 2 starts a fresh cart instead.
        dialogViewInvoiceDone.findViewById<DrawMeButton>(R.id.btn_invoice_done_view)
                .setOnClickListener({
                    invoiceDone(1)
                })

        dialogViewInvoiceDone.findViewById<DrawMeButton>(R.id.btn_invoice_done)
                .setOnClickListener({
                    invoiceDone(2)
                })

        // Printing is done in two steps. asyncPrint loads the generated HTML, and this client
        // hands the finished page to createWebPrintJob with the printType chosen at that moment. A
        // progress indicator covers the load.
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

        // The preview is validated in this order: contact, fiscal year, invoice number. Each
        // failure shows an error toast and stops before the print dialog opens.
        dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre)
                .setOnClickListener({
                    if(invoiceContact == 0L){
                        MDToast.makeText(
                                getContext(),
                                "\u0645\u0634\u062a\u0631\u06cc \u0631\u0627 \u0645\u0634\u062e\u0635 \u06a9\u0646\u06cc\u062f",
                                MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
                        ).show()
                        return@setOnClickListener
                    }

                    if(!getBaseActivity()!!.helper!!.hasFiscalYear(invoiceDate)){
                        MDToast.makeText(
                                getContext(),
                                "\u062a\u0627\u0631\u06cc\u062e \u0641\u0627\u06a9\u062a\u0648\u0631 \u0646\u0628\u0627\u06cc\u062f \u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0633\u0627\u0644 \u0645\u0627\u0644\u06cc \u0628\u0627\u0634\u062f",
                                MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
                        ).show()
                        return@setOnClickListener
                    }

                    if(invoiceNumber == 0L){
                        MDToast.makeText(
                                getContext(),
                                "\u0634\u0645\u0627\u0631\u0647 \u0641\u0627\u06a9\u062a\u0648\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",
                                MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
                        ).show()
                        return@setOnClickListener
                    }

                    // A due date earlier than the invoice date is raised to it and saved. For
                    // example, date 1000 with due date 900 becomes due date 1000.
                    if(invoiceDate > invoiceDueDate){
                        invoiceDueDate = invoiceDate
                        db?.execSQL("UPDATE `tbl_Carts` SET " +
                                "`carts_DueTime` = ${invoiceDueDate} WHERE `carts_Id` = $activeCart;")
                    }

                    // These values are reloaded from PrefHelper on every preview, so changed print
                    // settings apply without rebuilding the fragment. pageSize falls back to 1 and
                    // the show flags fall back to 0.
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
                    // If neither radio button is checked, printType keeps its previous value.
                    if (dialogViewGet.findViewById<RadioButton>(R.id.radio_pdf).isChecked)
                        printType = 1
                    else if (dialogViewGet.findViewById<RadioButton>(R.id.radio_picture).isChecked)
                        printType = 4

                    asyncPrint()
                    dialogGet.dismiss()
                })

        // Save is handled by PrintButtonClickListener, which is given this fragment.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_save)
                .setOnClickListener(PrintButtonClickListener(this))

        // Send uses printType 3 for PDF or 6 for a picture. The rest of the flow matches the show
        // button.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_send)
                .setOnClickListener({
                    if (dialogViewGet.findViewById<RadioButton>(R.id.radio_pdf).isChecked)
                        printType = 3
                    else if (dialogViewGet.findViewById<RadioButton>(R.id.radio_picture).isChecked)
                        printType = 6

                    asyncPrint()
                    dialogGet.dismiss()
                })

        // The print button ignores the PDF or picture choice and uses type 7.
        dialogViewGet.findViewById<DrawMeButton>(R.id.btn_print_pdf)
                .setOnClickListener({
                    printType = 7
                    asyncPrint()
                    dialogGet.dismiss()
                })

        // The chosen contact comes back in onActivityResult under requestContact.
        dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_contact)
                .setOnClickListener({
                    startForResult(ContactChooseFragment.newInstance(""), requestContact)
                })

        // Picking the invoice date and the due date is handled by listener classes that are given
        // this fragment.
        dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_invoice_date)
                .setOnClickListener(InvoiceDateClickListener(this))

        dialogViewInvoiceDone.findViewById<LinearLayout>(R.id.linear_due_date)
                .setOnClickListener(DueDateClickListener(this))

        // Each keystroke writes the field's value to carts_Number of the active cart and to
        // invoiceNumber. changeRadio and done set this field's text, which also passes through
        // here.
        dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_num)
                .addTextChangedListener(object : TextWatcher {

                    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                        // A blank field stores 0, which invoiceDone and the preview then reject.
                        // Any other text has to parse as a Long, or toLong throws.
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
                        // The reference is passed as a bound argument, so its text is not spliced
                        // into the SQL.
                        db?.execSQL("UPDATE `tbl_Carts` SET `carts_Reference` = ? WHERE `carts_Id` = ?;",
                                arrayOf<Any>(newVal, activeCart))
                        invoiceReference = newVal
                    }

                    override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
                    }

                    override fun afterTextChanged(arg0: Editable?) {
                    }
                })

        // When the finishing dialog opens, the type bar jumps without animation so that the radio
        // button for the cart's stored type is centered. A type outside 2 to 6 leaves the scroll
        // position unchanged.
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

        // The price field opens the calculator with its current value (commas removed) and the
        // title shown there. The result comes back under requestUnitPrice.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
                .setOnClickListener() {
                    val unitPrice = dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().replace(",", "").trim()
                    startForResult(CalculatorFragment.newInstance(unitPrice, "\u0645\u0628\u0644\u063a \u0648\u0627\u062d\u062f"), requestUnitPrice)
                }

        //apply money filter on select product dialog items EditText
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
                .addTextChangedListener(MoneyTextWatcher(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)))
        // The discount field gets the same money watcher as the unit price field.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount)
                .addTextChangedListener(MoneyTextWatcher(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount)))

        //for edit cart item
        dialogViewAddCart.findViewById<DrawMeButton>(R.id.btn_edit_cancel)
                .setOnClickListener {
                    dialogEditCart.dismiss()

                }

        // The checks stop at the first failure: description, then amount. Only after both pass is
        // the row updated, the list reloaded and the dialog closed.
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

        // Dismissing the edit dialog, whether by cancel, save, delete or back, hides the soft
        // keyboard.
        dialogEditCart.setOnDismissListener {
            hideSoftInput()
        }

        // The calculator opens only in amount mode. In percent mode this field is hidden and the
        // percent field is used instead.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount)
                .setOnClickListener {
                    if (!discountPercent) {
                        val unitPrice = dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).text.toString().replace(",", "").trim()
                        startForResult(CalculatorFragment.newInstance(unitPrice, "\u062a\u062e\u0641\u06cc\u0641"), requestDiscountPrice)
                    }
                }

        // The toggle switches the discount input between an amount and a percent. Either way, the
        // percent field is cleared and the amount field is reset to "0", and through the shared
        // watcher this recomputes the totals with no discount.
        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount)
                .setOnClickListener {
                    if (dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).isChecked) {
                        showSoftInput(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent))
                        discountPercent = true
                        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).visibility = View.GONE
                        dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_discount).visibility = View.VISIBLE
                    } else {
                        // Focus is cleared before the percent field is hidden, so the keyboard
                        // does not stay open on an invisible field.
                        if (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).hasFocus()) {
                            hideSoftInput(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent))
                            dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).clearFocus()
                        }

                        discountPercent = false
                        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).visibility = View.VISIBLE
                        dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_discount).visibility = View.GONE
                    }
                    dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).text?.clear()
                    dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).setText("0")
                }

        // This only recolours the toggle label, white when checked and the main colour when not.
        // The mode switch is handled by the click listener above.
        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).
                setOnCheckedChangeListener { compoundButton, b ->
                    if (b)
                        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).setTextColor(Color.WHITE)
                    else
                        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).
                                setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
                }

        // Tapping the tax row flips the item's tax switch and then recomputes. amountTextChanged
        // reads the switch state, so the switch must be set before it runs.
        dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_set_tax)
                .setOnClickListener {

                    if (dialogViewAddCart.findViewById<SwitchButton>(R.id.switch_edit_set_tax).isChecked) {
                        //turn off tax for this item
                        dialogViewAddCart.findViewById<SwitchButton>(R.id.switch_edit_set_tax).isChecked = false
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
                    // The trimmed description is stored through cartHelper for the active cart,
                    // and kept in invoiceDescription for printing.
                    invoiceDescription = dialogViewInvoiceDesc.findViewById<TextInputEditText>(R.id.txt_description).text.toString().trim()
                    cartHelper.updateCartDescription(invoiceDescription, activeCart)

                    MDToast.makeText(
                            getContext(),
                            "\u062a\u0648\u0636\u06cc\u062d\u0627\u062a \u0641\u0627\u06a9\u062a\u0648\u0631 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f",
                            MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS
                    ).show()
                    dialogInvoiceDesc.dismiss()
                }

        //limit discount percent input
        dialogViewDiscount.findViewById<TextInputEditText>(R.id.txt_discount).filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(3, 2, 100L))
        // The cart discount field and the item percent field use the same DecimalDigitsInputFilter
        // settings.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(3, 2, 100L))

        //done cart discount
        dialogViewDiscount.findViewById<DrawMeButton>(R.id.btn_discount_done)
                .setOnClickListener {
                    // A blank field counts as "0". The text is parsed with toFloat and handed to
                    // cartHelper as a percent for the whole active cart.
                    val discount = if (dialogViewDiscount.findViewById<TextInputEditText>(R.id.txt_discount)?.text.toString()
                            .isBlank()) "0" else dialogViewDiscount.findViewById<TextInputEditText>(R.id.txt_discount).text.toString().trim()

                    cartHelper.updateCartItemDiscount(activeCart, discount.toFloat())

                    getData()

                    MDToast.makeText(
                            getContext(),
                            "%$discount \u062a\u062e\u0641\u06cc\u0641 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0639\u0645\u0627\u0644 \u0634\u062f",
                            MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS
                    ).show()
                    dialogDiscount.dismiss()
                }

        dialogViewAddCart.findViewById<DrawMeButton>(R.id.btn_edit_delete)
                .setOnClickListener {
                    // The row is found by itemPos, the position stored when the edit dialog
                    // opened, and deleted by its cart_Id.
                    val item = cartAdapter.getItem(itemPos)

                    db?.execSQL("DELETE FROM `tbl_Cart` WHERE `cart_Id` = ${item.id};")

                    getData()

                    // After a delete the floating menu is shown again if scrolling had hidden it.
                    if (view.findViewById<FloatingActionMenu>(R.id.fab_add).isMenuHidden) {
                        view.findViewById<FloatingActionMenu>(R.id.fab_add).showMenu(true)
                    }

                    dialogEditCart.dismiss()
                }

        // Tapping the tax row flips the cart's tax flag. cartHelper rewrites the tax on the rows,
        // the switch is updated, carts_Tax stores the new value, and the list is reloaded.
        dialogViewDiscount.findViewById<LinearLayout>(R.id.linear_set_tax)
                .setOnClickListener {
                    val tax: Int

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
        // Swiping a row deletes it from tbl_Cart and removes it from the adapter without reloading
        // the list.
        val swipeHandler = object : SwipeToDeleteCallback(context) {

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                // The item is captured when the swipe starts, while adapterPosition still points
                // at it. onSwiped then deletes by that item's id.
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                    swipeItem = cartAdapter.getItem(viewHolder!!.adapterPosition)
                super.onSelectedChanged(viewHolder, actionState)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                db?.execSQL("DELETE FROM `tbl_Cart` WHERE `cart_Id` = ${swipeItem!!.id};")

                // The adapter row is removed in memory here. emptyManager then switches to the
                // empty view when only the type-2 row is left.
                cartAdapter.removeAt(viewHolder.adapterPosition)

                cartAdapter.notifyDataSetChanged() //cart item adapter update view
                emptyManager()

                if (requireView().findViewById<FloatingActionMenu>(R.id.fab_add).isMenuHidden) {
                    requireView().findViewById<FloatingActionMenu>(R.id.fab_add).showMenu(true)
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(view.findViewById<RecyclerView>(R.id.recycler_view))

        // Only rows of view type 1 (real cart items) open the edit dialog. The type-2 row is the
        // placeholder that fillCartData adds first.
        cartAdapter.setOnItemClickListener { adapter, _, position ->
            val cart = adapter.getItem(position) as CartItems
            val adapterType = adapter.getItemViewType(position)

            if (adapterType == 1) {
                getCartDetails(position, cart.id)
            }
        }

        // Child buttons exist only on the type-2 row. They open the transportation calculator, the
        // discount and tax dialog, the description dialog or the totals dialog.
        cartAdapter.setOnItemChildClickListener { adapter, views, position ->
            val adapterType = adapter.getItemViewType(position)

            // footer row
            if (adapterType == 2) {
                when (views.id) {
                    R.id.btn_transportation -> {
                        // The calculator starts from the cart's current transportation price. Its
                        // result is saved in onActivityResult under requestTransportationPrice.
                        startForResult(CalculatorFragment.newInstance(cartHelper.getCartTransportation(activeCart).toString(),
                                "\u0647\u0632\u06cc\u0646\u0647 \u062d\u0645\u0644 \u0648 \u0646\u0642\u0644"),
                                requestTransportationPrice)
                    }
                    R.id.btn_dis_tax ->
                        showDialogDiscount()
                    R.id.btn_comment -> {
                        // The description field is refilled from the database each time, so
                        // unsaved edits from an earlier opening are dropped.
                        dialogViewInvoiceDesc.findViewById<TextInputEditText>(R.id.txt_description).setText(cartHelper.getCartDescription(activeCart))
                        dialogInvoiceDesc.show()
                    }
                    R.id.btn_total ->
                        showDialogTotal()
                }
            }
        }

        // Selecting a cart in the strip makes it active, redraws the strip, reloads its rows and
        // stores its id.
        cartListAdapter.setOnItemClickListener { adapter, _, position ->
            val cart = adapter.getItem(position) as CartListItems
            val adapterType = adapter.getItemViewType(position)

            if (adapterType == 1) {
                activeCart = cart.id
                adapter.notifyDataSetChanged()
                getData()
                getBaseActivity()!!.helper!!.updatePreferences("ActiveCart", cart.id.toString())
            }
        }

        // Child clicks in the strip are handled by ItemChildClickListener, which is given this
        // fragment and the view.
        cartListAdapter.setOnItemChildClickListener(ItemChildClickListener(this, view))

        // When the active cart already has products, the menu button opens the chooser straight
        // away and keeps the cart's unit price type. An empty cart toggles the menu instead, so
        // that sell or buy is picked first and sets that type.
        view.findViewById<FloatingActionMenu>(R.id.fab_add).setOnMenuButtonClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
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

    /**
     * The strip and the rows are reloaded on each resume, because chooser screens and other code
     * may have changed the tables. The camera restarts only if the scanner was on.
     */
    override fun onResume() {
        super.onResume()
        fillCartListData()
        getData()
        if (scanner) {
            mScannerView?.setResultHandler(this) // *important* Register ourselves as a handler for scan results.
            mScannerView?.startCamera() // Start camera on resume
        }

        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // When the view is already gone, onLoadFromServer is skipped.
        if (view == null)
            return
        onLoadFromServer(progress)
    }

    /**
     * The camera is released only if this fragment started it, matching the check in onResume.
     */
    override fun onPause() {
        super.onPause()
        if (scanner)
            mScannerView?.stopCamera() // Stop camera on pause
    }

    /**
     * Copies the header columns of the active cart into the invoice* fields, by column position 0
     * to 7 in the SELECT order. If no row matches, the fields keep their old values. If several
     * matched, the last one would win.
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

    // Fills the invoice-done dialog for the current invoice type and shows it.
    @SuppressLint("SetTextI18n")
    private fun done() {
        // The adapter always holds the type-2 placeholder row, so a count of one or less means the
        // cart has no items and an error toast is shown instead of the dialog.
        if (cartAdapter.itemCount <= 1) {
            MDToast.makeText(
                context,
                "سبد خالی است",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_ERROR
            ).show()
        } else {

            // The header is reread first, so the dialog shows what is stored even if fields were
            // changed elsewhere.
            getCartData()

            // Each type sets the contact label, checks its radio button and shows or hides the
            // contact, due-date and print-preview views. A type outside 2 to 6 matches no branch
            // and leaves these views as the previous opening left them.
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
                    // The print preview appears only for type 4 and only when not editing an
                    // existing invoice.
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
                // Waste invoices have no contact and no due date, so those rows and the preview
                // button are hidden.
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

            dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_reference)
                .setText(invoiceReference)
            // A cart with no number yet takes the next number for its type from cartHelper, and
            // that number is saved to the header before the field is filled.
            if (invoiceNumber == 0L) {
                invoiceNumber = cartHelper.getLastInvoiceNum(invoiceType)
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_Number` = $invoiceNumber WHERE `carts_Id` = $activeCart;")
            }
            // Setting this text runs the number watcher, which writes the same value to
            // carts_Number again.
            dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_num)
                .setText(if (invoiceNumber > 0) invoiceNumber.toString() else "")
            if (invoiceContact > 0) dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact).text =
                baseActivity!!.helper!!.getContactName(invoiceContact)
            else dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact).text =
                getString(R.string.selection)

            // Both dates are shown through the activity's solar-date formatter, from the stored
            // timestamps.
            dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_date).text =
                baseActivity!!.getSolarDateText(invoiceDate)
            dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_due_date).text =
                baseActivity!!.getSolarDateText(invoiceDueDate)

            dialogInvoiceDone.show()
        }
    }

    // Updates the invoice-done dialog's labels and visibility for the chosen invoice type,
    // then refreshes the invoice number and stores the type on the active cart.
    private fun changeRadio(type: Int) {

        // The branches mirror those in done, except that the radio button is already checked by
        // the user's tap and the bar scrolls with animation.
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
                if (editId == 0L)
                    dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                        View.VISIBLE
                else
                    dialogViewInvoiceDone.findViewById<DrawMeLinearLayout>(R.id.btn_print_pre).visibility =
                        View.GONE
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

        // Changing the type always replaces the number with the next one for the new type,
        // discarding a number typed earlier. Setting the field runs the number watcher, and the
        // UPDATE below then stores the type and number together.
        val invoiceNum = cartHelper.getLastInvoiceNum(type)
        dialogViewInvoiceDone.findViewById<TextInputEditText>(R.id.txt_invoice_num)
            .setText(invoiceNum.toString())
        invoiceType = type

        // This local variable shadows the imported companion db with the same value.
        val db: SQLiteDatabase? = BaseActivity.db
        db?.execSQL("UPDATE `tbl_Carts` SET `carts_Type` = $type, `carts_Number` = $invoiceNum WHERE `carts_Id` = $activeCart;")

    }

    private fun validateDescription(): Boolean {
        // A blank description puts the error on its layout and focuses the field. A filled one
        // clears any earlier error.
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

        // Blank reads as "0". Any other text has to parse as a Double.
        val dblAmount: String = if (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().isBlank()) "0" else dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().trim()

        // The amount is checked after the currency's decimal rounding, so a value that rounds to
        // zero fails as well.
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
     * The modal flag carries the validation result through these checks. Waste (6) must have no
     * service rows and no discount or tax. Other types need a contact, and a type outside 2 to 5
     * without one fails without a message. All types then need a date inside the fiscal year and a
     * non-zero number.
     */
    private fun invoiceDone(type: Int) {
        var modal = true
        if (invoiceType == 6) {
            if (cartHelper.checkHasService(activeCart)) {
                modal = false
                MDToast.makeText(context, "ضایعات کالا نباید شامل خدمات باشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            } else if (cartHelper.checkNotValidWaste(activeCart)) {
                modal = false
                MDToast.makeText(context, "ضایعات کالا نباید شامل تخفیف یا مالیات باشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        } else if (invoiceContact == 0L) {
            when (invoiceType) {
                2, 3 -> {
                    modal = false
                    MDToast.makeText(context, "فروشنده را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                }
                4, 5 -> {
                    modal = false
                    MDToast.makeText(context, "مشتری را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                }
                else -> modal = false
            }
        }

        if (modal) {
            if (!baseActivity!!.helper!!.hasFiscalYear(invoiceDate)) {
                modal = false
                MDToast.makeText(context, "تاریخ فاکتور نباید خارج از محدوده سال مالی باشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        }

        if (modal) {
            if (invoiceNumber == 0L) {
                modal = false
                MDToast.makeText(context, "شماره فاکتور را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        }

        if (modal) {
            // The list from getGetCartData starts with the type-2 placeholder row, which is
            // dropped so that only real items are sent.
            val tempData = getGetCartData()
            tempData.removeAt(0)

            if (editId > 0) {
                // The edit body carries no invoice type; in edit mode the type selector is hidden.
                val sendEditInvoice = EditInvoice(editId, invoiceContact, invoiceDate, invoiceDueDate, invoiceNumber, invoiceReference, invoiceTransportation, invoiceDescription, tempData as ArrayList<CartItems>)

                val call = apiService.editInvoice(BaseFragment.apiToken, 5, lastTaskId, sendEditInvoice)

                communicateServer!!.sendData(call, object : CustomCallListener {
                    override fun onResult(status: Boolean, errCode: String, dataReceive: String) {
                        // Only on success is the temporary edit cart deleted and the activity
                        // finished. On failure this callback does nothing, and the edit cart stays
                        // until back or home removes it.
                        if (status) {
                            BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = ${activeCart};")
                            MDToast.makeText(context, "فاکتور مورد نظر با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            requireActivity().finish()
                        }
                    }
                })
            } else {
                val sendAddInvoice = AddInvoice(invoiceType, invoiceContact, invoiceDate, invoiceDueDate, invoiceNumber, invoiceReference, invoiceTransportation, invoiceDescription, tempData as ArrayList<CartItems>)

                val call = apiService.addInvoice(BaseFragment.apiToken, 5, lastTaskId, sendAddInvoice)

                communicateServer!!.sendData(call, object : CustomCallListener {
                    override fun onResult(status: Boolean, errCode: String, dataReceive: String) {
                        // The success toast is chosen by invoiceType, with one message for each of
                        // the five types.
                        if (status) {
                            when (invoiceType) {
                                2 -> MDToast.makeText(context, "فاکتور خرید با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                3 -> MDToast.makeText(context, "فاکتور برگشت از فروش با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                4 -> MDToast.makeText(context, "فاکتور فروش با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                5 -> MDToast.makeText(context, "فاکتور برگشت از خرید با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                6 -> MDToast.makeText(context, "فاکتور ضایعات با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            }

                            // copy_id is removed from the activity intent and set to 0 in the
                            // arguments. Otherwise the next view creation would copy the source
                            // invoice into another new cart.
                            val intent = requireActivity().intent
                            intent.removeExtra("copy_id")

                            val bundle = arguments
                            bundle?.putLong("copy_id", 0)

                            // Type 1 clears the cart and opens the newest invoice, read as the
                            // highest invoice_Id in tbl_Invoices, or 0 if there is none. Type 2
                            // starts a fresh cart.
                            if (type == 1) {
                                changeDataDone()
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

    private fun showDialogDiscount() {
        // The switch mirrors the cart's stored tax flag, and the percent field starts empty on
        // each opening.
        dialogViewDiscount.switch_set_tax.isChecked = cartHelper.getCartTax(activeCart)
        dialogViewDiscount.txt_discount.text?.clear()
        dialogViewDiscount.tv_tax_percent.text = "%$taxPercent"
        // With a zero tax rate only the discount title is shown and the tax row is hidden.
        if (taxPercent == 0) {
            dialogViewDiscount.tv_dis_tax_title.text = "تخفیف"
            dialogViewDiscount.linear_tax_view.visibility = View.GONE
        } else {
            dialogViewDiscount.tv_dis_tax_title.text = "تخفیف و مالیات"
            dialogViewDiscount.linear_tax_view.visibility = View.VISIBLE
        }
        dialogDiscount.show()
    }

    private fun showDialogTotal() {
        // Each figure comes from a cartHelper sum over the active cart, formatted by the
        // activity's currency.
        dialogViewTotal.tv_count.text = cartHelper.getSumCount(activeCart).toString()
        dialogViewTotal.tv_sum.text = baseActivity!!.currency!!.getMoneyText(cartHelper.getSumPrice(activeCart), true, true, false)
        dialogViewTotal.tv_discount.text = baseActivity!!.currency!!.getMoneyText(cartHelper.getSumDiscount(activeCart), true, true, false)
        dialogViewTotal.tv_tax.text = baseActivity!!.currency!!.getMoneyText(cartHelper.getSumTax(activeCart), true, true, false)
        val transportation = cartHelper.getTransportation(activeCart)
        dialogViewTotal.tv_transportation.text = baseActivity!!.currency!!.getMoneyText(transportation, true, true, false)
        // The grand total adds transportation to the row totals. For example, row totals of 10000
        // plus transportation of 500 show 10500.
        dialogViewTotal.tv_total.text = baseActivity!!.currency!!.getMoneyText(cartHelper.getSumTotal(activeCart) + transportation, true, true, false)
        dialogTotal.show()
    }

    private fun changeDataDoneNext() {
        // The finished cart is always replaced by a new empty one, which becomes active.
        BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = $activeCart;")

        this.addCart()

        fillCartListData()
        getData()

        dialogInvoiceDone.dismiss()
    }

    private fun changeDataDone() {

        // After deleting the finished cart, a new one is made only if cartHelper.notRow() is true.
        // Otherwise getLastCart picks one of the remaining carts.
        BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = $activeCart;")

        if (cartHelper.notRow())
            this.addCart()
        else
            this.getLastCart()

        fillCartListData()
        getData()

        dialogInvoiceDone.dismiss()
    }

    // Recomputes the item discount, tax and total price from the add-to-cart form
    fun amountTextChanged() {
        // The amount is rounded by the currency's decimal rules, and a blank field counts as 0.
        val txtEditAmount = baseActivity!!.currency!!.getDecimalNumDouble((if (dialogViewAddCart.txt_edit_amount.text.toString().isBlank()) "0" else dialogViewAddCart.txt_edit_amount.text.toString().trim()).toDouble())
        // The line price is floor(unit price × amount), with commas stripped from the price. For
        // example, price "1,500" and amount 2 give 3000, and price 333 with amount 1.5 gives 499.
        val txtEditUnitPrice = Math.floor((if (dialogViewAddCart.txt_edit_unit_price.text.toString().isBlank()) "0" else dialogViewAddCart.txt_edit_unit_price.text.toString().replace(",", "").trim()).toLong() * txtEditAmount).toLong()
        val itemToatalDiscount: Long
        if (discountPercent) {
            val txtEditDiscountPercent = (if (dialogViewAddCart.txt_edit_discount_percent.text.toString().isBlank()) "0" else dialogViewAddCart.txt_edit_discount_percent.text.toString().replace(",", "").trim()).toFloat()
            // In percent mode the discount is truncated to a whole value. For example, 10% of 3000
            // gives 300, and 2.5% of 499 gives 12.
            val intPercentDiscount = ((txtEditDiscountPercent / 100) * txtEditUnitPrice).toLong()
            itemToatalDiscount = if (txtEditDiscountPercent > 0) intPercentDiscount else 0
            dialogViewAddCart.tv_edit_discount_price.text = baseActivity!!.currency!!.getMoneyText(itemToatalDiscount, true, false, false)
        } else {
            // In amount mode the typed discount is used as it stands, capped only by the input
            // filter set in getCartDetails.
            val txtEditDiscount = (if (dialogViewAddCart.txt_edit_discount.text.toString().isBlank()) "0" else dialogViewAddCart.txt_edit_discount.text.toString().replace(",", "").trim()).toLong()
            itemToatalDiscount = txtEditDiscount
        }
        itemDiscount = itemToatalDiscount
        val pricePlusDiscount = txtEditUnitPrice - itemToatalDiscount
        // Tax is charged on the price after discount, using integer division. For example, (3000 −
        // 300) × 9 / 100 = 243, so the total is 2943. Tax is 0 when the item's switch is off.
        val itemTaxPrice = if (dialogViewAddCart.switch_edit_set_tax.isChecked) (pricePlusDiscount * taxPercent) / 100 else 0L
        itemTax = itemTaxPrice
        itemTotalPrice = pricePlusDiscount + itemTaxPrice
        dialogViewAddCart.tv_edit_total_price.text = baseActivity!!.currency!!.getMoneyText(itemTotalPrice, true, false, false)
    }

    /**
     * Loads one cart row into the edit dialog and shows it. The shared watcher is detached while
     * the fields are filled, so the stored totals are not recomputed from half-filled inputs. It
     * is attached again just before the dialog opens.
     */
    private fun getCartDetails(pos: Int, id: Long) {
        itemPos = pos
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).removeTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).removeTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).removeTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent).removeTextChangedListener(allAmountTextWatcher)

        // A cart_Id matches one row. The loop reads every matching row and the last one wins.
        val sqlCart = "SELECT * " +
                "FROM `tbl_Cart` " +
                "WHERE `cart_Id` = $id;"
        val cursor = BaseActivity.db?.rawQuery(sqlCart, null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // Get Data
                itemPro = cursor.getLong(cursor.getColumnIndex("cart_ProductId"))

                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description).setText(
                    cursor.getString(
                        cursor.getColumnIndex("cart_Description")
                    )
                )
                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount)
                    .setText(baseActivity!!.currency!!.getDecimalNum(cursor.getDouble(cursor.getColumnIndex("cart_Amount"))))
                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
                    .setText(cursor.getString(cursor.getColumnIndex("cart_UnitPrice")))

                // The stored totals are kept as they are until an input changes, so opening and
                // saving without edits writes back the same values.
                itemTotalPrice = cursor.getLong(cursor.getColumnIndex("cart_TotalPrice"))
                itemTax = cursor.getLong(cursor.getColumnIndex("cart_TaxPrice"))
                itemDiscount = cursor.getLong(cursor.getColumnIndex("cart_DiscountPrice"))

                cursor.moveToNext()
            }
        }
        if (cursor != null) cursor.close()

        // Later saves update the row with this id.
        itemCartEdit = id
        dialogViewAddCart.findViewById<TextInputLayout>(R.id.input_edit_description).isErrorEnabled = false
        dialogViewAddCart.findViewById<TextInputLayout>(R.id.input_edit_amount).isErrorEnabled = false
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_description).requestFocus()

        // The tax switch is derived from the stored row: any tax above zero means the item was
        // taxed.
        dialogViewAddCart.findViewById<SwitchButton>(R.id.switch_edit_set_tax).isChecked = itemTax > 0

        dialogViewAddCart.findViewById<TextView>(R.id.tv_edit_tax_percent).text = "%$taxPercent"

        if (taxPercent == 0) dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_set_tax).visibility =
            View.GONE else {
            dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_set_tax).visibility =
                View.VISIBLE
        }

        // The discount ceiling is the line price from the loaded amount and unit price. For
        // example, amount 3 and price 250 cap the discount at 750.
        val maxPriceDouble =
            baseActivity!!.currency!!.getDecimalNumDouble(
                (if (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString()
                        .isBlank()
                ) "0" else dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString()
                    .trim())
                    .toDouble()
            ) *
                    (if (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString()
                            .isBlank()
                    ) "0" else dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().replace(
                        ",",
                        ""
                    ).trim())
                        .toLong()
        val maxPrice = floor(maxPriceDouble).toLong()

        // Each opening starts in amount mode with the toggle off. The discount field is limited to
        // the range 0 to maxPrice.
        discountPercent = false
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).visibility =
            View.VISIBLE
        dialogViewAddCart.findViewById<LinearLayout>(R.id.linear_edit_discount).visibility =
            View.GONE
        dialogViewAddCart.findViewById<ToggleButton>(R.id.tb_edit_discount).isChecked = false
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).filters = arrayOf<InputFilter>(
            InputFilterMinMax(0L, maxPrice)
        )
        // Because the watcher is still detached, filling the discount does not overwrite the
        // stored totals.
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).setText(itemDiscount.toString())
        dialogViewAddCart.findViewById<TextView>(R.id.tv_edit_total_price).text =
            baseActivity!!.currency!!.getMoneyText(itemTotalPrice, true, false, false)

        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount)
            .addTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price)
            .addTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount)
            .addTextChangedListener(allAmountTextWatcher)
        dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount_percent)
            .addTextChangedListener(allAmountTextWatcher)
        dialogEditCart.show()
    }

    /**
     * Rebuilds the cart strip from every tbl_Carts row, newest carts_Time first, and then adds a
     * trailing entry of type 2. It scrolls to the active cart's index, or to 0 when the active
     * cart is not found.
     */
    internal fun fillCartListData() {
        var pos = 0
        // The counter starts at -1 and is incremented before each comparison, so the first row has
        // index 0.
        var posActiveCart = -1
        val cartListItems: ArrayList<CartListItems> = ArrayList()
        val sqlItemClass = "SELECT * FROM `tbl_Carts` ORDER BY `carts_Time` DESC;"
        val cursorCart = BaseActivity.db?.rawQuery(sqlItemClass, null)

        if (cursorCart != null && cursorCart.count > 0) {
            cursorCart.moveToFirst()
            while (!cursorCart.isAfterLast) {
                posActiveCart++
                if (cursorCart.getLong(cursorCart.getColumnIndex("carts_Id")) == activeCart) pos = posActiveCart
                cartListItems.add(
                    CartListItems(
                        1, cursorCart.getLong(
                            cursorCart.getColumnIndex(
                                "carts_Id"
                            )
                        )
                    )
                )
                cursorCart.moveToNext()
            }
        }
        if (cursorCart != null) cursorCart.close()

        cartListItems.add(CartListItems(2, 0L))

        cartListAdapter.setNewInstance(cartListItems)
        requireView().findViewById<RecyclerView>(R.id.recycler_cart_list).scrollToPosition(pos)
    }

    /**
     * Reads the active cart's rows synchronously for sending. Like fillCartData it puts the type-2
     * placeholder first, which invoiceDone removes.
     */
    private fun getGetCartData(): MutableList<CartItems> {
        val cartItems: MutableList<CartItems> = ArrayList()
        val sqlItemClass =
            "SELECT * FROM `tbl_Cart` WHERE `cart_CartsId` = $activeCart ORDER BY `cart_Id` DESC;"
        val cursorCart = BaseActivity.db?.rawQuery(sqlItemClass, null)

        cartItems.add(CartItems(2, 0, "", 0, 0.0, 0, 0, 0, 0, ""))
        if (cursorCart != null && cursorCart.count > 0) {
            cursorCart.moveToFirst()
            while (!cursorCart.isAfterLast) {
                cartItems.add(
                    CartItems(
                        1,
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_Id")),
                        cursorCart.getString(cursorCart.getColumnIndex("cart_Description")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_UnitPrice")),
                        cursorCart.getDouble(cursorCart.getColumnIndex("cart_Amount")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_DiscountPrice")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_TaxPrice")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_TotalPrice")),
                        cursorCart.getLong(cursorCart.getColumnIndex("cart_ProductId")),
                        ""
                    )
                )
                cursorCart.moveToNext()
            }
        }
        if (cursorCart != null) cursorCart.close()

        return cartItems
    }

    /**
     * Runs the query on Dispatchers.Default, so the caller's main thread is free. activeCart is
     * read when the block runs.
     */
    suspend fun fillCartData(): MutableList<CartItems> = withContext(Dispatchers.Default){
        val data:MutableList<CartItems> = mutableListOf()
        val query = "SELECT * FROM `tbl_Cart` WHERE `cart_CartsId` = " +
                "${activeCart} ORDER BY `cart_Id` DESC;"
        val cursor = BaseActivity.db?.rawQuery(query,null)
        // Header row
        data.add(CartItems(2, 0L, "", 0L, 0.0, 0L, 0L, 0L, 0L, ""))
        // Rows come in descending cart_Id order, so the newest item appears right after the
        // placeholder.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()){
            while (!cursor.isAfterLast){
                val cartId = cursor.getLong(cursor.getColumnIndex("cart_Id"))
                val description: String = cursor.getString(cursor.getColumnIndex("cart_Description"))
                val price = cursor.getLong(cursor.getColumnIndex("cart_UnitPrice"))
                val amount = cursor.getDouble(cursor.getColumnIndex("cart_Amount"))
                val discount = cursor.getLong(cursor.getColumnIndex("cart_DiscountPrice"))
                val tax = cursor.getLong(cursor.getColumnIndex("cart_TaxPrice"))
                val total = cursor.getLong(cursor.getColumnIndex("cart_TotalPrice"))
                val productId = cursor.getLong(cursor.getColumnIndex("cart_ProductId"))
                data.add(CartItems(1,cartId,description,price,amount,discount,
                        tax,total,productId,""))
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return@withContext data
    }

    /**
     * Shows the loading view and loads the rows in a main-thread coroutine. It then shows either
     * the list or the empty view.
     */
    fun getData(){
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        MainScope().launch {
            // The coroutine suspends here while fillCartData runs on the background dispatcher.
            val data = fillCartData()
            // If view is still available
            if (view == null)
                return@launch
            // The view may have been destroyed during the query; the check above stops the code
            // from touching it after that.
            cartAdapter.setNewInstance(data)
            // Get cart data and set
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // A count of one means only the placeholder is left. An empty cart has its date and
            // due date reset to now and saved, so it takes the current time until items are added.
            if (cartAdapter.itemCount == 1){
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                // Empty cart layout
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
                // - Date time
                invoiceDate = baseActivity!!.time
                invoiceDueDate = baseActivity!!.time
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_Time` = $invoiceDate WHERE `carts_Id` = ${activeCart};")
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_DueTime` = $invoiceDueDate WHERE `carts_Id` = ${activeCart};")
            }else{
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                // Empty cart layout
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
        }
    }

    /**
     * Writes the edit dialog's current values to the row being edited. The totals are not
     * recomputed here; the stored item fields are used, so they must already be set by
     * getCartDetails or amountTextChanged.
     */
    private fun editItemInCart(){
        val unitPrice = (if (dialogViewAddCart
                        .findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().isBlank()) "0" else dialogViewAddCart
                        .findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().replace(",".toRegex(),"")
                        .trim()).toLong()
        val db = BaseActivity.db
        if (db != null) {
            val description = dialogViewAddCart
                    .findViewById<TextInputEditText>(R.id.txt_edit_description)
                    .text.toString().trim()
            // The amount goes into the SQL in the currency's decimal format, and cart_Time is
            // reset to the current time. Only the description is bound as an argument.
            val queryEdit = "UPDATE `tbl_Cart` SET " +
                    "`cart_Description` = ?, " + "`cart_Amount` = " + baseActivity!!
                    .currency!!.getDecimalNum(dialogViewAddCart
                            .findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().trim().toDouble()) + ", " +
                    "`cart_UnitPrice` = " + unitPrice + ", " + "`cart_DiscountPrice` = " + itemDiscount + ", " +
                    "`cart_TaxPrice` = " + itemTax + ", " + "`cart_TotalPrice` = " +
                    itemTotalPrice + ", " + "`cart_Time` = " + Date().time +
                    " WHERE `cart_Id` = " + itemCartEdit + ";"
            db.execSQL(queryEdit, arrayOf<Any?>(description))
        }
    }

    private fun addItemToCart(){
        // Get unit price
        val unitPriceType = cartHelper.getCartUnitPriceType(activeCart)
        // The price follows the unit price type set by the sell or buy button. Any other value
        // prices the item at 1.
        val unitPrice:Long = when(unitPriceType){
            1 -> cartHelper.getLastSellPrice(itemPro) // Last sell price
            2 -> cartHelper.getLastBuyPrice(itemPro) // Last buy price
            // Default set unit price 1
            else -> 1
        }

        // Tax calculations
        val taxPrice:Long = if (cartHelper.getCartTax(activeCart)) (unitPrice * taxPercent) / 100 else 0
        // A new row has amount 1, so its total is the unit price plus tax. For example, a last
        // sell price of 1000 at 9% with the cart's tax flag on gives tax 90 and total 1090.
        val amountPrice = unitPrice + taxPrice
        // Insert
        val db = BaseActivity.db
        if (db != null) {
            val productName = baseActivity!!.helper!!.getProductName(itemPro)
            // The row gets transaction id 0, type 0, the current time and no discount column. The
            // product name is bound as its description.
            val query = "INSERT INTO `tbl_Cart`(" +
                        "`cart_ProductId`, " +
                        "`cart_CartsId`, " +
                        "`cart_TransactionId`, " +
                        "`cart_Description`, " +
                        "`cart_Amount`, " +
                        "`cart_UnitPrice`, " +
                        "`cart_TaxPrice`, " +
                        "`cart_TotalPrice`, " +
                        "`cart_Type`, " +
                        "`cart_Time`" +
                    ") VALUES(" +
                        "$itemPro, " +
                        "$activeCart, " +
                        "0, " +
                        "?, " +
                        "1, " +
                        "$unitPrice, " +
                        "$taxPrice, " +
                        "$amountPrice, " +
                        "0, " +
                        (baseActivity!!.time) +
                    ");"
            db.execSQL(query, arrayOf<Any?>(productName))
        }
    }

    // Add cart in DB
    fun addCart(){
        // The header starts with an empty description, the current time as both date and due date,
        // and a tax flag of 1 only when InvoiceDisableTax is "0".
        BaseActivity.db?.execSQL("INSERT INTO `tbl_Carts`(" +
                "`carts_Description`, " +
                "`carts_Time`, " +
                "`carts_DueTime`, " +
                "`carts_Tax`" +
                ") VALUES(" +
                "'', " +
                "${baseActivity!!.time}, " +
                "${baseActivity!!.time}, " +
                "${if (preference["InvoiceDisableTax"]!! == "0") 1 else 0}" +
                ");")

        // Right after the insert, the max id is the new row. It becomes active and is stored.
        activeCart = getMaxId()
        // update active cart
        baseActivity!!.helper!!.updatePreferences("ActiveCart",activeCart.toString())
    }

    // Get max cart id
    private fun getMaxId():Long{
        // This returns the largest carts_Id. Callers use it right after an insert, to get that
        // inserted row.
        val cursor = BaseActivity.db?.rawQuery("SELECT max(`carts_Id`) FROM `tbl_Carts`;", null)
        cursor!!.moveToFirst()
        val id = cursor.getLong(0)
        cursor.close()
        return id
    }

    fun getLastCart(){
        // Picks the cart(s) with the smallest carts_Time. If several share that time, the last row
        // in cursor order becomes active. With no carts at all, a new one is made.
        val cursor = BaseActivity.db?.rawQuery("SELECT * FROM `tbl_Carts` WHERE " +
                "`carts_Time` = (SELECT min(`carts_Time`) " +
                "FROM `tbl_Carts`);", null)
        if (cursor != null && cursor.count > 0){
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast){
                    activeCart = cursor.getLong(cursor.getColumnIndex("carts_Id"))
                    cursor.moveToNext()
                }
            }
        }else{
            addCart()
        }
        cursor?.close()
        // The active id is stored in either case. When addCart ran, this writes the same value
        // again.
        baseActivity!!.helper!!.updatePreferences("ActiveCart",activeCart.toString())
    }

    /**
     * Scrolls so that the radio button's center sits in the middle of the type bar. For example,
     * button x 300 and width 120 give center 360, and with a 400-wide bar the target is 160.
     */
    private fun scrollSmoothCenterBarItem(toBarItem: RadioButton) {
        val barItemX = toBarItem.x.toInt()
        val barItemW = toBarItem.width / 2
        dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).smoothScrollTo(barItemX + barItemW - dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).width / 2, 0)
    }

    /**
     * Same centering as scrollSmoothCenterBarItem, but without animation. It is used when the
     * dialog is first shown.
     */
    private fun scrollCenterBarItem(toBarItem: RadioButton) {
        val barItemX = toBarItem.x.toInt()
        val barItemW = toBarItem.width / 2
        dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).scrollTo(barItemX + barItemW - dialogViewInvoiceDone.findViewById<HorizontalScrollView>(R.id.scroll_invoice_type).width / 2, 0)
    }

    // region toolbar item
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // Home stops the camera and finishes the activity. A temporary edit cart is deleted,
            // while a plain new cart is kept for next time and closes with a fade-out.
            android.R.id.home -> {
                mScannerView?.stopCamera()
                requireActivity().finish()
                if(editId > 0L) {
                    BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = $activeCart;")
                } else if(editId == 0L && copyId == 0L) {
                    @Suppress("DEPRECATION")
                    requireActivity().overridePendingTransition(
                        R.anim.no_anitmation,
                        R.anim.abc_fade_out
                    )
                }
                return true
            }
            // Done builds and shows the finishing dialog.
            R.id.action_done -> done()

            R.id.action_barcode -> {
                // Turning the scanner off restores the full alpha on the list views and hides the
                // camera frame.
                if(scanner) {
                    mScannerView?.stopCamera() // Turn the scanner off
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).alpha = 1f
                    requireView().findViewById<LinearLayout>(R.id.empty_view).alpha = 1f
                    requireView().findViewById<LinearLayout>(R.id.loading_view).alpha = 1f
                    requireView().findViewById<FrameLayout>(R.id.content_frame).visibility = View.GONE
                    scanner = false
                    MDToast.makeText(context, "بارکدخوان خاموش شد", MDToast.LENGTH_LONG,MDToast.TYPE_ERROR).show()
                } else {

                    // Request permission
                    PermissionHandler().checkPermission(requireActivity(), arrayOf(Manifest.permission.CAMERA), object : PermissionHandler.OnPermissionResponse {
                        // Only after camera permission is granted does the scanner start and
                        // register this fragment for results. The list is dimmed to 0.7 so the
                        // camera frame stands out.
                        override fun onPermissionGranted() {
                            mScannerView?.setResultHandler(this@CartFragment) // Register ourselves as a handler for scan results.
                            mScannerView?.startCamera()          // Turn the scanner on

                            requireView().findViewById<RecyclerView>(R.id.recycler_view).alpha = 0.7f
                            requireView().findViewById<LinearLayout>(R.id.empty_view).alpha = 0.7f
                            requireView().findViewById<LinearLayout>(R.id.loading_view).alpha = 0.7f
                            requireView().findViewById<FrameLayout>(R.id.content_frame).visibility = View.VISIBLE
                            scanner = true
                            MDToast.makeText(context, "بارکدخوان روشن شد", MDToast.LENGTH_SHORT,MDToast.TYPE_SUCCESS).show()
                        }

                        override fun onPermissionDenied() {
                            MDToast.makeText(context, "برای استفاده از بارکدخوان باید به برنامه دسترسی دوربین داده شود", MDToast.LENGTH_LONG,MDToast.TYPE_ERROR).show()
                        }
                    })
                }
            }

        }
        // Every item, including handled ones other than home, is also passed to the base
        // implementation.
        return super.onOptionsItemSelected(item)
    }
    //endregion

    //region activity result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results that carry an Intent are handled. Cancelled choosers change
        // nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestUnitPrice){
                val result = data.getLongExtra("result",0)
                // The current amount is rounded by the currency and used to derive the discount
                // ceiling for the new price.
                val count = (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().ifBlank { "0" }.trim().toDouble().let { baseActivity!!.currency!!.getDecimalNumDouble(it) })

                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).setText(result.toString())
                // The new price is placed in the field and the discount limit becomes floor(price
                // × amount). For example, price 400 and amount 2.5 allow a discount up to 1000.
                dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).filters = arrayOf<InputFilter>(InputFilterMinMax(0, floor(result * count).toLong()))
            }
            else if (requestCode == requestDiscountPrice){
                val result = data.getLongExtra("result",0)
                val count = (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_amount).text.toString().ifBlank { "0" }.trim().toDouble().let { baseActivity!!.currency!!.getDecimalNumDouble(it) })
                // The ceiling is recomputed from the current price and amount. A calculator result
                // above it is ignored without a message.
                val maxPrice = floor(dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_unit_price).text.toString().ifBlank { "0" }.replace(",", "").trim().toLong() * count).toLong()

                if (result <= maxPrice){
                    (dialogViewAddCart.findViewById<TextInputEditText>(R.id.txt_edit_discount).setText(result.toString()))
                }
            }

            else if (requestCode == requestTransportationPrice){
                val result = data.getLongExtra("result",0)

                // The transportation price is written straight to the header; showDialogTotal and
                // the printed footer read it from there.
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_TransportationPrice` = $result WHERE `carts_Id` = $activeCart;")
            }

            else if (requestCode == requestProduct){
                itemPro = data.getLongExtra("product_id",0)

                // When InvoiceRepeatRow is "0", a product already in the cart is rejected. Any
                // other value allows duplicate rows.
                if (preference["InvoiceRepeatRow"] == "0" && cartHelper.existCartProduct(activeCart, itemPro)) {
                    MDToast.makeText(context, "این آیتم قبلا به سبد اضافه شده است", MDToast.LENGTH_LONG,MDToast.TYPE_ERROR).show()
                }
                else {
                    addItemToCart()
                    getData()
                }
            }

            else if (requestCode == requestContact){
                // The chosen contact is shown by name and saved to the active header.
                invoiceContact = data.getLongExtra("contact_id",0)
                dialogViewInvoiceDone.findViewById<TextView>(R.id.tv_invoice_contact).text = baseActivity!!.helper!!.getContactName(invoiceContact )
                BaseActivity.db?.execSQL("UPDATE `tbl_Carts` SET `carts_ContactId` = $invoiceContact WHERE `carts_Id` = $activeCart;")
            }
        }
    }
    //endregion

    override fun handleResult(rawResult: Result?) {
    // A beep confirms each decoded barcode.
    MediaPlayer.create(context, R.raw.beep).start()

    val barCode = rawResult!!.contents
    // An unknown barcode shows an error. A known one follows the same duplicate rule as the
    // product chooser.
    val isExistBarcode = cartHelper.getExistBarcode(barCode)
    if (isExistBarcode) {

    //استفاده بار کدی کالا

    val idProById = cartHelper.getIdWhitBarcode(barCode)
    this.itemPro = idProById
    val invoiceRepeat = preference["InvoiceRepeatRow"]
    if (invoiceRepeat == "0") {
    val existProduct = cartHelper.existCartProduct(this.activeCart, this.itemPro)
    if (existProduct) {
    MDToast.makeText(context, "این آیتم قبلا به سبد اضافه شده است", MDToast.LENGTH_LONG,
    MDToast.TYPE_ERROR).show()
    } else {
    addItemToCart()
    getData()
    }
    } else {
    addItemToCart()
    getData()
    }
    } else {
    MDToast.makeText(context, "کالایی با بارکد وارد شده یافت نشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
    }
    // After each result the scanner waits for resumeCameraPreview. The preview resumes one second
    // later, which spaces out repeated scans of the same code.
    val handler = Handler()
    handler.postDelayed({
    if (mScannerView != null)
    mScannerView!!.resumeCameraPreview(this) }, 1000)
    }
    private fun getAllPreferences() {
        // The map is rebuilt from scratch. If a name appeared twice, the later row would overwrite
        // the earlier one.
        preference = linkedMapOf()
        val query = "SELECT `preference_name`, `preference_value` FROM `tbl_Preferences`"
        val dbCursor = BaseActivity.db?.rawQuery(query, null)
        if ((dbCursor?.count ?: 0) > 0) {
            if (dbCursor != null && dbCursor.moveToFirst()) {
                while (!dbCursor.isAfterLast) {
                    preference[dbCursor.getString(0)] = dbCursor.getString(1)
                    dbCursor.moveToNext()
                }
            }
        }
        dbCursor?.close()
    }

        /**
         * Builds the HTML off the main thread and loads it into the hidden WebView. The
         * WebViewClient's onPageFinished then starts the PDF job. If the view is gone when the
         * HTML is ready, nothing is loaded.
         */
        fun asyncPrint() {
            progress.show()
        MainScope().launch {
            val res = dataPrint()
            if (view != null) {
                progress.dismiss()
                val web = requireView().findViewById<LollipopFixedWebView>(R.id.web_print)
                // The asset base URL and the UTF-8 encoding let the page load its stylesheet and
                // Persian text correctly.
                web.loadDataWithBaseURL(
                    "file:///android_asset/",
                    res,
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    null
                )
            }
        }
    }

    /**
     * Prints the loaded WebView to a PDF in the app's external "temp" folder, through PdfPrint
     * with the given attributes, the progress dialog and the folder labels passed below.
     */
    private fun createWebPrintJob(
        webView: WebView,
        pagesize: Int
    ) {
            // getExternalFilesDir can return null when external storage is unavailable, and then
            // !! throws.
            val rootPath = requireContext().getExternalFilesDir("temp")!!
            if (!rootPath.exists())
                rootPath.mkdir()
            // The name is "invoice_" plus the current millisecond time, so successive prints do
            // not overwrite each other.
            val pdf = "invoice_"+System.currentTimeMillis() + ".pdf"
            // the page format follows the stored page size, the passed value only selects the print type
            val size = when (pageSize) {
                1 -> {
                    PrintAttributes.MediaSize.ISO_A4
                }
                2 -> {
                    PrintAttributes.MediaSize.ISO_A4
                }
                3 -> {
                    PrintAttributes.MediaSize.ISO_A5
                }
                4 -> {
                    PrintAttributes.MediaSize.ISO_A5
                }
                else -> PrintAttributes.MediaSize.ISO_A4
            }
            // The attributes set the media size from pageSize, a 600 × 600 dpi resolution and no
            // margins.
            val printAttribute = PrintAttributes.Builder()
                .setMediaSize(size)
                .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()
            PdfPrint(printAttribute, requireContext(),progress).print(
                webView.createPrintDocumentAdapter("ino"),
                rootPath,
                pdf,
                pagesize,
                "فاکتور",
                "invoices","invoice"
            )
    }

    suspend fun dataPrint(): String {
        return withContext(Dispatchers.Default) {
            val html =
                StringBuilder("<!DOCTYPE HTML>\n" + "<html>\n" + "<head>\n" + "<title>چاپ فاکتور</title>\n" + "<style>@media print {\n" + "@page {\n" + "size: ")

            // pageSize 1 to 4 maps to A4, A4 landscape, A5 and A5 landscape; any other value uses
            // A4.
            html.append(
                when (pageSize) {
                    1 -> "A4"
                    2 -> "A4 landscape"
                    3 -> "A5"
                    4 -> "A5 landscape"
                    else -> "A4"
                }
            )

            html.append(";\n" + "}\n" + "}\n" + "</style><link href=\"file:///android_asset/css/invoice.css\" rel=\"stylesheet\" /></head>\n" + "<body>\n" + "<div class=\"main\">\n")

            // BusinessName must exist or !! throws. The other keys cast a missing value with as
            // String, which also throws on null.
            val businessName: String = preference["BusinessName"]!! as String
            val businessLogo = preference["BusinessLogo"] as String
            html.append(
                "<div class=\"header\">" +
                        "<div class=\"box-title\">" +
                        "<p class=\"business-name\">$businessName</p><p class=\"subtitle\">" +
                        (preference["PreInvoiceTitle"] as String) +
                        "</p>"
            )

            // The logo appears only when BusinessLogo is not blank, loaded from the app's external
            // "photo" folder by that file name.
            html.append(
                if (businessLogo.isNotBlank()) "<img src=\"file://${
                    requireContext().getExternalFilesDir(
                        "photo"
                    )!!.path
                }/${businessLogo}\" alt=\"لوگو کسب و کار\" class=\"img-logo\" />"
                else ""
            )

            // A blank reference prints " - ". The due-date row is added only when showDueDate is
            // 1.
            html.append(
                "<table class=\"box-details\">\n" + "<tr>\n" + "<td>شماره : </td>\n" + "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">$invoiceNumber</td>\n" + "</tr>\n" + "<tr>\n" + "<td>ارجاع : </td>\n" + "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">${
                    if (invoiceReference.isNotBlank()) invoiceReference
                    else " - "
                }</td>\n" + "</tr>\n" + "<tr>\n" + "<td>تاریخ : </td>\n" + "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">${
                    baseActivity!!.getSolarDate(
                        invoiceDate
                    )
                }</td>\n" + "</tr>\n" + (if (showDueDate == 1) "<tr>\n" + "<td>تاریخ سررسید : </td>\n" + "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">${
                    baseActivity!!.getSolarDate(
                        invoiceDueDate
                    )
                }</td>\n" + "</tr>\n"
                else "") + "</table>" + "</div>" + "</div>" + "<div class=\"main-body\">"
            )

            html.append(if (showDateTime == 1) {
                // The print time is taken from PersianDate. Month and day are zero-padded to two
                // digits; hour, minute and second are not, so 9 minutes 5 seconds prints as 9:5.
                val persianDate = PersianDate()
                val hour = persianDate.hour
                val minute = persianDate.minute
                val second = persianDate.second
                val year = persianDate.shYear
                val month =
                    String.format(locale = Locale("en_US"), "%02d", persianDate.shMonth)
                val day = String.format(locale = Locale("en_US"), "%02d", persianDate.shDay)

                "<p class=\"width: 100%\">${"${hour}:${minute}:${second} $year/$month/$day"}</p>"
            } else "")
                .append(if (showBusinessInfo == 1) getBusiness() else "")
                .append(getContact())

            html.append("</div>")

            // The currency name is added under each money column header.
            val currencyName = baseActivity!!.currency!!.getCurrencyName()

            html.apply {
                append("<table class=\"tbl-product\">\n" + "<thead>\n" + "<tr>\n")
                append("<th style=\"width: 5%\"><p>#</p></th>\n")
                append("<th style=\"width: 20%\"><p>شرح</p></th>\n")
                append("<th style=\"width: 8%\"><p>تعداد</p></th>\n")
                append("<th style=\"width: 7%\"><p>واحد</p></th>\n")
                append("<th style=\"width: 10%\"><p>مبلغ واحد</p><span>($currencyName)</span></th>\n")
                append("<th style=\"width: 10%\"><p>مبلغ</p><span>($currencyName)</span></th>\n")
                append("<th style=\"width: 10%\"><p>تخفیف</p><span>($currencyName)</span></th>\n")
                append("<th style=\"width: 10%\"><p>مالیات</p><span>($currencyName)</span></th>\n")
                append("<th style=\"width: 10%\"><p>مبلغ کل</p><span>($currencyName)</span></th>\n")
                append("</tr>\n")
                append("</thead>\n")
                append("<tbody>\n")
                // The LEFT JOIN keeps rows whose product is not found; their unit cell is then
                // empty. price is computed in SQL as unit price × amount.
                val query =
                    "SELECT *, `product`.`product_MainUnit` AS `unit`, (`cart`.`cart_UnitPrice` * `cart`.`cart_Amount`) AS `price` FROM `tbl_Cart` `cart` LEFT JOIN (SELECT `product_Id`, `product_MainUnit` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `cart`.`cart_ProductId` WHERE `cart`.`cart_CartsId` = $activeCart ORDER BY `cart_Id` DESC;"
                // Rows are numbered from 1 in the same descending cart_Id order as the cart list.
                var i = 0
                val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
                if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        i += 1
                        append("<tr>\n")
                        append("<td>").append(i).append("</td>\n")
                        append("<td style=\"text-align: right\">").append(
                            cursor.getString(
                                cursor.getColumnIndex(
                                    "cart_Description"
                                )
                            )
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getDecimalNum(
                                cursor.getDouble(cursor.getColumnIndex("cart_Amount"))
                            )
                        ).append("</td>\n")
                        append("<td>").append(
                            cursor.getString(cursor.getColumnIndex("unit"))
                        )
                            .append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("cart_UnitPrice")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("price")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("cart_DiscountPrice")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("cart_TaxPrice")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("<td>").append(
                            baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(cursor.getColumnIndex("cart_TotalPrice")),
                                false,
                                false,
                                false
                            ).toString()
                        ).append("</td>\n")
                        append("</tr>")
                        cursor.moveToNext()
                    }
                }
                cursor?.close()
                append(("</tbody>\n</table>\n"))
            }
            // فوتـر
            html.append(getFooter(currencyName))
            // توضـیحات
            if (invoiceDescription.isNotBlank()) html.append(
                "<div class=\"box-description\">" + "<p class=\"desc-title\">توضیحات</p>" + "<p>${
                    invoiceDescription.replace(
                        Regex("\\n"), "<br />"
                    )
                }</p>" + "</div>"
            )
            // تذکـر
            val reminder =
                (preference["PreInvoiceSubtitle"]!! as String).replace(Regex("\\n"), "<br />")

            // The reminder comes from PreInvoiceSubtitle with newlines turned into <br />, and is
            // added only when not blank.
            if (reminder.isNotBlank()) html.append("<p style=\"padding: 5px;width: 100%;\">$reminder</p>")
            // محل امضـاء
            if ((preference["PreInvoiceSignLocation"] as String) == "1") {
                // Only non-blank signature labels get a cell, so the row holds from zero to five
                // cells.
                val sign1 = preference["PreInvoiceSign1"] as String
                val sign2 = preference["PreInvoiceSign2"] as String
                val sign3 = preference["PreInvoiceSign3"] as String
                val sign4 = preference["PreInvoiceSign4"] as String
                val sign5 = preference["PreInvoiceSign5"] as String

                html.append("<table class=\"tbl-signature\">\n" + "<tr>\n")

                if (sign1.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign1</p></td>\n")
                if (sign2.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign2</p></td>\n")
                if (sign3.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign3</p></td>\n")
                if (sign4.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign4</p></td>\n")
                if (sign5.isNotBlank()) html.append("<td><p style=\"text-align: center\">$sign5</p></td>\n")

                html.append("</tr>\n" + "</table>\n")
            }

            // The final append returns the builder, whose text is the result of the withContext
            // block.
            html.append("</div>\n" + "</body>\n" + "</html>\n").toString()
        }
    }

    // Builds the HTML footer of the invoice from the totals of the active cart.
    private fun getFooter(currencyName: String): String {
        // The subquery sums each cart's rows, and the LEFT JOIN attaches those sums to the active
        // header. Column 4 adds transportation. For example, price 5000, discount 500, tax 405 and
        // transportation 100 give rows totalling 4905 and a grand total of 5005.
        val query = "SELECT " +
                "`cart`.`price`, " +
                "`cart`.`discount`, " +
                "`cart`.`tax`, " +
                "`carts`.`carts_TransportationPrice`, " +
                "`cart`.`total` + `carts`.`carts_TransportationPrice` " +
                "FROM `tbl_Carts` `carts` " +
                "LEFT JOIN (SELECT " +
                "`cart_CartsId`, " +
                "ifnull(sum(`cart_UnitPrice` * `cart_Amount`), 0) AS `price`, " +
                "ifnull(sum(`cart_DiscountPrice`), 0) AS `discount`, " +
                "ifnull(sum(`cart_TaxPrice`), 0) AS `tax`, " +
                "ifnull(sum(`cart_TotalPrice`), 0) AS `total` " +
                "FROM `tbl_Cart` " +
                "GROUP BY `cart_CartsId`) `cart` ON `cart`.`cart_CartsId` = `carts`.`carts_Id` " +
                "WHERE `carts`.`carts_Id` = $activeCart;"

        var footer = ""
        val cursor = BaseActivity.db?.rawQuery(query, null)
        // A cart id matches one header, so the loop adds one footer table. It would add one per
        // row if more matched.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                footer += "<table class=\"tbl-footer\"><tr>\n"
                // The grand total is also passed as a string to NumToString.num2str for the text
                // line, followed by the currency name.
                footer += "<td style=\"padding-left: 10px;\">" +
                        "<div><p class=\"total-text\">مبلغ کل : ${NumToString.num2str(cursor.getLong(4).toString())} $currencyName</p>" +
                        "<p style=\"font-weight: bold;padding: 5px;display: table;\">شرایط و نحوه فروش :&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;نقدی&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;غیرنقدی</p></div>" +
                        "</td>"
                footer += "<td><table class=\"tbl_total\">\n" +
                        "<tr>\n" +
                        "<td style=\"width: 30%\"><p>مجموع</p></td>\n" +
                        "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(0), true, false, false)}</p></td>\n" +
                        "</tr>\n"
                // The discount, tax and transportation lines appear only when their value is above
                // zero; the sum and grand total lines are always shown.
                if (cursor.getLong(1) > 0) {
                    footer += "<tr>\n" +
                            "<td style=\"width: 30%\"><p>تخفیف</p></td>\n" +
                            "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(1), true, false, false)}</p></td>\n" +
                            "</tr>\n"
                }
                if (cursor.getLong(2) > 0) {
                    footer += "<tr>\n" +
                            "<td style=\"width: 30%\"><p>مالیات</p></td>\n" +
                            "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(2), true, false, false)}</p></td>\n" +
                            "</tr>\n"
                }
                if (cursor.getLong(3) > 0) {
                    footer += "<tr>\n" +
                            "<td style=\"width: 30%\"><p>حمل و نقل</p></td>\n" +
                            "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(3), true, false, false)}</p></td>\n" +
                            "</tr>\n"
                }
                footer += "<tr>\n" +
                        "<td style=\"width: 30%;border-top: 1px solid #000;\"><p style=\"font-weight: bold;line-height: 30px;\">مبلغ کل</p></td>\n" +
                        "<td style=\"width: 70%;border-top: 1px solid #000;\"><p style=\"text-align: left;font-weight: bold;line-height: 30px;\">${baseActivity!!.currency!!.getMoneyText(cursor.getLong(4), true, false, false)}</p></td>\n" +
                        "</tr>\n" +
                        "</table></td>\n"
                footer += "</tr></table>\n"
                cursor.moveToNext()
            }
        }

        cursor?.close()

        return footer
    }

    // Builds the seller block of the invoice from the stored business preferences;
    // page size 3 uses the narrower two-column layout.
    private fun getBusiness(): String {
        // All nine business keys must exist, or !! throws. A blank value prints as "-".
        val businessName = preference["BusinessName"]!!
        val businessNationalId = preference["BusinessNationalId"]!!
        val businessEconomicCode = preference["BusinessEconomicCode"]!!
        val businessRegistrationNumber = preference["BusinessRegistrationNumber"]!!
        val businessArea = preference["BusinessArea"]!!
        val businessCity = preference["BusinessCity"]!!
        val businessPostalCode = preference["BusinessPostalCode"]!!
        val businessPhone = preference["BusinessPhone"]!!
        val businessAddress = preference["BusinessAddress"]!!

        // pageSize 3 uses the narrower two-column A5 table. Every other size uses the four-column
        // layout. In both, the phone is appended to the address only when it is not blank.
        return if (pageSize == 3) {
            "<table class=\"tbl-info\" style=\"height: 124px;\">\n" +
                    "<tr>\n" +
                    "<td><p class=\"title\" style=\"height: 120px;\">فروشنده</p></td>\n" +
                    "<td style=\"width: 100%;padding-right: 15px\">\n" +
                    "<table class=\"tbl-info-details-a5\">\n" +
                    "<tr>\n" +
                    "<td colspan=\"2\" style=\"width: 100%\"><span>فروشنده : </span><span class=\"info-value\">${if (businessName.isBlank()) "-" else businessName}</span></td>\n" +
                    "</tr>\n" +

                    "<tr>\n" +
                    "<td style=\"width: 50%\"><span>کد اقتصادی : </span><span class=\"info-value\">${if (businessEconomicCode.isBlank()) "-" else businessEconomicCode}</span></td>\n" +
                    "<td style=\"width: 50%\"><span>شماره ثبت : </span><span class=\"info-value\">${if (businessRegistrationNumber.isBlank()) "-" else businessRegistrationNumber}</span></td>\n" +
                    "</tr>\n" +

                    "<tr>\n" +
                    "<td style=\"width: 50%\"><span>شناسه ملی : </span><span class=\"info-value\">${if (businessNationalId.isBlank()) "-" else businessNationalId}</span></td>\n" +
                    "<td style=\"width: 50%\"><span>استان : </span><span class=\"info-value\">${if (businessArea.isBlank()) "-" else businessArea}</span></td>\n" +
                    "</tr>\n" +

                    "</tr>\n" +

                    "<tr>\n" +
                    "<td style=\"width: 50%\"><span>شهر : </span><span class=\"info-value\">${if (businessCity.isBlank()) "-" else businessCity}</span></td>\n" +
                    "<td style=\"width: 50%\"><span>کد پستی : </span><span class=\"info-value\">${if (businessPostalCode.isBlank()) "-" else businessPostalCode}</span></td>\n" +
                    "</tr>\n" +

                    "<tr>\n" +
                    "<td colspan=\"2\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">${if (businessAddress.isBlank()) "-" else businessAddress}${if (businessPhone.isNotBlank()) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>$businessPhone" else ""}</span></td>\n" +
                    "</tr>\n" +

                    "</table></td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>"
        } else {
            "<table class=\"tbl-info\">\n" +
                    "<tr>\n" +
                    "<td><p class=\"title\">فروشنده</p></td>\n" +
                    "<td style=\"width: 100%;padding-right: 15px\">\n" +
                    "<table class=\"tbl-info-details\">\n" +
                    "<tr>\n" +
                    "<td colspan=\"2\" style=\"width: 50%\"><span>فروشنده : </span><span class=\"info-value\">${if (businessName.isBlank()) "-" else businessName}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>کد اقتصادی : </span><span class=\"info-value\">${if (businessEconomicCode.isBlank()) "-" else businessEconomicCode}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>شماره ثبت : </span><span class=\"info-value\">${if (businessRegistrationNumber.isBlank()) "-" else businessRegistrationNumber}</span></td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td style=\"width: 25%\"><span>استان : </span><span class=\"info-value\">${if (businessArea.isBlank()) "-" else businessArea}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>شهر : </span><span class=\"info-value\">${if (businessCity.isBlank()) "-" else businessCity}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>کد پستی : </span><span class=\"info-value\">${if (businessPostalCode.isBlank()) "-" else businessPostalCode}</span></td>\n" +
                    "<td style=\"width: 25%\"><span>شناسه ملی : </span><span class=\"info-value\">${if (businessNationalId.isBlank()) "-" else businessNationalId}</span></td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"5\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">${if (businessAddress.isBlank()) "-" else businessAddress}${if (businessPhone.isNotBlank()) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>$businessPhone" else ""}</span></td>\n" +
                    "</tr>\n" +
                    "</table>" +
                    "</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</div>"
        }
    }

    // Builds the buyer info block of the invoice HTML; the last row read wins.
    private fun getContact(): String {
        var html: String
        // With no matching contact, for example when invoiceContact has not been set, the result
        // is an empty string and no buyer block is printed.
        val query = "SELECT * FROM `tbl_Contacts` WHERE `contact_Id` = $invoiceContact"
        val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            html = ""
            while (!cursor.isAfterLast) {
                // As in getBusiness, pageSize 3 picks the two-column A5 layout and every other
                // size picks the four-column one.
                if (pageSize == 3) {
                    // Each field falls back to "-" when blank so the table cell never collapses.
                    html = (
                        "<table class=\"tbl-info\" style=\"height: 124px;\">\n" +
                                "<tr>\n" +
                                "<td><p class=\"title\" style=\"height: 120px;\">خریدار</p></td>\n" +
                                "<td style=\"width: 100%;" + "padding-right: 15px" + "\">\n" +
                                "<table class=\"tbl-info-details-a5\">\n" +
                                "<tr>\n" +
                                "<td colspan=\"2\" style=\"width: 100%\"><span>خریدار : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Alias")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Alias")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td style=\"width: 50%\"><span>کد اقتصادی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_EconomicCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_EconomicCode")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 50%\"><span>شماره ثبت : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_RegistrationNumber")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td style=\"width: 50%\"><span>استان : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Area")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Area")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 50%\"><span>شهر : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_City")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_City")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td style=\"width: 50%\"><span>کد پستی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_PostalCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_PostalCode")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 50%\"><span>شناسه ملی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_NationalID")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_NationalID")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td colspan=\"2\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Address")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Address")) else "-") + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Phone")
                        ).isNotBlank()
                    ) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>" + cursor.getString(
                        cursor.getColumnIndex("contact_Phone")
                    ) else "") + "</span></td>\n" +
                                "</tr>\n" +
                                "</table>" +
                                "</td>\n" +
                                "</tr>\n" +
                                "</table>\n" +
                                "</div>"
                    )
                } else {
                    html = (
                        "<table class=\"tbl-info\">\n" +
                                "<tr>\n" +
                                "<td><p class=\"title\">خریدار</p></td>\n" +
                                "<td style=\"width: 100%;" + "padding-right: 15px" + "\">\n" +
                                "<table class=\"tbl-info-details\">\n" +
                                "<tr>\n" +
                                "<td colspan=\"2\" style=\"width: 50%\"><span>خریدار : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Alias")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Alias")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>کد اقتصادی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_EconomicCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_EconomicCode")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>شماره ثبت : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_RegistrationNumber")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td style=\"width: 25%\"><span>استان : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Area")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Area")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>شهر : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_City")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_City")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>کد پستی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_PostalCode")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_PostalCode")) else "-") + "</span></td>\n" +
                                "<td style=\"width: 25%\"><span>شناسه ملی : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_NationalID")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_NationalID")) else "-") + "</span></td>\n" +
                                "</tr>\n" +
                                "<tr>\n" +
                                "<td colspan=\"5\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">" + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Address")
                        ).isNotBlank()
                    ) cursor.getString(cursor.getColumnIndex("contact_Address")) else "-") + (if (cursor.getString(
                            cursor.getColumnIndex("contact_Phone")
                        ).isNotBlank()
                    ) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>" + cursor.getString(
                        cursor.getColumnIndex("contact_Phone")
                    ) else "") + "</span></td>\n" +
                                "</tr>\n" +
                                "</table>" +
                                "</td>\n" +
                                "</tr>\n" +
                                "</table>\n" +
                                "</div>"
                    )
                }
                cursor.moveToNext()
            }
        } else html = ""
        cursor?.close()
        return html
    }

    private fun emptyManager() {
        // One item means only the type-2 placeholder remains, so the empty view replaces the list.
        if (cartAdapter.itemCount == 1) {
            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    /**
     * The cart menu supplies the done and barcode items handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_cart, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onBackPressed(): Boolean {
        // An open floating menu is closed first and the method returns false, without stopping the
        // camera or deleting anything.
        if (requireView().findViewById<FloatingActionMenu>(R.id.fab_add).isOpened) {
            requireView().findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
            return false
        }

        mScannerView?.stopCamera()

        // As with home, leaving edit mode deletes the temporary edit cart; plain and copied carts
        // are kept.
        if (editId > 0)
            BaseActivity.db?.execSQL("DELETE FROM `tbl_Carts` WHERE `carts_Id` = $activeCart;")

        return super.onBackPressed()
    }

    companion object {

        // add an argument in bundle
        fun newInstance(editId: Long, copyId: Long): CartFragment {
            // Pass 0 for both ids to get a plain cart. When both are positive, onViewCreated
            // checks editId first, so the edit takes precedence.
            val args = Bundle()
            args.putLong("edit_id", editId)
            args.putLong("copy_id", copyId)
            val fragment = CartFragment()
            fragment.arguments = args
            return fragment
        }
    }


}
