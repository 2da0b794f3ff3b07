/*
 * Builds one payment as a header (a contact, an expense account or another account, chosen by
 * type) plus a list of payment rows: cash, bank, wallet, a new cheque, an already received cheque
 * being spent, or an amount paid to a contact. onAttach creates three reusable dialogs and the
 * adapter over paymentList. onViewCreated reads the edit and invoice ids, loads stored data from
 * the local database when editing, and wires the click handlers. Each dialog's done button
 * validates its fields, then either inserts a row at index 0 or replaces the row at editPosition,
 * and refreshes the total. Pickers started with startForResult report back through
 * onActivityResult by request code, writing the chosen ids into fields that the done handlers and
 * done() later read; done() checks the header and sends AddPayment or EditPayment through
 * communicateServer.
 */
package com.finance.ino.movement.payment.operation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.account.AccountChooseFragment
import com.finance.ino.choose.cheque.RecChequeChooseFragment
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PaymentItems
import com.finance.ino.movement.payment.view.PaymentViewFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.body.AddPayment
import com.finance.ino.server.body.EditPayment
import com.finance.ino.server.result.ResultTask
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import info.hoang8f.android.segmented.SegmentedGroup
import java.util.ArrayList
import kotlinx.android.synthetic.main.fragment_operation_payment.view.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import retrofit2.Call

/**
 * Registers a payment made by cash, bank, wallet, cheque or to a contact.
 */
class OperationPaymentFragment : BaseFragment() {

    /**
     * Both ids travel as fragment arguments and onViewCreated reads them back with a default of 0.
     * An editId of 0 means a new payment, and an invoiceId of 0 means a payment not tied to an
     * invoice; any positive value turns on the matching mode.
     */
    companion object {
        fun newInstance(editId: Long, invoiceId: Long): OperationPaymentFragment {
            val arguments = Bundle()
            arguments.putLong("edit_id", editId)
            arguments.putLong("invoice_id", invoiceId)
            val fragment = OperationPaymentFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * A value above 0 puts the screen in edit mode: getDataForm loads the stored header and rows,
     * done() sends EditPayment instead of AddPayment, the number field is not refilled when
     * blanked, and the back and home paths skip the unsaved-data warning.
     */
    private var editId: Long = 0 // در هنگام ویرایش شامل شماره دریافت می شود
    /**
     * When above 0, getInvoiceData fills contactId and the invoice figures, the type selector and
     * account rows are hidden, and a successful add pops the fragment instead of resetting the
     * form. getDataForm overwrites this with the stored payment's invoice id, and it runs before
     * the invoice check in onViewCreated, so an edited invoice payment also gets the invoice
     * layout and figures.
     */
    private var invoiceId: Long = 0
    /**
     * Created in onAttach, which runs before onViewCreated, so the adapter already exists when
     * onViewCreated attaches it to the RecyclerView and registers the item click and child click
     * listeners on it.
     */
    private lateinit var mAdapter: OperationPaymentAdapter

    // Items Variables
    private var detailId: Long = 0
    /**
     * Detail kind of the chosen account, taken from the account picker's detail_type extra or from
     * the stored account. Values 2 and 8 make the detail row open a contact chooser (8 with the
     * shareholder filter) and make done() require detailId. Values 0 and 1 hide the detail row.
     */
    private var detailType: Int = 0
    /**
     * Also decides which picker linear_choose_account opens and which header fields done() checks
     * before sending.
     */
    private var type: Int = 1 // 1=contact 2=expense 3=account

    /**
     * Contact chosen for a type 1 header. getInvoiceData also sets it from the invoice's contact,
     * and the new-cheque fab uses it to pre-fill the cheque's pay-to field. resetValues sets it
     * back to 0.
     */
    private var contactId: Long = 0

    /**
     * Account chosen for type 2 and type 3 headers; it is passed back into
     * AccountChooseFragment.newInstance each time the account row is tapped, and done() refuses to
     * send while it is 0 for those types.
     */
    private var accountId: Long = 0
    /**
     * Bank of the cheque being entered in the cheque dialog. The new-cheque fab resets it to 0,
     * and the cheque done handler refuses to add a row while it is still 0.
     */
    private var bankChequeId: Long = 0
    /**
     * 1, 2 or 3 for the cash, bank or wallet mode of the shared money dialog. It is set by the fab
     * that opens the dialog or by showDialogEdit. Both the source picker and the done handler read
     * it, so a row is always built in the same mode the dialog was opened in.
     */
    private var sourceType: Int = 0
    /**
     * Cash box, bank or wallet chosen in the money dialog. Each new-row fab resets it to 0, so a
     * choice from an earlier row does not carry into a new one, and the done handler rejects 0.
     */
    private var sourceId: Long = 0

    /**
     * Contact chosen in the contact dialog. It is stored in the source slot of a type 6 row, not
     * in contactId, so it does not change the header's contact.
     */
    private var costContactId: Long = 0

    /**
     * Starts as the activity's current time in onAttach. It is replaced by the stored time when
     * editing, checked against the fiscal year in done(), and reset to the current time after a
     * successful add.
     */
    var datePay: Long = 0 // در هنگام ثبت دریافت
    /**
     * A value of 0 means no cheque date has been chosen yet. The new-cheque fab sets it back to 0,
     * and the cheque done handler refuses to add a row while it is 0.
     */
    var dateCheque: Long = 0

    /**
     * The invoice figures feed the remaining amount, invoiceTotal - invoicePaymentReg -
     * getSumTotal(), which pre-fills the price of each new row.
     */
    private var invoiceTotal: Long = 0
    private var invoiceType: Int = 0
    private var invoiceNum: Long = 0
    /**
     * Sum of the sub-payment prices already stored for this invoice, read from the total_reg
     * column in getInvoiceData. If the invoice has no stored sub-payments the LEFT JOIN leaves
     * that column empty.
     */
    private var invoicePaymentReg: Long = 0

    /**
     * -1 means no row is being edited.
     * -1 means the next dialog "done" adds a new row at the top of the list; any other value is
     * the list index to replace in place.
     */
    private var editPosition: Int = -1

    // Dialog Variables
    private lateinit var dialogMoney: AlertDialog
    /**
     * One inflated view serves cash, bank and wallet rows. The fabs and showDialogEdit toggle its
     * receipt and wage rows and rewrite its labels, so whatever state one opening leaves behind
     * stays until the next opening changes it.
     */
    private lateinit var dialogViewMoney: View
    private lateinit var dialogCheque: AlertDialog
    /**
     * Shared by new and edited cheque rows. The new-cheque fab clears its number, pay-to, date,
     * bank and price before showing it, and showDialogEdit fills the same views from the row being
     * edited.
     */
    lateinit var dialogViewCheque: View
    private lateinit var dialogContact: AlertDialog
    /**
     * Shared by new and edited type 6 rows. The contact fab resets its name, price and receipt
     * fields, and showDialogEdit fills them from the row being edited.
     */
    private lateinit var dialogViewContact: View

    // Request codes
    private val requestContact: Int = 1
    private val requestCash: Int = 2
    /**
     * onActivityResult matches results against these codes. The bank and the wallet source pickers
     * both use requestBank, and requestCash is handled the same way, so all three write sourceId
     * and the money dialog's name label.
     */
    private val requestBank: Int = 3
    private val requestChequeBank: Int = 4
    private val requestSpendCheque: Int = 5
    private val requestAccount: Int = 6
    private val requestPriceCheque: Int = 7
    /**
     * The three calculator codes for the money, wage and contact dialogs each write back to a
     * different price label. A result of 0 restores the placeholder, which the done handlers read
     * as a missing amount.
     */
    private val requestPrice: Int = 8
    private val requestWagePrice: Int = 9
    private val requestDetail: Int = 10
    private val requestCostContact: Int = 11
    private val requestPriceCostContact: Int = 12

    /**
     * The adapter is handed this same list, so items added to or removed from paymentList show
     * through the adapter.
     * Rows are added at index 0, so the newest item shows first. The adapter's delete handlers
     * remove from adapter.data, so this list and the adapter's data are expected to be one list.
     */
    private val paymentList: ArrayList<PaymentItems> = ArrayList()

    /**
     * Sets the pay date and builds the money, cheque and contact dialogs and the adapter
     */
    override fun onAttach(context: Context) {
        // The dialogs and the adapter are built here rather than in onViewCreated because
        // onViewCreated attaches listeners to the dialog views and sets the adapter on the list;
        // both must already exist by then.
        super.onAttach(context)
        /* Active Main Menu */
        setHasOptionsMenu(true)

        /* Base Activity */
        val baseActivity = getBaseActivity()!!

        /* Date Pay */
        datePay = baseActivity.getTime()

        /* Money Dialog */
        val builderMoney = AlertDialog.Builder(context, R.style.MyDialogTheme)
        // The layout is inflated with no parent and handed to the builder, so the AlertDialog owns
        // the view. The same view object is reused for every opening of this dialog.
        dialogViewMoney = View.inflate(context, R.layout.dialog_add_money, null)
        builderMoney.setView(dialogViewMoney)
        dialogMoney = builderMoney.create()

        /* Cheque Dialog */
        val builderCheque = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewCheque = View.inflate(context, R.layout.dialog_add_pay_cheque, null)
        builderCheque.setView(dialogViewCheque)
        dialogCheque = builderCheque.create()

        /* Contact Dialog */
        val builderContact = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewContact = View.inflate(context, R.layout.dialog_add_contact, null)
        builderContact.setView(dialogViewContact)
        dialogContact = builderContact.create()

        /* Active Adapter */
        this.mAdapter = OperationPaymentAdapter(paymentList, context)
    }


    /**
     * Only inflates the layout. All wiring happens in onViewCreated, and the synthetic accessors
     * used later by done() and getTotal() look up views under this root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_operation_payment, container, false)
    }

    // region Fragment Override Function
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pads the app bar by the status bar height reported by the base activity, so the toolbar
        // content starts below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        // Once the toolbar is the support action bar, the menu from onCreateOptionsMenu and the up
        // arrow both reach onOptionsItemSelected.
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // This is the default title; the edit and invoice branches below overwrite it when they
        // apply.
        view.findViewById<TextView>(R.id.toolbar_title).text = "پرداخت وجه / چک"

        // get inputs
        invoiceId = requireArguments().getLong("invoice_id", 0)
        // Both ids are read here rather than in onAttach, and both default to 0 when the argument
        // is missing.
        editId = requireArguments().getLong("edit_id", 0)

        val txtDes = view.findViewById<TextInputEditText>(R.id.txt_description)
        txtDes.addTextChangedListener(CustomEditText(txtDes))

        view.findViewById<FloatingActionMenu>(R.id.fab_add).setClosedOnTouchOutside(true)

        // The list starts hidden behind the empty view. The first added row makes it visible,
        // whether that row comes from a done handler, getSubDate or the spent-cheque result.
        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        view.findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // In edit mode the header and rows come from the local database. Otherwise the form starts
        // as a contact payment, with the number set to one past the highest stored number and the
        // date set to now.
        if (editId > 0) {
            view.findViewById<TextView>(R.id.toolbar_title).text = "ویرایش پرداخت"
            getDataForm()
        } else {
            type = 1
            view.findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateText(datePay)
            view.findViewById<TextView>(R.id.tv_account_title).text = "شخص"
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE
            view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
            // getLastPaymentNum runs a database query each time it is read, so the suggested
            // number reflects the table at this moment.
            view.findViewById<TextInputEditText>(R.id.txt_number).setText(getLastPaymentNum.toString())
            // With no rows yet, this shows a total of zero formatted as money.
            getTotal()
        }

        // check with invoice
        if (invoiceId > 0) {
            // Runs after the edit branch, so it sees the invoice id that getDataForm may have
            // loaded. It also sets contactId, which done() requires for type 1, because the
            // contact picker row is hidden in invoice mode and cannot set it.
            getInvoiceData()
            if (editId == 0L) {
                view.findViewById<TextView>(R.id.toolbar_title).text = "پرداخت وجه فاکتور"
            }
            // Hiding the type selector and both picker rows keeps an invoice payment as type 1 for
            // the invoice's contact. The only input left is the list of payment rows.
            view.findViewById<SegmentedGroup>(R.id.group_type).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.linear_choose_account).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE
            view.findViewById<View>(R.id.view_view2).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
        }

        // on touch number
        view.findViewById<LinearLayout>(R.id.linear_number).setOnClickListener {
            // Tapping anywhere on the number row passes the number field to showSoftInput, so the
            // user does not have to hit the small text field itself.
            showSoftInput(view.findViewById(R.id.txt_number))
        }

        // on keyboard visibility
        KeyboardVisibilityEvent.setEventListener(activity, KeyboardHideFocusListener(view))

        // on focus event
        view.findViewById<TextInputEditText>(R.id.txt_number)
            .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // When focus leaves a blank number field, a new payment gets the next free number
                // back. In edit mode the blank value stays, and done() then rejects it.
                if (view.findViewById<TextInputEditText>(R.id.txt_number).text!!.isBlank()) {
                    if (editId == 0L) {
                        view.findViewById<TextInputEditText>(R.id.txt_number)
                            .setText(getLastPaymentNum.toString())
                    }
                }
            }
        }

        // open cheque date dialog
        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_date)
            .setOnClickListener(ChequeDateClickListener(this))

        // open cheque choose bank dialog
        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_bank)
            .setOnClickListener {
                // Opens the source chooser with the bank filter. The result comes back under
                // requestChequeBank and sets bankChequeId and the bank label.
                startForResult(SourceChooseFragment.newInstance("bank"), requestChequeBank)
            }

        // on click done cheque
        dialogViewCheque.findViewById<DrawMeButton>(R.id.btn_cheque_done).setOnClickListener {

            // price
            val price: Long = if (dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString()
                    .trim() == getString(R.string.set)
            ) 0
            else {
                // The price label holds either the placeholder, which means 0, or a formatted
                // amount. Removing every non-digit character turns a label such as 1,250,000 into
                // 1250000.
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString()
                    .trim().replace("[\\D]+".toRegex(), "")
                    .toLong()
            }

            // no bank
            if (bankChequeId == 0L) {
                // The checks run in this order: bank, date, price, pay-to, cheque number. The
                // first one that fails shows a message and returns, and the dialog stays open with
                // its inputs kept.
                MDToast.makeText(context, "بانک را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return@setOnClickListener
            }

            // no date
            if (dateCheque == 0L) {
                MDToast.makeText(context, "تاریخ چک را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return@setOnClickListener
            }

            // no price
            if (price == 0L) {
                MDToast.makeText(context, "مبلغ چک را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return@setOnClickListener
            }

            // no pay to
            if (!validateChequePayTo()) return@setOnClickListener

            // not Valid No
            if (!validateChequeNo()) return@setOnClickListener

            // An editPosition of -1 means this is a new row, inserted at the top. Any other value
            // replaces the row that showDialogEdit opened, at the same index.
            if (editPosition == -1) {
                // The size check happens before the insert, so the list is swapped in for the
                // empty view at the moment the first row is added.
                if (paymentList.size == 0) {
                    view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                }
                // A new cheque row is type 4. It carries no row id, no source and no spent-cheque
                // id; its price, number, pay-to text, date and bank come from the dialog.
                paymentList.add(
                    0, PaymentItems(
                        4,
                        0L,
                        0L,
                        price,
                        "",
                        0L,
                        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no)
                            .text.toString()
                            .trim().toLong(),
                        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to)
                            .text.toString()
                            .trim(),
                        dateCheque,
                        bankChequeId,
                        0L,
                        false
                    )
                )
                mAdapter.notifyItemChanged(0)
            } else {
                paymentList[editPosition] = PaymentItems(
                    4,
                    0L,
                    0L,
                    price,
                    "",
                    0L,
                    dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no)
                        .text.toString()
                        .trim().toLong(),
                    dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to)
                        .text.toString()
                        .trim(),
                    dateCheque,
                    bankChequeId,
                    0L,
                    false
                )
            }
            mAdapter.notifyDataSetChanged()
            dialogCheque.dismiss()
            // Recomputes the footer total from every row, so adds and replacements are both
            // reflected.
            getTotal()
        }

        // open cheque choose price dialog
        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_price)
            .setOnClickListener {
                // The calculator starts from the current price label with non-digits removed. Its
                // result returns under requestPriceCheque and rewrites the cheque price label.
                startForResult(
                    CalculatorFragment.newInstance(
                        dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price)
                            .text.toString().trim().replace("[\\D]+".toRegex(), ""),
                        "مبلغ چک"
                    ), requestPriceCheque
                )
            }

        // on cancel cheque dialog
        dialogViewCheque.findViewById<DrawMeButton>(R.id.btn_cheque_cancel).setOnClickListener {
            // Dismissing leaves paymentList and editPosition unchanged; the dialog's fields keep
            // their values until the next fab or edit rewrites them.
            dialogCheque.dismiss()
        }

        // on cancel price money dialog
        dialogViewMoney.findViewById<DrawMeButton>(R.id.btn_money_cancel).setOnClickListener {
            // Cancelling does not touch the list. sourceId and the labels keep their values until
            // the next fab or edit resets them.
            dialogMoney.dismiss()
        }

        // open money name dialog
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_name).setOnClickListener {
            // Opens the source chooser filtered for the dialog's mode. The cash mode uses
            // requestCash, while bank and wallet both use requestBank. onActivityResult handles
            // all three the same way, storing sourceId and its name.
            when (sourceType) {
                1 -> startForResult(SourceChooseFragment.newInstance("cash"), requestCash)
                2 -> startForResult(SourceChooseFragment.newInstance("bank"), requestBank)
                3 -> startForResult(SourceChooseFragment.newInstance("wallet"), requestBank)
            }
        }

        // open money price dialog
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_price)
            .setOnClickListener {
                // The calculator opens with the current price label digits and reports back under
                // requestPrice.
                startForResult(
                    CalculatorFragment.newInstance(
                        dialogViewMoney.findViewById<TextView>(R.id.tv_money_price)
                            .text.toString().trim().replace("[\\D]+".toRegex(), ""),
                        "مبلغ"
                    ), requestPrice
                )
            }

        // open money wage price dialog
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price)
            .setOnClickListener {
                // The wage calculator works the same way but reports under requestWagePrice. The
                // wage row is only visible in bank mode.
                startForResult(
                    CalculatorFragment.newInstance(
                        dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price)
                            .text.toString().trim().replace("[\\D]+".toRegex(), ""),
                        "کارمزد خدمات بانکی"
                    ), requestWagePrice
                )
            }

        // on click done money
        dialogViewMoney.findViewById<DrawMeButton>(R.id.btn_money_done).setOnClickListener {

            // price
            val price: Long = if (dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text.toString()
                    .trim() == getString(R.string.set)
            ) 0
            else {
                // Parsed the same way as the cheque price: the placeholder counts as 0, and
                // otherwise only the digits of the label are kept.
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price)
                    .text.toString().trim().replace("[\\D]+".toRegex(), "")
                    .toLong()
            }

            // wage price
            val wagePrice: Long =
                if (dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text.toString()
                        .trim() == getString(R.string.set)
                ) 0
                else {
                    // The wage is parsed for every mode, but only the bank branch stores it in the
                    // row.
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price)
                        .text.toString().trim().replace("[\\D]+".toRegex(), "")
                        .toLong()
                }

            // Each mode checks its source and price before building a row. Only bank rows (type 2)
            // keep the receipt text and the wage price; cash and wallet rows store an empty
            // reference and a wage of 0.
            when (sourceType) {
                1 -> {

                    // no cash box
                    if (sourceId == 0L) {
                        // The cash branch needs a chosen cash box and a non-zero price; failing
                        // either shows a message and keeps the dialog open.
                        MDToast.makeText(context, "صندوق را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                            .show()
                        return@setOnClickListener
                    }

                    // no price
                    if (price == 0L) {
                        MDToast.makeText(context, "مبلغ را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                            .show()
                        return@setOnClickListener
                    }

                    // Same insert-or-replace rule as the cheque dialog: -1 inserts at index 0, and
                    // any other value overwrites the row that was opened for editing.
                    if (editPosition == -1) {
                        if (paymentList.size == 0) {
                            view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                        }
                        paymentList.add(
                            0,
                            PaymentItems(1, 0L, sourceId, price, "", 0L, 0L, "", 0L, 0L, 0L, false)
                        )
                        mAdapter.notifyItemChanged(0)
                    } else {
                        paymentList[editPosition] =
                            PaymentItems(1, 0L, sourceId, price, "", 0L, 0L, "", 0L, 0L, 0L, false)
                    }

                    mAdapter.notifyDataSetChanged()
                    dialogMoney.dismiss()
                    getTotal()
                }
                // The bank branch uses the same checks as cash; the difference is in the row it
                // builds.
                2 -> {

                    // no bank
                    if (sourceId == 0L) {
                        MDToast.makeText(context, "بانک را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                            .show()
                        return@setOnClickListener
                    }

                    // no price
                    if (price == 0L) {
                        MDToast.makeText(context, "مبلغ را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                            .show()
                        return@setOnClickListener
                    }

                    if (editPosition == -1) {
                        if (paymentList.size == 0) {
                            view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                        }
                        // A bank row carries the trimmed receipt text as its reference and the
                        // wage price next to the amount.
                        paymentList.add(
                            0,
                            PaymentItems(
                                2,
                                0L,
                                sourceId,
                                price,
                                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt)
                                    .text.toString()
                                    .trim(),
                                wagePrice,
                                0L,
                                "",
                                0L,
                                0L,
                                0L,
                                false
                            )
                        )
                        mAdapter.notifyItemChanged(0)
                    } else {
                        paymentList[editPosition] = PaymentItems(
                            2,
                            0L,
                            sourceId,
                            price,
                            dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt)
                                .text.toString()
                                .trim(),
                            wagePrice,
                            0L,
                            "",
                            0L,
                            0L,
                            0L,
                            false
                        )
                    }

                    mAdapter.notifyDataSetChanged()
                    dialogMoney.dismiss()
                    getTotal()
                }
                3 -> {

                    // no wallet
                    if (sourceId == 0L) {
                        // The wallet branch uses the same checks; only the error message names the
                        // wallet.
                        MDToast.makeText(
                            context,
                            "تنخواه گردان را مشخص کنید",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_ERROR
                        )
                            .show()
                        return@setOnClickListener
                    }

                    // no price
                    if (price == 0L) {
                        MDToast.makeText(context, "مبلغ را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                            .show()
                        return@setOnClickListener
                    }

                    if (editPosition == -1) {
                        if (paymentList.size == 0) {
                            view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                        }
                        // A wallet row has the same shape as a cash row; only its item type, 3,
                        // differs.
                        paymentList.add(
                            0,
                            PaymentItems(3, 0L, sourceId, price, "", 0L, 0L, "", 0L, 0L, 0L, false)
                        )
                        mAdapter.notifyItemChanged(0)
                    } else {
                        paymentList[editPosition] =
                            PaymentItems(3, 0L, sourceId, price, "", 0L, 0L, "", 0L, 0L, 0L, false)
                    }

                    mAdapter.notifyDataSetChanged()
                    dialogMoney.dismiss()
                    getTotal()
                }
            }

        }

        // open cost contact dialog
        dialogViewContact.findViewById<LinearLayout>(R.id.linear_contact_name)
            .setOnClickListener {
                // Opens the contact chooser with an empty filter. The result returns under
                // requestCostContact and sets costContactId, not the header's contactId.
                startForResult(
                    ContactChooseFragment.newInstance(""),
                    requestCostContact
                )
            }

        // open cost contact price dialog
        dialogViewContact.findViewById<LinearLayout>(R.id.linear_contact_price)
            .setOnClickListener {
                // The calculator reports back under requestPriceCostContact and rewrites the
                // contact dialog's price label.
                startForResult(
                    CalculatorFragment.newInstance(
                        dialogViewContact.findViewById<TextView>(R.id.tv_contact_price)
                            .text.toString().trim().replace("[\\D]+".toRegex(), ""),
                        "مبلغ"
                    ), requestPriceCostContact
                )
            }

        // on click done cost contact
        dialogViewContact.findViewById<DrawMeButton>(R.id.btn_contact_done)
            .setOnClickListener {

                // price
                val price: Long = if (dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text.toString()
                        .trim() == getString(R.string.set)
                ) 0
                else {
                    // Parsed like the other price labels: the placeholder counts as 0, and
                    // otherwise only the digits of the label are kept.
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price)
                        .text.toString().trim().replace("[\\D]+".toRegex(), "")
                        .toLong()
                }

                // no cost contact
                if (costContactId == 0L) {
                    // A contact must be chosen before the price is checked, so a dialog missing
                    // both shows only the contact message.
                    MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                        .show()
                    return@setOnClickListener
                }


                // no price
                if (price == 0L) {
                    MDToast.makeText(context, "مبلغ را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                        .show()
                    return@setOnClickListener
                }

                if (editPosition == -1) {
                    if (paymentList.size == 0) {
                        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                    }
                    // The type 6 row stores costContactId in the source slot and the receipt text
                    // as its reference. The adapter shows it with the contact layout.
                    paymentList.add(
                        0,
                        PaymentItems(
                            6,
                            0L,
                            costContactId,
                            price,
                            dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt)
                                .text.toString()
                                .trim(),
                            0L,
                            0L,
                            "",
                            0L,
                            0L,
                            0L,
                            false
                        )
                    )
                    mAdapter.notifyItemChanged(0)
                } else {
                    paymentList[editPosition] = PaymentItems(
                        6,
                        0L,
                        costContactId,
                        price,
                        dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt)
                            .text.toString()
                            .trim(),
                        0L,
                        0L,
                        "",
                        0L,
                        0L,
                        0L,
                        false
                    )
                }

                mAdapter.notifyDataSetChanged()
                dialogContact.dismiss()
                getTotal()
            }

        // on cancel cost contact dialog
        dialogViewContact.findViewById<DrawMeButton>(R.id.btn_contact_cancel)
            .setOnClickListener {
                // Dismisses only; costContactId and the labels stay as they are until the contact
                // fab resets them.
                dialogContact.dismiss()
            }

        // open date dialog
        view.findViewById<LinearLayout>(R.id.linear_date).setOnClickListener(
            PayDateClickListener(
                this,
                view
            )
        )

        // on radio contact click
        view.findViewById<RadioButton>(R.id.radio_contact).setOnClickListener {
            // Switching back to the contact header relabels the picker row, hides the detail row
            // and the contact fab, and resets the header selections.
            type = 1
            view.findViewById<TextView>(R.id.tv_account_title).text = "شخص"
            view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE
            view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
            // Clears contact, account and detail choices, so done() cannot send a selection made
            // under a different header type.
            resetValues()
            view.findViewById<ImageView>(R.id.img_type)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_contact_24dp
                    )
                )
            // Going back to the contact type drops the rows that PaymentTypeSixFilter matches,
            // then redraws, recomputes the total and updates the empty view.
            paymentList.removeAll(PaymentTypeSixFilter)
            mAdapter.notifyDataSetChanged()
            getTotal()
            emptyManager()
        }

        // on radio cost click
        view.findViewById<RadioButton>(R.id.radio_cost).setOnClickListener {
            // The expense switch keeps every existing row, including type 6 contact rows, and
            // shows fab_contact so that contact rows can be added under this type.
            type = 2
            view.findViewById<TextView>(R.id.tv_account_title).text = "هزینه"
            view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
            view.findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE
            if (view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility == View.GONE)
                view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.img_type)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_chart_down_24dp
                    )
                )
            // Called after the labels are reset, so the stored ids match the placeholder text now
            // shown.
            resetValues()
        }

        // on radio account click
        view.findViewById<RadioButton>(R.id.radio_account).setOnClickListener {
            // The account switch hides fab_contact as well. The removal below then clears rows
            // that are no longer allowed under this type.
            type = 3
            view.findViewById<TextView>(R.id.tv_account_title).text = "حساب"
            view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
            view.findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE
            view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
            view.findViewById<ImageView>(R.id.img_type)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_account_24dp
                    )
                )
            resetValues()
            // The account type drops the rows PaymentTypeSixPredicate matches, with the same refresh
            // steps as the contact switch.
            paymentList.removeAll(PaymentTypeSixPredicate)
            mAdapter.notifyDataSetChanged()
            getTotal()
            emptyManager()
        }

        // choose account
        view.findViewById<LinearLayout>(R.id.linear_choose_account)
            .setOnClickListener {
                // The picker depends on the header type: the contact chooser for 1, and the
                // account chooser with the cost or other filter for 2 and 3. Both account choices
                // return under requestAccount.
                when (type) {
                    1 -> startForResult(ContactChooseFragment.newInstance(""), requestContact)
                    2 -> startForResult(
                        AccountChooseFragment.newInstance("cost", accountId),
                        requestAccount
                    )
                    3 -> startForResult(
                        AccountChooseFragment.newInstance("other", accountId),
                        requestAccount
                    )
                }
            }

        // on click detail choose
        view.findViewById<LinearLayout>(R.id.linear_choose_detail)
            .setOnClickListener {
                // A chooser opens only for detail types 2 and 8; the shareholder filter is used
                // for 8. For any other detail type, tapping the row opens nothing.
                when (detailType) {
                    2 -> startForResult(ContactChooseFragment.newInstance(""), requestDetail)
                    8 -> startForResult(
                        ContactChooseFragment.newInstance("shareholder"),
                        requestDetail
                    )
                }
            }

        // add fab with scroll
        view.findViewById<NestedScrollView>(R.id.scroll_main).setOnScrollChangeListener(
            FabScrollListener(
                view
            )
        )

        // new cash click
        view.findViewById<FloatingActionButton>(R.id.fab_cash).setOnClickListener {
            // Resets the source and editPosition so the dialog adds a new cash row instead of
            // editing the last one it showed.
            sourceType = 1
            sourceId = 0L
            editPosition = -1
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                getString(R.string.cash)
            dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.cash)
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                getString(R.string.selection)
            if (invoiceId > 0) {
                // Example: invoiceTotal 500000, invoicePaymentReg 200000 and rows summing to
                // 100000 leave 200000, which is shown formatted as the suggested price. If the
                // rows reach 300000 or more, the remainder is 0 or less and the placeholder is
                // shown instead.
                val remaining = invoiceTotal - invoicePaymentReg - getSumTotal()
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    if (remaining > 0) getBaseActivity()!!.currency!!.getMoneyText(
                        remaining,
                        true,
                        false,
                        false
                    )
                    else getString(R.string.set)
            } else {
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    getString(R.string.set)
            }
            // The wage label is reset even though cash mode hides the wage row, so that a later
            // bank opening does not show an old value.
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)
            dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text?.clear()
            // Cash mode hides the receipt field, the wage row and the wage divider, since cash
            // rows store neither value.
            dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                View.GONE
            dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                View.GONE
            dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE
            dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.ic_safe_box_24dp
                )
            )
            dialogMoney.show()
            // Closes the floating menu once the dialog is up, with animation.
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        }

        // new bank click
        view.findViewById<FloatingActionButton>(R.id.fab_bank).setOnClickListener {
            // Bank mode uses the same reset as cash but makes the receipt and wage rows visible,
            // because bank rows store both.
            sourceType = 2
            sourceId = 0L
            editPosition = -1
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                getString(R.string.bank)
            dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.bank)
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                getString(R.string.selection)
            if (invoiceId > 0) {
                val remaining = invoiceTotal - invoicePaymentReg - getSumTotal()
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    if (remaining > 0) getBaseActivity()!!.currency!!.getMoneyText(
                        remaining,
                        true,
                        false,
                        false
                    )
                    else getString(R.string.set)
            } else {
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    getString(R.string.set)
            }
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)
            dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                View.VISIBLE
            dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                View.VISIBLE
            // The receipt field is cleared so that a reference typed for an earlier bank row is
            // not reused.
            dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text?.clear()
            dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.ic_bank_24dp
                )
            )
            dialogMoney.show()
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        }

        // new wallet click
        view.findViewById<FloatingActionButton>(R.id.fab_wallet).setOnClickListener {
            // Wallet mode uses the same reset and hidden rows as cash; only the labels and icon
            // differ.
            sourceType = 3
            sourceId = 0L
            editPosition = -1
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                getString(R.string.wallet)
            dialogViewMoney.findViewById<TextView>(R.id.tv_title).text =
                getString(R.string.wallet)
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                getString(R.string.selection)
            if (invoiceId > 0) {
                val remaining = invoiceTotal - invoicePaymentReg - getSumTotal()
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    if (remaining > 0) getBaseActivity()!!.currency!!.getMoneyText(
                        remaining,
                        true,
                        false,
                        false
                    )
                    else getString(R.string.set)
            } else {
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    getString(R.string.set)
            }
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)
            dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text?.clear()
            dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                View.GONE
            dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                View.GONE
            dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE
            dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(
                AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.ic_wallet_24dp
                )
            )
            dialogMoney.show()
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        }

        // new cheque click
        view.findViewById<FloatingActionButton>(R.id.fab_cheque).setOnClickListener {
            // Resets the cheque state used by the done handler's checks, so a new cheque starts
            // without a bank or date.
            editPosition = -1
            dateCheque = 0
            bankChequeId = 0L
            dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text =
                getString(R.string.selection)
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to)
                .isErrorEnabled = false
            // Uses the same remaining-amount suggestion as the money dialogs when the payment
            // belongs to an invoice.
            if (invoiceId > 0) {
                val remaining = invoiceTotal - invoicePaymentReg - getSumTotal()
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                    if (remaining > 0) getBaseActivity()!!.currency!!.getMoneyText(
                        remaining,
                        true,
                        false,
                        false
                    )
                    else getString(R.string.set)
            } else {
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                    getString(R.string.set)
            }
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no)
                .text?.clear()
            // The pay-to field is pre-filled with the name of the current contact, which may come
            // from the contact picker or from the invoice. Without a contact it is cleared.
            if (contactId > 0) {
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to)
                    .setText(getBaseActivity()!!.helper!!.getContactName(contactId))
            } else
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to)
                    .text?.clear()
            dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_bank).text =
                getString(R.string.selection)
            dialogCheque.show()
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        }

        // new cost contact click
        view.findViewById<FloatingActionButton>(R.id.fab_contact).setOnClickListener {
            // Resets the contact dialog's chosen contact and editPosition, then suggests the
            // remaining invoice amount when there is one.
            dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text =
                getString(R.string.selection)
            costContactId = 0L
            editPosition = -1
            if (invoiceId > 0) {
                val remaining = invoiceTotal - invoicePaymentReg - getSumTotal()
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text =
                    if (remaining > 0) getBaseActivity()!!.currency!!.getMoneyText(
                        remaining,
                        true,
                        false,
                        false
                    )
                    else getString(R.string.set)
            } else {
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text =
                    getString(R.string.set)
            }
            dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt).text?.clear()
            dialogContact.show()
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        }

        // have cheque click
        view.findViewById<FloatingActionButton>(R.id.fab_pay_cheque).setOnClickListener {
            // Opens the chooser of received cheques. The chosen cheque comes back under
            // requestSpendCheque and is added as a type 5 row in onActivityResult.
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
            startForResult(
                RecChequeChooseFragment.newInstance(),
                requestSpendCheque
            )
        }

        // set on item click listener
        mAdapter.setOnItemClickListener { adapter, _, position ->
            if (adapter.getItemViewType(position) != 5)
                // Tapping a type 5 row does nothing, so a spent cheque cannot be edited through a
                // dialog; it can only be deleted. Every other type opens its edit dialog.
                showDialogEdit(position)
        }

        // set on item child click listener
        mAdapter.setOnItemChildClickListener { adapter, views, position ->

            if (adapter.getItemViewType(position) == 1) {
                // Each view type reacts only to its own delete button id; types 4 and 5 both use
                // btn_cheque_delete. Removing through adapter.data changes paymentList, since both
                // refer to one list. The total and the empty view are refreshed afterwards.
                if (views.id == R.id.btn_money_delete) {
                    adapter.data.removeAt(position)
                    adapter.notifyDataSetChanged()
                    getTotal()
                    emptyManager()
                }
            } else if (adapter.getItemViewType(position) == 2) {
                if (views.id == R.id.btn_bank_delete) {
                    adapter.data.removeAt(position)
                    adapter.notifyDataSetChanged()
                    getTotal()
                    emptyManager()
                }
            } else if (adapter.getItemViewType(position) == 3) {
                if (views.id == R.id.btn_wallet_delete) {
                    adapter.data.removeAt(position)
                    adapter.notifyDataSetChanged()
                    getTotal()
                    emptyManager()
                }
            } else if (adapter.getItemViewType(position) == 4) {
                if (views.id == R.id.btn_cheque_delete) {
                    adapter.data.removeAt(position)
                    adapter.notifyDataSetChanged()
                    getTotal()
                    emptyManager()
                }
            } else if (adapter.getItemViewType(position) == 5) {
                if (views.id == R.id.btn_cheque_delete) {
                    adapter.data.removeAt(position)
                    adapter.notifyDataSetChanged()
                    getTotal()
                    emptyManager()
                }
            } else if (adapter.getItemViewType(position) == 6) {
                if (views.id == R.id.btn_contact_delete) {
                    adapter.data.removeAt(position)
                    adapter.notifyDataSetChanged()
                    getTotal()
                    emptyManager()
                }
            }
        }

    }

    // endregion

    // Shows the empty view instead of the list while the adapter has no items
    private fun emptyManager() {
        // Uses the adapter's item count; with paymentList as the adapter's data, this is the
        // number of payment rows.
        if (mAdapter.itemCount == 0) {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    /**
     * Returns true and clears the error when the cheque number is not blank. Otherwise it sets an
     * error span on the input layout, moves focus to the field and returns false.
     */
    private fun validateChequeNo(): Boolean {
        if (dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString()
                .trim()
                .isNotEmpty()
        ) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled =
                false
            return true
        } else {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).error =
                getBaseActivity()!!.errorSpan("شماره چک را وارد کنید")
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).requestFocus()
            return false
        }
    }

    /**
     * Same pattern for the pay-to field: non-blank text passes and clears the error, and blank
     * text sets the error and focuses the field.
     */
    private fun validateChequePayTo(): Boolean {
        if (dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).text.toString()
                .trim()
                .isNotEmpty()
        ) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to).isErrorEnabled =
                false
            return true
        } else {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to).error =
                getBaseActivity()!!.errorSpan("در وجه را وارد کنید")
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).requestFocus()
            return false
        }
    }

    /**
     * Clears only the header selections. sourceId, bankChequeId and costContactId belong to the
     * dialogs and are reset by the fabs; callers reset the on-screen labels themselves.
     */
    private fun resetValues() {
        contactId = 0L
        accountId = 0L
        detailId = 0L
        detailType = 0

    }

    // Prepares the edit dialog for one payment item, chosen by the item's type
    // (cash, bank, wallet, cheque or contact), fills its fields and shows it.
    private fun showDialogEdit(position: Int) {
        // editPosition is set first, so the shared done handlers replace this row instead of
        // adding a new one.
        editPosition = position
        val items: PaymentItems = paymentList[editPosition]

        // Each type fills the same dialog that a new row of that type would use, and sets
        // sourceType or the cheque and contact fields that the done handlers read. Type 5 is never
        // passed in, because the item click skips it.
        when (items.itemType) {
            1 -> {
                // sourceType must match the row, because the done handler uses it to choose which
                // kind of row to rebuild.
                sourceType = 1
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.cash)
                sourceId = items.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)
                // The wage label is filled from the row even in cash mode, where that row is
                // hidden; cash rows store a wage of 0.
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.wagePrice, false, false, false)

                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE

                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_safe_box_24dp
                    )
                )
                dialogMoney.show()
            }
            2 -> {
                sourceType = 2
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.bank)
                sourceId = items.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.wagePrice, false, false, false)

                // Only bank rows restore the receipt text; cash and wallet rows hide that field.
                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).setText(items.reference)

                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.VISIBLE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.VISIBLE

                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_bank_24dp
                    )
                )
                dialogMoney.show()
            }
            3 -> {
                sourceType = 3
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.wallet)
                sourceId = items.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = baseActivity!!.currency!!
                    .getMoneyText(items.wagePrice, false, false, false)

                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_wallet_24dp
                    )
                )
                dialogMoney.show()
            }
            4 -> {
                // The date and bank are put back into the fields the cheque done handler checks,
                // so an untouched edit passes validation again.
                dateCheque = items.chequeDate
                bankChequeId = items.chequeBankId

                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_bank).text =
                    baseActivity!!.helper!!.getSourceName(bankChequeId)
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text =
                    baseActivity!!.getSolarDateText(dateCheque)
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to).isErrorEnabled = false
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)

                // The cheque number is shown as the decimal string of the stored long.
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).setText(items.chequeNo.toString())
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).setText(items.chequePayTo)

                dialogCheque.show()
            }
            6 -> {
                // The stored source slot of a type 6 row holds the contact id, so it is copied
                // back into costContactId.
                costContactId = items.sourceId
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text =
                    baseActivity!!.helper!!.getContactName(costContactId)
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)
                dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt).setText(items.reference)

                dialogContact.show()
            }
        }

    }

    /**
     * Sums the price of every row and writes it, formatted as money, after the total label prefix.
     * For example, rows of 150000 and 50000 show 200000.
     */
    private fun getTotal() {
        var total: Long = 0
        for (itm in paymentList)
            total += itm.price

        // Reads the footer through the synthetic accessor on requireView(), so it must only run
        // while the view exists.
        requireView().tv_total_price.text = "جمع : ${baseActivity!!.currency!!.getMoneyText(total, true, false, false)}"
    }

    /**
     * Checks the header for the current type, then that the date is in the fiscal year, that there
     * is at least one row and, when editing, that there is a payment number. The first failure
     * shows a toast and returns without sending. openView only affects what happens after a
     * successful add that is not tied to an invoice.
     */
    private fun done(openView: Boolean) {
        when (type) {
            // Type 1 needs a contact. Types 2 and 3 need an account and, when the account's detail
            // type is 2 or 8, a detail as well.
            1 -> if (contactId == 0L) {
                    MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }
            2 -> if (accountId == 0L) {
                    MDToast.makeText(context, "هزینه را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                } else if (detailType == 2 || detailType == 8) {
                    if (detailId == 0L) {
                        MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        return
                    }
                }
            3 -> if (accountId == 0L) {
                    MDToast.makeText(context, "حساب را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                } else if (detailType == 2 || detailType == 8) {
                    if (detailId == 0L) {
                        MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        return
                    }
                }
        }
        // The date check runs after the header checks, so a missing contact or account is reported
        // before a date outside the fiscal year.
        if (!baseActivity!!.helper!!.hasFiscalYear(datePay)) {
            MDToast.makeText(context, "تاریخ پرداخت نباید خارج از محدوده سال مالی باشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        if (paymentList.size==0) {
            MDToast.makeText(context, "هیچ پرداختی ثبت نشده است", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        // Only edits need a typed number here. New payments fall back to the next free number when
        // the field is blank.
        if (editId > 0 && requireView().txt_number.text.toString().isBlank()) {
            MDToast.makeText(context, "شماره پرداخت را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        if (editId > 0) {
            // Edits are keyed by editId, so the submit goes through editPayment; a non-numeric
            // txt_number makes toLong() throw here before any request is sent.
            val payEdit = EditPayment(type, editId, contactId, accountId, detailId, detailType, requireView().txt_number.text.toString().trim().toLong(), datePay, requireView().txt_description.text.toString().trim(), paymentList)
            // The request uses the fragment's apiToken and lastTaskId. communicateServer sends it
            // and calls onResult when the server answers.
            val call: Call<ResultTask> = apiService.editPayment(apiToken, 5, lastTaskId, payEdit)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    // On success it shows a message and closes the whole activity; on failure
                    // nothing further happens in this listener.
                    if (success) {
                        MDToast.makeText(context, "پرداخت با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        requireActivity().finish()
                    }
                }
            })
        } else {
            // The number field is parsed with toLongOrNull, so blank or non-numeric text such as
            // 12a falls back to getLastPaymentNum instead of throwing.
            val addPayment = AddPayment(type, invoiceId, contactId, accountId, detailId, detailType, requireView().txt_number.text.toString().trim().toLongOrNull() ?: getLastPaymentNum, datePay, requireView().txt_description.text.toString().trim(), paymentList)
            val call: Call<ResultTask> = apiService.addPayment(apiToken, 5, lastTaskId, addPayment)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        // An invoice payment returns to the previous screen after saving. A
                        // standalone payment resets the form so another one can be entered.
                        if (invoiceId > 0){
                            MDToast.makeText(context, "پرداخت با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            mFragmentNavigation!!.popFragment()
                        } else {
                            // Clears the rows and resets the number, date, description, header
                            // type and selections to the same state as a fresh new payment.
                            paymentList.clear()
                            mAdapter.notifyDataSetChanged()
                            requireView().txt_number.setText(getLastPaymentNum.toString())
                            requireView().txt_number.clearFocus()
                            datePay = baseActivity!!.time
                            requireView().tv_date.text = baseActivity!!.getSolarDateText(datePay)
                            requireView().txt_description.text?.clear()

                            requireView().radio_contact.isChecked = true
                            type = 1
                            requireView().tv_account_title.text = "شخص"
                            requireView().tv_account_name.text = getString(R.string.selection)
                            requireView().linear_choose_detail.visibility = View.GONE
                            requireView().view_view1.visibility = View.GONE
                            requireView().findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
                            requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_contact_24dp))
                            resetValues()

                            // The list is hidden directly here instead of through emptyManager,
                            // since the rows were just cleared.
                            requireView().recycler_view.visibility = View.GONE
                            requireView().empty_view.visibility = View.VISIBLE

                            getTotal()
                            MDToast.makeText(context, "پرداخت با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()

                            if (openView)
                                // Opens the view screen for the highest payment_Id in the local
                                // tbl_Payments table, or 0 when the table has no rows.
                                mFragmentNavigation!!.pushFragment(PaymentViewFragment.newInstance(baseActivity!!.longForQuery("SELECT ifnull(max(`payment_Id`), 0) FROM `tbl_Payments`")))
                        }
                    } else {
                        // When the server reports a number error, the field is refilled with the
                        // next free number so the user can send again.
                        if (error == "number")
                            requireView().txt_number.setText(getLastPaymentNum.toString())
                    }
                }
            })
        }
    }

    /**
     * Loads the header of payment editId. The joins resolve the contact alias for the stored
     * detail id, the account name, and a detail name chosen by account_DetailType: contacts for 2
     * and 8, sources for 3 to 5, products for 6 and 7. Column 11 is the sum of the payment's
     * sub-payment prices.
     */
    private fun getDataForm() {
        val sql = "SELECT `payment`.`payment_Number`, `payment`.`payment_InvoiceId`, `payment`.`payment_AccountId`, `payment`.`payment_DetailId`, `payment`.`payment_Type`, `payment`.`payment_Description`, `payment`.`payment_Time`, `contact`.`contact_Alias`, ifnull(`account`.`account_Name`, ''), `account`.`account_DetailType`, ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias` WHEN `account`.`account_DetailType` IN (3, 4, 5) THEN `source`.`source_Name` WHEN `account`.`account_DetailType` IN (6, 7) THEN `product`.`product_Name` END, ''), `sub_payment`.`sum` FROM `tbl_Payments` `payment` LEFT JOIN (SELECT `account_Id`, `account_DetailType`, `account_Name` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `payment`.`payment_AccountId` LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `payment`.`payment_DetailId` LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `payment`.`payment_DetailId` LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `payment`.`payment_DetailId` LEFT JOIN (SELECT `sub_PaymentId`, ifnull(sum(`sub_Price`), 0) AS `sum` FROM `tbl_SubPayments` GROUP BY `sub_PaymentId`) `sub_payment` ON `sub_payment`.`sub_PaymentId` = `payment`.`payment_Id` WHERE `payment`.`payment_Id` = $editId"
        // The query goes straight to the shared database in BaseActivity.db. If that is null, no
        // header is loaded, but getSubDate still runs.
        val cur = BaseActivity.db?.rawQuery(sql, null)
        if (cur != null) {
            if (cur.count > 0) {
                if (cur.moveToFirst()) {
                    while (!cur.isAfterLast) {
                        // Columns by index: 0 number, 1 invoice id, 2 account id, 3 detail id, 4
                        // header type, 5 description, 6 time, 7 contact alias, 8 account name, 9
                        // detail type, 10 detail name, 11 sum.
                        invoiceId = cur.getLong(1)
                        requireView().findViewById<TextInputEditText>(R.id.txt_number).setText(cur.getLong(0).toString())
                        datePay = cur.getLong(6)
                        requireView().findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateText(cur.getLong(6))
                        requireView().findViewById<TextInputEditText>(R.id.txt_description).setText(cur.getString(5))

                        // The total is shown from the stored sum, because getSubDate loads the
                        // rows without calling getTotal.
                        requireView().findViewById<DrawMeTextView>(R.id.tv_total_price).text = "جمع : ${baseActivity!!.currency!!.getMoneyText(cur.getLong(11), true, false, false)}"

                        // For header type 1 the contact id is read from the detail column; for
                        // types 2 and 3 that column holds detailId next to accountId.
                        when (cur.getInt(4)) {
                            1 -> { // دریافت از شخص
                                type = 1
                                contactId = cur.getLong(3)
                                requireView().findViewById<RadioButton>(R.id.radio_contact).isChecked = true
                                requireView().findViewById<TextView>(R.id.tv_account_title).text = "شخص"
                                requireView().findViewById<TextView>(R.id.tv_account_name).text = cur.getString(7)
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                                requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_contact_24dp))
                            }
                            2 -> { // دریافت برای هزینه
                                type = 2
                                accountId = cur.getLong(2)
                                detailId = cur.getLong(3)
                                detailType = cur.getInt(9)
                                requireView().findViewById<RadioButton>(R.id.radio_cost).isChecked = true
                                requireView().findViewById<TextView>(R.id.tv_account_title).text = "هزینه"
                                requireView().findViewById<TextView>(R.id.tv_account_name).text = cur.getString(8)
                                // A detail type of 1 or lower hides the detail row and resets its
                                // label. Higher values show the row with the stored detail name.
                                if (cur.getInt(9) <= 1) {
                                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                                    requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                                } else {
                                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = cur.getString(10)
                                    requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                                }
                                requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chart_down_24dp))
                            }
                            3 -> { // دریافت برای حساب
                                type = 3
                                accountId = cur.getLong(2)
                                detailId = cur.getLong(3)
                                detailType = cur.getInt(9)
                                requireView().findViewById<RadioButton>(R.id.radio_account).isChecked = true
                                requireView().findViewById<TextView>(R.id.tv_account_title).text = "حساب"
                                requireView().findViewById<TextView>(R.id.tv_account_name).text = cur.getString(8)
                                if (cur.getInt(9) <= 1) {
                                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                                    requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                                } else {
                                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = cur.getString(10)
                                    requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                                }
                                requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_account_24dp))
                            }
                        }
                        cur.moveToNext()
                    }
                }
            }
        }
        cur?.close()

        // Rows are loaded only after the header, so the list fills into the header state set
        // above.
        getSubDate()
    }

    /**
     * Rows arrive in descending sub_Id order and each one is inserted at index 0, so the list ends
     * in ascending order. For example, ids 9, 7 and 3 arrive in that order and end up as 3, 7, 9.
     */
    private fun getSubDate() {
        val sql = "SELECT `sub_Id`, `sub_SourceId`, `sub_Price`, `sub_Reference`, `sub_WagePrice`, `sub_ChequePayTo`, `sub_ChequeNo`, `sub_ChequeBankId`, `sub_ChequeTime`, `sub_ChequeStatus`, `sub_SpendChequeId`, `sub_Type` FROM `tbl_SubPayments` WHERE `sub_PaymentId` = $editId ORDER BY `sub_Id` DESC;"
        val cur = BaseActivity.db?.rawQuery(sql, null)
        if (cur != null) {
            if (cur.count > 0) {
                if (cur.moveToFirst()) {
                    while (!cur.isAfterLast) {
                        // The list becomes visible before the first stored row is added, the same
                        // way the done handlers do it.
                        if (paymentList.size == 0) {
                            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                        }
                        // Column 11 (sub_Type) picks the row kind, and each kind copies only the
                        // columns it uses. Unlike new rows, these keep their stored sub_Id in the
                        // id slot.
                        when (cur.getInt(11)) {
                            1 -> {
                                paymentList.add(0, PaymentItems(1, cur.getLong(0), cur.getLong(1), cur.getLong(2), "", 0L, 0L, "", 0L, 0L, 0L, false))
                            }
                            2 -> {
                                paymentList.add(0, PaymentItems(2, cur.getLong(0), cur.getLong(1), cur.getLong(2), cur.getString(3), cur.getLong(4), 0L, "", 0L, 0L, 0L, false))
                            }
                            3 -> {
                                paymentList.add(0, PaymentItems(3, cur.getLong(0), cur.getLong(1), cur.getLong(2), "", 0L, 0L, "", 0L, 0L, 0L, false))
                            }
                            4 -> { // چک
                                // Cheque rows take their number, pay-to text, date and bank from
                                // columns 6, 5, 8 and 7; the last flag is true when
                                // sub_ChequeStatus is above 1.
                                paymentList.add(0, PaymentItems(4, cur.getLong(0), 0L, cur.getLong(2), "", 0L, cur.getLong(6), cur.getString(5), cur.getLong(8), cur.getLong(7), 0L, cur.getInt(9) > 1))
                            }
                            5 -> {
                                // A spent-cheque row keeps its price and the spent cheque id from
                                // column 10.
                                paymentList.add(0, PaymentItems(5, cur.getLong(0), 0L, cur.getLong(2), "", 0L, 0L, "", 0L, 0L, cur.getLong(10), false))
                            }
                            6 -> {
                                paymentList.add(0, PaymentItems(6, cur.getLong(0), cur.getLong(1), cur.getLong(2), cur.getString(3), 0L, 0L, "", 0L, 0L, 0L, false))
                            }
                        }
                        mAdapter.notifyItemChanged(0)
                        cur.moveToNext()
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged()

        cur?.close()
    }

    /**
     * Reads sub_Price from tbl_SubReceives for the row whose sub_Id equals id. It returns 0 when
     * no row matches or the database is null, and if several rows match, the last one read wins.
     */
    private fun getChequePrice(id: Long): Long {
        var price: Long = 0
        val query = "SELECT `sub_Price` FROM `tbl_SubReceives` WHERE `sub_Id` = $id"
        val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    price = cursor.getLong(0)
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()
        return price
    }

    /**
     * Returns true when any row already carries this spent-cheque id. onActivityResult uses it to
     * refuse adding the same received cheque twice.
     */
    private fun hasSpendCheque(id: Long): Boolean {
        var result = false
        for (i in 0 until paymentList.size) {
            val pay = paymentList[i]
            if (id == pay.spendChequeId) {
                result = true
            }
        }
        return result
    }

    /**
     * Sums the prices of all rows, like getTotal, but returns the value without touching the
     * screen. The new-row fabs use it to compute the remaining invoice amount.
     */
    private fun getSumTotal(): Long {
        var sumTotal: Long = 0
        for (i in 0 until paymentList.size) {
            val pay = paymentList[i]
            sumTotal += pay.price
        }
        return sumTotal
    }

    /**
     * Loads the invoice's contact, number, type and total, plus the amount already paid against
     * it. For example, cart lines of 300000 and 150000 plus a transportation price of 50000 give
     * an invoiceTotal of 500000.
     */
    private fun getInvoiceData() {
        val query = "SELECT `invoice`.`invoice_Id`, `invoice`.`invoice_ContactId`, `invoice`.`invoice_Number`, `invoice`.`invoice_Type`, `cart`.`total` + `invoice`.`invoice_TransportationPrice`, `sub_payment`.`total_reg` FROM `tbl_Invoices` `invoice` LEFT JOIN (SELECT `cart_InvoiceId`, ifnull(sum(`cart_TotalPrice`), 0) AS `total` FROM `tbl_Cart` GROUP BY `cart_InvoiceId`) `cart` ON `cart`.`cart_InvoiceId` = `invoice`.`invoice_Id` LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) AS `total_reg` FROM `tbl_SubPayments` GROUP BY `sub_InvoiceId`) `sub_payment` ON `sub_payment`.`sub_InvoiceId` = `invoice`.`invoice_Id` WHERE `invoice`.`invoice_Id` = $invoiceId;"
        val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    contactId = cursor.getLong(1)
                    invoiceNum = cursor.getLong(2)
                    invoiceType = cursor.getInt(3)
                    invoiceTotal = cursor.getLong(4)
                    // total_reg sums every sub-payment stored for this invoice, regardless of
                    // which payment it belongs to.
                    invoicePaymentReg = cursor.getLong(5)
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()
    }

    // Next payment number; when no payment exists yet the numbering starts at 1001
    val getLastPaymentNum: Long get() {
        // Any positive maximum replaces the 1000 base. For example, a highest stored number of
        // 1234 gives 1235, and a highest stored number of 57 gives 58.
        var sumTotal: Long = 1000
        val cursor: Cursor? = BaseActivity.db?.rawQuery("SELECT max(`payment_Number`) FROM `tbl_Payments`;", null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    if (cursor.getLong(0)>0) {
                        sumTotal = cursor.getLong(0)
                    }
                    cursor.moveToNext()
                }
            }
        }

        cursor?.close()

        return ++sumTotal
    }

    /**
     * Only RESULT_OK with an Intent is handled, so backing out of a picker leaves the previous
     * choice. Each branch writes the returned id or amount into the field that the matching done
     * handler or done() reads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestPriceCheque) {
                val price = data.getLongExtra("result", 0)
                // A calculator result of 0 puts the placeholder back, and the done handler then
                // treats the price as missing.
                if (price == 0.toLong()) {
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = getString(R.string.set)
                } else {
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }
            } else if (requestCode == requestPrice) {
                val price = data.getLongExtra("result", 0)
                if (price == 0.toLong()) {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = getString(R.string.set)
                } else {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }
            } else if (requestCode == requestWagePrice) {
                val price = data.getLongExtra("result", 0)
                if (price == 0.toLong()) {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)
                } else {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }

            } else if (requestCode == requestPriceCostContact) {
                val price = data.getLongExtra("result", 0)
                if (price == 0.toLong()) {
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text = getString(R.string.set)
                } else {
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }
            } else if (requestCode == requestContact) {
                // Sets the header contact for type 1 and shows its name. The cheque fab will later
                // pre-fill pay-to with this contact's name.
                contactId = data.getLongExtra("contact_id", 0)
                requireView().findViewById<TextView>(R.id.tv_account_name).text = baseActivity!!.helper!!.getContactName(contactId)
            } else if (requestCode == requestCash) {
                // Cash, bank and wallet sources all end up here or in the next branch, which
                // behave the same way.
                sourceId = data.getLongExtra("source_id", 0)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = baseActivity!!.helper!!.getSourceName(sourceId)

            } else if (requestCode == requestBank) {
                sourceId = data.getLongExtra("source_id", 0)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = baseActivity!!.helper!!.getSourceName(sourceId)
            } else if (requestCode == requestCostContact) {
                // Writes only the contact dialog's contact; the header's contactId is left
                // unchanged.
                costContactId = data.getLongExtra("contact_id", 0)
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text = baseActivity!!.helper!!.getContactName(costContactId)
            } else if (requestCode == requestChequeBank) {
                bankChequeId = data.getLongExtra("source_id", 0)
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_bank).text = baseActivity!!.helper!!.getSourceName(bankChequeId)
            } else if (requestCode == requestSpendCheque) {
                // A cheque that is already in the list is rejected with a message, and the list is
                // left unchanged.
                val spendChequeId = data.getLongExtra("cheque_id", 0)

                if (hasSpendCheque(spendChequeId)) {
                    MDToast.makeText(context, "این چک قبلا به لیست پرداخت اضافه شده است", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }
                if (paymentList.size == 0) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                }
                // The new type 5 row takes its price from tbl_SubReceives and stores the chosen
                // cheque id in the spent-cheque slot.
                paymentList.add(0, PaymentItems(5, 0, 0, getChequePrice(spendChequeId), "", 0, 0, "", 0, 0, spendChequeId, false))
                mAdapter.notifyItemChanged(0)
                mAdapter.notifyDataSetChanged()
                getTotal()
            } else if (requestCode == requestAccount) {
                // A new account clears detailId, because a detail picked for the previous account
                // may not fit. The detail row is shown or hidden from the returned detail_type.
                accountId = data.getLongExtra("account_id", 0)
                requireView().findViewById<TextView>(R.id.tv_account_name).text = baseActivity!!.helper!!.getAccountName(accountId)
                detailId = 0
                val bundle = data.extras
                // The extras are read through a bundle with a default of 0. A missing detail_type
                // therefore hides the detail row.
                detailType = bundle!!.getInt("detail_type", 0)
                if (detailType == 0 || detailType == 1) {
                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                    requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                }
            } else if (requestCode == requestDetail) {
                // Both detail choosers are contact choosers, so the id is read from the contact_id
                // extra. The label then comes from getDetailName with the current detailType.
                detailId = data.getLongExtra("contact_id", 0)
                requireView().findViewById<TextView>(R.id.tv_detail_name).text = baseActivity!!.helper!!.getDetailName(detailId, detailType)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_done_view, menu)

        // For edits and invoice payments, the first menu item is turned into a plain save button
        // and the second is hidden, so done() can only be called with one of the two openView
        // values.
        if (editId > 0 || invoiceId > 0) {
            menu.getItem(0).icon = AppCompatResources
                .getDrawable(requireContext(), R.drawable.ic_toolbar_done)
            menu.getItem(0).title = "ثبت"
            menu.getItem(1).isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }


    /**
     * The back press is handled in three steps: an open floating menu is closed first; then a new
     * payment with rows shows a snackbar whose action leaves without saving; otherwise
     * BaseFragment decides. The first two steps return false.
     */
    override fun onBackPressed(): Boolean {
        if (requireView().findViewById<FloatingActionMenu>(R.id.fab_add).isOpened) {
            requireView().findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
            return false
        } else if (paymentList.size > 0 && editId == 0L) {
            Snackbar.make(requireActivity()
                .findViewById(android.R.id.content), "اطلاعات وارد شده را ثبت نکرده اید", Snackbar.LENGTH_LONG)
                .setAction(
                    "خروج بدون ذخیره",
                    View.OnClickListener {
                        // The snackbar action pops back to the invoice screen for invoice
                        // payments, and otherwise finishes the activity with a fade-out
                        // transition.
                        if (invoiceId > 0)
                            mFragmentNavigation!!.popFragment()
                        else {
                            requireActivity().finish()
                            requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                        }
                    }
                )
                .apply {
                    // Styles the snackbar with the accent background, the main color for the
                    // action, and right-to-left white text at 13sp.
                    view.setBackgroundResource(R.color.colorAccent)
                    setActionTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
                    val textView =
                        view.findViewById<TextView>(R.id.snackbar_text)
                    textView.apply {
                        layoutDirection = View.LAYOUT_DIRECTION_RTL
                        textSize = 13.0f
                        setTextColor(Color.WHITE)
                    }
                    show()
                }
            return false
        } else return super.onBackPressed()
    }

    /**
     * The up arrow uses the same unsaved-rows warning as back but does not check the floating
     * menu. Without a warning, a new invoice payment pops back, and anything else finishes the
     * activity; the fade transition is used only for new payments.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (paymentList.size > 0 && editId == 0L) {
                    Snackbar.make(
                        requireActivity()
                            .findViewById(android.R.id.content), "اطلاعات وارد شده را ثبت نکرده اید", Snackbar.LENGTH_LONG)
                        .setAction(
                            "خروج بدون ذخیره",
                            View.OnClickListener {
                                if (invoiceId > 0)
                                    mFragmentNavigation!!.popFragment()
                                else {
                                    requireActivity().finish()
                                    requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)

                                }
                            }
                        )
                        .apply {
                            view.setBackgroundResource(R.color.colorAccent)
                            setActionTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
                            val textView =
                                view.findViewById<TextView>(R.id.snackbar_text)
                            textView.apply {
                                layoutDirection = View.LAYOUT_DIRECTION_RTL
                                textSize = 13.0f
                                setTextColor(Color.WHITE)
                            }
                        }
                        .show()
                } else if (invoiceId > 0 && editId == 0L)
                    mFragmentNavigation!!.popFragment()
                else {
                    requireActivity().finish()
                    if (editId == 0L)
                        requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                }
                return true
            }
            // action_done sends with openView true, so after a standalone add the saved payment's
            // view is opened.
            R.id.action_done -> {
                done(true)
            }
            // action_done_view sends with openView false, so after a standalone add the form is
            // reset with no view opened.
            R.id.action_done_view -> {
                done(false)
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
