/*
 * Runs the screen for entering or editing one receive: a header (number, date, description, and a
 * party chosen as a person, an income account or another account, with an optional detail) plus a
 * list of sub-rows for cash, bank, wallet, cheque and contact payments. onAttach builds three
 * reusable dialogs and the adapter over receiveList. onViewCreated wires each dialog's buttons so
 * that a confirmed dialog writes a ReceiveItems row into receiveList, at the top or at
 * editPosition. Chooser screens started with startForResult report back through onActivityResult,
 * which fills the shared id fields and labels. In edit mode getDataForm and getSubDate rebuild the
 * form from the local database, and done sends AddReceive or EditReceive to the server.
 */
package com.finance.ino.movement.receive.operation

import android.annotation.SuppressLint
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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.account.AccountChooseFragment
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ReceiveItems
import com.finance.ino.movement.receive.view.ReceiveViewFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.body.AddReceive
import com.finance.ino.server.body.EditReceive
import com.finance.ino.source.fragment.BankFragment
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
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

/**
 * The fields below are shared state between the click handlers, the dialogs and onActivityResult.
 * For example, sourceId is written by a chooser result and read later by the money dialog's done
 * button, so every dialog opener resets these ids before showing its dialog.
 */
class OperationReceiveFragment : BaseFragment() {

    /**
     * type also decides which chooser linear_choose_account opens, which header checks done()
     * runs, and which party id fields are sent to the server.
     */
    var type: Int = 1 // 1 => دریافت از شخص, 2 => دریافت از درآمد, 3 => دریافت از حساب
    private var bankImage = ""
    /**
     * The receive date as a time value. It is shown through getSolarDateText, checked against the
     * fiscal year in done(), and sent in both request bodies; edit mode overwrites it from the
     * stored receive_Time.
     */
    var dateRec: Long = 0
    /**
     * The due date of the cheque being entered. The cheque opener resets it to 0, and the cheque
     * done button refuses a row while it is still 0.
     */
    var dateCheque: Long = 0
    /**
     * The cash box, bank or wallet chosen in the money dialog. A value of 0 means nothing is
     * chosen yet, and the money done button then shows an error instead of adding a row.
     */
    private var sourceId: Long = 0
    private var sourceType: Int = 0 // 1 => صندوق, 2 => بانک, 3 => تنخواه گردان
    /**
     * The detail kind of the chosen account, taken from the account chooser result or from
     * account_DetailType in edit mode. Values 2 and 8 require a detailId before done() will
     * submit; 0 and 1 hide the detail row.
     */
    private var detailType: Int = 0
    private var detailId: Long = 0
    /**
     * A value above 0 switches the whole screen to edit mode. The record is loaded from the
     * database, the number field becomes required, and done() sends EditReceive instead of
     * AddReceive.
     */
    private var editId: Long = 0
    /**
     * The header person for type 1. It is set by the contact chooser, by getInvoiceData from the
     * invoice's contact, or from receive_DetailId in edit mode. The cheque opener also uses it to
     * prefill the cheque payer.
     */
    private var contactId: Long = 0
    /**
     * The cheque payer. It stays 0 until chosen, and 0 blocks the cheque done button.
     */
    private var chequeContactId: Long = 0

    /**
     * The person attached to a type 5 contact row, which can only be added from the contact
     * dialog.
     */
    private var incomeContactId: Long = 0
    private var accountId: Long = 0

    /**
     * The invoice values filled by getInvoiceData. invoiceTotal and invoiceReceiveReg feed the
     * suggested remaining amount in each dialog.
     */
    private var invoiceTotal: Long = 0
    private var invoiceNum: Long = 0
    private var invoiceReceiveReg: Long = 0
    private var invoiceType: Int = 0
    private var invoiceId: Long = 0

    /**
     * These dialogs are created once in onAttach and reused. Each opener must therefore clear or
     * refill every field it shows, or values from the previous row would remain.
     */
    private lateinit var dialogContact: AlertDialog
    private lateinit var dialogMoney: AlertDialog
    private lateinit var dialogCheque: AlertDialog

    private lateinit var mAdapter: OperationReceiveAdapter
    /**
     * The rows shown by mAdapter, with the newest added row at index 0. getTotal, getSumTotal and
     * done() all read this list directly.
     */
    private val receiveList = ArrayList<ReceiveItems>()
    /**
     * Index of the row being edited, or -1 when the next dialog confirmation should insert a new
     * row. Each FAB opener resets it to -1, and showDialogEdit sets it.
     */
    private var editPosition = -1

    lateinit var dialogViewCheque: View
    private lateinit var dialogViewContact: View
    private lateinit var dialogViewMoney: View

    /**
     * These request codes match each startForResult call to its branch in onActivityResult.
     * requestBank is reused for both the bank and the wallet source choosers, because both only
     * set sourceId.
     */
    private val requestContact = 1
    private val requestCash = 2
    private val requestBank = 3
    private val requestAccount = 4
    private val requestBankName = 5
    private val requestPriceCheque = 6
    private val requestPrice = 7
    private val requestWagePrice = 8
    private val requestChequeContact = 9
    private val requestDetail = 10
    private val requestIncomeContact = 11

    private val requestPriceIncomeContact = 12

    /**
     * Dialog views and the adapter are built here, before onViewCreated, because onViewCreated
     * attaches listeners to views inside dialogViewMoney, dialogViewCheque and dialogViewContact.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        // Default receive date for a new receive. In edit mode getDataForm replaces it with the
        // stored time.
        dateRec = getBaseActivity()!!.getTime()

        // Each dialog gets its own builder so every AlertDialog owns exactly one inflated view.
        var builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewMoney = View.inflate(context, R.layout.dialog_add_money, null)
        builder.setView(dialogViewMoney)
        dialogMoney = builder.create()

        builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewCheque = View.inflate(context, R.layout.dialog_add_rec_cheque, null)
        builder.setView(dialogViewCheque)
        dialogCheque = builder.create()

        builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewContact = View.inflate(context, R.layout.dialog_add_contact, null)
        builder.setView(dialogViewContact)
        dialogContact = builder.create()

        // The adapter is constructed over receiveList, and later code mutates receiveList and then
        // calls the adapter's notify methods.
        mAdapter = OperationReceiveAdapter(receiveList, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_operation_receive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads the app bar by the status bar height so the toolbar sits below it.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "دریافت وجه / چک"

        // Both ids default to 0 when missing, which means a plain new receive with no invoice.
        invoiceId = requireArguments().getLong("invoice_id", 0)
        editId = requireArguments().getLong("edit_id", 0)

        view.findViewById<TextInputEditText>(R.id.txt_description).addTextChangedListener(CustomEditText(view.findViewById<TextInputEditText>(R.id.txt_description)))

        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).addTextChangedListener(CustomEditText(dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank)))
        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch).addTextChangedListener(CustomEditText(dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch)))

        val fabMenu = view.findViewById<FloatingActionMenu>(R.id.fab_add)
        fabMenu.setClosedOnTouchOutside(true)

        // The list starts hidden behind the empty view. The first added row, or getSubDate, swaps
        // them.
        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        view.findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Edit mode loads everything from the database. The else branch prepares a blank
        // person-mode receive with the next free number.
        if (editId > 0) {
            view.findViewById<TextView>(R.id.toolbar_title).text = "ویرایش دریافت"
            getDataForm()
        } else {
            type = 1
            view.findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateText(dateRec)
            view.findViewById<TextView>(R.id.tv_account_title).text = "شخص"
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE

            // getLastReceiveNum runs a query on each access. For example, if the largest stored
            // number is 1042, the field shows 1043.
            view.findViewById<TextInputEditText>(R.id.txt_number).setText(getLastReceiveNum.toString())

            view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
            getTotal()
        }

        // This check runs after getDataForm, which can overwrite invoiceId from receive_InvoiceId.
        // An edited receive linked to an invoice therefore also gets the invoice layout. That
        // layout hides the type choice and party rows, because the invoice fixes the contact.
        if (invoiceId > 0) {
            getInvoiceData()
            // The invoice title is used only for a new receive, so the edit title set above is
            // kept.
            if (editId == 0L)
                view.findViewById<TextView>(R.id.toolbar_title).text = "دریافت وجه فاکتور"
            view.findViewById<SegmentedGroup>(R.id.group_type).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.linear_choose_account).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE
            view.findViewById<View>(R.id.view_view2).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
        }

        view.findViewById<LinearLayout>(R.id.linear_number).setOnClickListener {
            showSoftInput(view.findViewById(R.id.txt_number))
        }

        KeyboardVisibilityEvent.setEventListener(getActivity(), ClearFocusOnKeyboardHide(view))

        // When the number field loses focus empty in new mode, it is refilled with the next
        // number; in edit mode a blank number is left for done() to reject.
        view.findViewById<TextInputEditText>(R.id.txt_number).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    if (view.findViewById<TextInputEditText>(R.id.txt_number).text!!.isBlank() && editId == 0L) {
                        view.findViewById<TextInputEditText>(R.id.txt_number).setText(getLastReceiveNum.toString())
                    }
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.linear_date).setOnClickListener(RecDateClickListener(this, view))

        // Opens the money dialog for a new cash row. sourceType selects the cash chooser and the
        // cash validation branch in the done button, and clearing sourceId forces a fresh choice.
        view.findViewById<FloatingActionButton>(R.id.fab_cash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sourceType = 1
                sourceId = 0
                editPosition = -1

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.cash)
                dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.cash)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = getString(R.string.selection)

                // For an invoice the price is prefilled with what is still unpaid. Example in new
                // mode: total 1000, already registered 400, rows on screen 100, stored rows of
                // this receive 0, giving 1000 - 400 - 100 + 0 = 500. A result of 0 or less shows
                // the set placeholder instead.
                if (invoiceId > 0) {
                    // getSumReceiveReg adds back the stored sub-rows of this receive. In edit mode
                    // the loaded list already counts those rows in getSumTotal.
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getSumTotal + getSumReceiveReg()
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).setText(if (getLastPrice > 0) getBaseActivity()!!.currency!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
                } else {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = getString(R.string.set)
                }

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)

                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text?.clear()

                // Cash rows have no receipt reference or wage fee, so those rows are hidden. The
                // done button also writes "" and 0 for them in cash mode.
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE

                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_safe_box_24dp))

                dialogMoney.show()
                fabMenu.close(true)
            }
        })

        // The bank variant of the money dialog. It differs from cash by showing the receipt
        // reference and wage fee fields, which only bank rows store.
        view.findViewById<FloatingActionButton>(R.id.fab_bank).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sourceType = 2
                sourceId = 0
                editPosition = -1

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.bank)
                dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.bank)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = getString(R.string.selection)

                if (invoiceId > 0) {
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getSumTotal + getSumReceiveReg()
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).setText(if (getLastPrice > 0) getBaseActivity()!!.currency!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
                } else {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = getString(R.string.set)
                }

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)

                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text?.clear()

                // view_wage_price is not made visible again here; only the cash and wallet openers
                // and showDialogEdit change its visibility.
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.VISIBLE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.VISIBLE

                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))

                dialogMoney.show()
                fabMenu.close(true)
            }
        })

        view.findViewById<FloatingActionButton>(R.id.fab_wallet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The wallet variant behaves like cash, with reference and wage fields hidden and
                // not stored.
                sourceType = 3
                sourceId = 0
                editPosition = -1

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.wallet)
                dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.wallet)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = getString(R.string.selection)

                if (invoiceId > 0) {
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getSumTotal + getSumReceiveReg()
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).setText(if (getLastPrice > 0) getBaseActivity()!!.currency!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
                } else {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = getString(R.string.set)
                }

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)

                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text?.clear()

                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE

                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_wallet_24dp))

                dialogMoney.show()
                fabMenu.close(true)
            }
        })

        // Opens the cheque dialog for a new row and clears every cheque field, because the dialog
        // is reused across rows.
        view.findViewById<FloatingActionButton>(R.id.fab_cheque).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editPosition = -1
                dateCheque = 0L
                chequeContactId = 0L
                // When a header person is already chosen, it becomes the default cheque payer; the
                // user can still pick another through linear_cheque_contact.
                if (contactId > 0) {
                    chequeContactId = contactId
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_contact).text = getBaseActivity()!!.helper!!.getContactName(contactId)
                } else
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_contact).text = getString(R.string.selection)

                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text = getString(R.string.selection)

                // Clears error states left by a previous failed validation in this reused dialog.
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).isErrorEnabled = false
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false

                if (invoiceId > 0) {
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getSumTotal + getSumReceiveReg()
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).setText(if (getLastPrice > 0) getBaseActivity()!!.currency!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
                } else {
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = getString(R.string.set)
                }

                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text?.clear()
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text?.clear()
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch).text?.clear()
                dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_sign_bank_not_selected))
                // An empty bankImage makes validateChequeBank fail until a bank is picked through
                // img_bank.
                bankImage = ""

                dialogCheque.show()
                fabMenu.close(true)
            }
        })

        // The contact button is visible only in income mode (type 2). It adds a type 5 row that
        // records money received from a person against the income.
        view.findViewById<FloatingActionButton>(R.id.fab_contact).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text = getString(R.string.selection)

                incomeContactId = 0L
                editPosition = -1

                if (invoiceId > 0) {
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getSumTotal + getSumReceiveReg()
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).setText(if (getLastPrice > 0) getBaseActivity()!!.currency!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
                } else {
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text = getString(R.string.set)
                }

                dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt).text?.clear()

                dialogContact.show()
                fabMenu.close(true)
            }
        })

        // Switching to contact mode drops rows matched by ItemTypeFiveFilter. The totals and
        // the empty view are then recomputed, so the screen stays consistent with the list.
        view.findViewById<RadioButton>(R.id.radio_contact).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                type = 1
                view.findViewById<TextView>(R.id.tv_account_title).text = "شخص"
                view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
                view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                view.findViewById<View>(R.id.view_view1).visibility = View.GONE
                view.findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_contact_24dp))
                view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
                resetValues()
                receiveList.removeAll(ItemTypeFiveFilter)
                mAdapter.notifyDataSetChanged()
                getTotal()
                emptyManager()
            }
        })

        // Income mode shows the contact button. Unlike the other two modes, it keeps the existing
        // rows, including any type 5 rows.
        view.findViewById<RadioButton>(R.id.radio_income).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                type = 2
                view.findViewById<TextView>(R.id.tv_account_title).text = "درآمد"
                view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
                view.findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                view.findViewById<View>(R.id.view_view1).visibility = View.GONE
                if (view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility == View.GONE)
                    view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chart_up_24dp))
                // resetValues clears contactId, accountId and the detail selection, so an id
                // picked in a previous mode is not sent with the new type.
                resetValues()
            }
        })

        // Account mode hides the contact FAB and drops rows matched by ItemTypeFivePredicate
        // before recomputing totals.
        view.findViewById<RadioButton>(R.id.radio_account).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                type = 3
                view.findViewById<TextView>(R.id.tv_account_title).text = "حساب"
                view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
                view.findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                view.findViewById<View>(R.id.view_view1).visibility = View.GONE
                view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
                view.findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_account_24dp))
                resetValues()
                receiveList.removeAll(ItemTypeFivePredicate)
                mAdapter.notifyDataSetChanged()
                getTotal()
                emptyManager()
            }
        })

        view.findViewById<LinearLayout>(R.id.linear_choose_account).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Person mode picks a contact; the income and other-account modes open the account
                // chooser with a different filter string and the current accountId.
                when (type) {
                    1 -> startForResult(ContactChooseFragment.newInstance(""), requestContact)
                    2 -> startForResult(AccountChooseFragment.newInstance("income", accountId), requestAccount)
                    3 -> startForResult(AccountChooseFragment.newInstance("other", accountId), requestAccount)
                }
            }
        })

        view.findViewById<LinearLayout>(R.id.linear_choose_detail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only detail types 2 and 8 open a contact chooser here, the second filtered by
                // "shareholder"; done() requires a detail for exactly these two types.
                when (detailType) {
                    2 -> startForResult(ContactChooseFragment.newInstance(""), requestDetail)
                    8 -> startForResult(ContactChooseFragment.newInstance("shareholder"), requestDetail)
                }
            }
        })


        view.findViewById<NestedScrollView>(R.id.scroll_main).setOnScrollChangeListener(FabScrollListener(view))

        dialogViewMoney.findViewById<DrawMeButton>(R.id.btn_money_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogMoney.dismiss()
            }
        })
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_name).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The chooser filter follows sourceType. The wallet reuses requestBank because
                // onActivityResult handles both by storing sourceId.
                when (sourceType) {
                    1 -> startForResult(SourceChooseFragment.newInstance("cash"), requestCash)
                    2 -> startForResult(SourceChooseFragment.newInstance("bank"), requestBank)
                    3 -> startForResult(SourceChooseFragment.newInstance("wallet"), requestBank)
                }
            }
        })
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_price).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The calculator is seeded with the digits of the current label. Example: a label
                // 1,250,000 loses every non-digit run and becomes 1250000, and the placeholder
                // text collapses to whatever digits it has.
                startForResult(CalculatorFragment.newInstance(dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text.toString().replace("\\D+".toRegex(), "").trim(), "مبلغ"), requestPrice)
            }
        })
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startForResult(CalculatorFragment.newInstance(dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text.toString().replace("\\D+".toRegex(), "").trim(), "کارمزد خدمات بانکی"), requestWagePrice)
            }
        })
        // Builds a cash, bank or wallet row from the dialog. It checks that a source was chosen,
        // then that the price is non-zero, per source type; a failed check returns early with the
        // dialog still open.
        dialogViewMoney.findViewById<DrawMeButton>(R.id.btn_money_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Labels still showing the set placeholder count as 0. Otherwise the formatted
                // money text is stripped to its digits before toLong.
                val price = if (dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text.toString().trim() == getString(R.string.set))
                    "0"
                else
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text.toString().replace("\\D+".toRegex(), "").trim()

                val priceTotal = price.toLong()

                val wagePrice = if (dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text.toString().trim() == getString(R.string.set))
                    "0"
                else
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text.toString().replace("\\D+".toRegex(), "").trim()

                val wagePriceTotal = wagePrice.toLong()

                when (sourceType) {
                    1 -> {
                        if (sourceId == 0L) {
                            MDToast.makeText(getContext(), "صندوق را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            return
                        }
                        if (priceTotal == 0L) {
                            MDToast.makeText(getContext(), "مبلغ را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            return
                        }
                        // editPosition -1 inserts the row at the top of the list. Any other value
                        // replaces the row that showDialogEdit opened, so the row count does not
                        // change on edit.
                        if (editPosition == -1) {
                            // Only the first insertion needs to swap the empty view for the list.
                            if (receiveList.size == 0) {
                                view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                            }
                            // New rows carry 0 as their second argument, the slot getSubDate fills
                            // with sub_Id for stored rows.
                            receiveList.add(0, ReceiveItems(1, 0, sourceId, priceTotal, "", 0L, 0L, 0L, 0L, "", "", "", false))
                            mAdapter.notifyItemChanged(0)
                        } else {
                            receiveList[editPosition] = ReceiveItems(1, 0, sourceId, priceTotal, "", 0L, 0L, 0L, 0L, "", "", "", false)
                        }
                        // The full refresh after either path also redraws rows shifted by the
                        // insert at index 0. getTotal then recomputes the total label from the
                        // updated list.
                        mAdapter.notifyDataSetChanged()
                        dialogMoney.dismiss()
                        getTotal()
                    }
                    2 -> {
                        if (sourceId == 0L) {
                            MDToast.makeText(getContext(), "بانک را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            return
                        }
                        if (priceTotal == 0L) {
                            MDToast.makeText(getContext(), "مبلغ را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            return
                        }
                        if (editPosition == -1) {
                            if (receiveList.size == 0) {
                                view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                            }
                            // Bank rows are the only money rows that keep the receipt reference
                            // and the parsed wage fee.
                            receiveList.add(0, ReceiveItems(2, 0, sourceId, priceTotal, dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text.toString().trim(), wagePriceTotal, 0L, 0L, 0L, "", "", "", false))
                            mAdapter.notifyItemChanged(0)
                        } else {
                            receiveList[editPosition] = ReceiveItems(2, 0, sourceId, priceTotal, dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text.toString().trim(), wagePriceTotal, 0L, 0L, 0L, "", "", "", false)
                        }
                        mAdapter.notifyDataSetChanged()
                        dialogMoney.dismiss()
                        getTotal()
                    }
                    3 -> {
                        if (sourceId == 0L) {
                            MDToast.makeText(getContext(), "تنخواه گردان را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            return
                        }
                        if (priceTotal == 0L) {
                            MDToast.makeText(getContext(), "مبلغ را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            return
                        }
                        if (editPosition == -1) {
                            if (receiveList.size == 0) {
                                view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                            }
                            receiveList.add(0, ReceiveItems(3, 0, sourceId, priceTotal, "", 0L, 0L, 0L, 0L, "", "", "", false))
                            mAdapter.notifyItemChanged(0)
                        } else {
                            receiveList[editPosition] = ReceiveItems(3, 0, sourceId, priceTotal, "", 0L, 0L, 0L, 0L, "", "", "", false)
                        }
                        mAdapter.notifyDataSetChanged()
                        dialogMoney.dismiss()
                        getTotal()
                    }
                }

            }
        })

        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_price).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startForResult(CalculatorFragment.newInstance(dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString().replace("\\D+".toRegex(), "").trim(), "مبلغ چک"), requestPriceCheque)
            }
        })
        dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startForResult(BankFragment.newInstance(), requestBankName)
            }
        })
        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_date).setOnClickListener(ChequeDateClickListener(this))
        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_contact).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startForResult(ContactChooseFragment.newInstance(""), requestChequeContact)
            }
        })
        dialogViewCheque.findViewById<DrawMeButton>(R.id.btn_cheque_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Checks run in this order: payer, due date, price, cheque number, then bank name
                // and bank image. The first failure returns with the dialog left open.
                val price = if (dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString().trim() == getString(R.string.set))
                    "0"
                else
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString().replace("\\D+".toRegex(), "").trim()

                val priceTotal = price.toLong()
                if (chequeContactId == 0L) {
                    MDToast.makeText(getContext(), "پرداخت کننده چک را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }
                if (dateCheque == 0L) {
                    MDToast.makeText(getContext(), "تاریخ سررسید چک را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }
                if (priceTotal == 0L) {
                    MDToast.makeText(getContext(), "مبلغ چک را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }
                // Both validators mark the failing field and move focus to it, so the user sees
                // which field blocked the row.
                if (!validateChequeNo())
                    return
                if (!validateChequeBank())
                    return
                if (editPosition == -1) {
                    if (receiveList.size == 0) {
                        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                    }
                    // Cheque rows carry 0 as sourceId. Their cheque fields follow the same
                    // argument order getSubDate uses: payer, number, due date, bank, branch, bank
                    // image. A new cheque gets false for the last flag.
                    receiveList.add(0, ReceiveItems(4, 0, 0,
                            priceTotal, "", 0L, chequeContactId,
                            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString().trim().toLong(),
                            dateCheque,
                            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text.toString().trim(),
                            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch).text.toString().trim(),
                            bankImage, false))
                    mAdapter.notifyItemChanged(0)
                } else {
                    // Editing a cheque rebuilds the row from the dialog, so the last flag is reset
                    // to false even if the stored row had it set.
                    receiveList[editPosition] = ReceiveItems(4, 0, 0,
                            priceTotal, "", 0L, chequeContactId,
                            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString().trim().toLong(),
                            dateCheque,
                            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text.toString().trim(),
                            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch).text.toString().trim(),
                            bankImage, false)
                }
                mAdapter.notifyDataSetChanged()
                dialogCheque.dismiss()
                getTotal()
            }
        })
        dialogViewCheque.findViewById<DrawMeButton>(R.id.btn_cheque_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogCheque.dismiss()
            }
        })

        dialogViewContact.findViewById<LinearLayout>(R.id.linear_contact_name).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startForResult(ContactChooseFragment.newInstance(""), requestIncomeContact)
            }
        })
        dialogViewContact.findViewById<LinearLayout>(R.id.linear_contact_price).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startForResult(CalculatorFragment.newInstance(dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text.toString().replace("\\D+".toRegex(), "").trim(), "مبلغ"), requestPriceIncomeContact)
            }
        })
        // Builds a type 5 row that stores the chosen person in the sourceId slot and the receipt
        // text as its reference. The person and a non-zero price are required.
        dialogViewContact.findViewById<DrawMeButton>(R.id.btn_contact_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val price = if (dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text.toString().trim() == getString(R.string.set))
                    "0"
                else
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text.toString().replace("\\D+".toRegex(), "").trim()

                val priceTotal = price.toLong()

                if (incomeContactId == 0L) {
                    MDToast.makeText(getContext(), "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }
                if (priceTotal == 0L) {
                    MDToast.makeText(getContext(), "مبلغ را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }
                if (editPosition == -1) {
                    if (receiveList.size == 0) {
                        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                    }
                    receiveList.add(0, ReceiveItems(5, 0, incomeContactId, priceTotal, dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt).text.toString().trim(), 0L, 0L, 0L, 0L, "", "", "", false))
                    mAdapter.notifyItemChanged(0)
                } else {
                    receiveList[editPosition] = ReceiveItems(5, 0, incomeContactId, priceTotal, dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt).text.toString().trim(), 0L, 0L, 0L, 0L, "", "", "", false)
                }
                mAdapter.notifyDataSetChanged()
                dialogContact.dismiss()
                getTotal()
            }
        })
        dialogViewContact.findViewById<DrawMeButton>(R.id.btn_contact_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogContact.dismiss()
            }
        })

        // Tapping a row reopens the dialog that matches its type, filled with that row's values,
        // for replacement.
        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                showDialogEdit(position)
            }
        })
        mAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Each view type only reacts to its own delete button id. Other child clicks fall
                // through without effect, and after a delete the total and the empty view are
                // recomputed.
                if (adapter.getItemViewType(position) == 1) {
                    if (view.id == R.id.btn_money_delete) {
                        adapter.data.removeAt(position)
                        adapter.notifyDataSetChanged()
                        getTotal()
                        emptyManager()
                    }
                } else if (adapter.getItemViewType(position) == 2) {
                    if (view.id == R.id.btn_bank_delete) {
                        adapter.data.removeAt(position)
                        adapter.notifyDataSetChanged()
                        getTotal()
                        emptyManager()
                    }
                } else if (adapter.getItemViewType(position) == 3) {
                    if (view.id == R.id.btn_wallet_delete) {
                        adapter.data.removeAt(position)
                        adapter.notifyDataSetChanged()
                        getTotal()
                        emptyManager()
                    }
                } else if (adapter.getItemViewType(position) == 4) {
                    if (view.id == R.id.btn_cheque_delete) {
                        adapter.data.removeAt(position)
                        adapter.notifyDataSetChanged()
                        getTotal()
                        emptyManager()
                    }
                } else if (adapter.getItemViewType(position) == 5) {
                    if (view.id == R.id.btn_contact_delete) {
                        adapter.data.removeAt(position)
                        adapter.notifyDataSetChanged()
                        getTotal()
                        emptyManager()
                    }
                }
            }
        })
    }

    /**
     * Shows the empty view when the adapter has no items, otherwise shows the list.
     */
    private fun emptyManager() {
        if (mAdapter.getItemCount() == 0) {
            // Empty View
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE

        } else {
            // Recycler View
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }

    }

    private fun validateChequeNo(): Boolean {

        // A blank or whitespace-only number fails. On success the error state is cleared so an
        // earlier error does not remain visible.
        val s = dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).getText().toString()
        if (s.isBlank()) {
            // The message text goes through the activity's errorSpan before being set on the
            // layout.
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).setError(baseActivity!!.errorSpan("\u0634\u0645\u0627\u0631\u0647 \u0686\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f"))
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).requestFocus()
            return false
        } else {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).setErrorEnabled(false)
        }

        return true
    }

    private fun validateChequeBank(): Boolean {
        // Two stages must both pass: a non-blank bank name, then a chosen bank image. Both
        // failures report on input_cheque_bank.
        if (dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).getText().toString().isBlank()) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).setError(baseActivity!!.errorSpan("\u0646\u0627\u0645 \u0628\u0627\u0646\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f"))
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).requestFocus()
            return false
        } else {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).setErrorEnabled(false)
        }

        // A bank image must be chosen as well
        if (bankImage.isBlank()) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).setError(baseActivity!!.errorSpan("\u0628\u0631\u0627\u06cc \u0628\u0627\u0646\u06a9 \u06cc\u06a9 \u062a\u0635\u0648\u06cc\u0631 \u0645\u0634\u062e\u0635 \u06a9\u0646\u06cc\u062f"))
            dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R
                    .drawable.ic_sign_bank_not_selected_red))
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).requestFocus()
            return false
        } else {
            // On success the icon is reset to the plain not-selected drawable, replacing the red
            // one a previous failure may have set.
            dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R
                    .drawable.ic_sign_bank_not_selected))
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).setErrorEnabled(false)
        }

        return true
    }

    /**
     * Change selected values to default
     */
    private fun resetValues() {
        // Only header selections are cleared. type, the row list and the dialog ids are kept.
        contactId = 0
        accountId = 0
        detailId = 0
        detailType = 0
    }

    /**
     * Fills the dialog that matches the type of the selected item with its values and shows it.
     */
    private fun showDialogEdit(position: Int) {

        // Setting editPosition here makes the next done press in the opened dialog replace this
        // row instead of inserting.
        editPosition = position
        val item = receiveList[editPosition]
        // itemType picks the dialog and restores the shared fields that dialog's done handler
        // reads, such as sourceType and sourceId, or chequeContactId, dateCheque and bankImage.
        when (item.itemType) {

            1 // cash
            -> {
                // Restoring sourceType sends the done press through the cash validation branch and
                // makes linear_money_name open the cash chooser.
                sourceType = 1
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                    this.getString(R.string.cash)
                sourceId = item.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )

                // The wage label is filled for every money type, even where its row is hidden. For
                // cash and wallet rows the stored fee is 0.
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.wagePrice,
                        false,
                        false,
                        false
                    )
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                    View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                    View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_safe_box_24dp
                        )
                    )
                dialogMoney.show()

            }


            2 // bank
            -> {

                sourceType = 2
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                    this.getString(R.string.bank)
                sourceId = item.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.wagePrice,
                        false,
                        false,
                        false
                    )

                // Bank rows restore their receipt reference and show the reference and fee rows
                // that the cash and wallet cases hide.
                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt)
                    .setText(item.reference)
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                    View.VISIBLE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                    View.VISIBLE
                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_bank_24dp
                        )
                    )
                dialogMoney.show()


            }


            3 // wallet
            -> {

                sourceType = 3
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                    this.getString(R.string.wallet)
                sourceId = item.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.wagePrice,
                        false,
                        false,
                        false
                    )

                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                    View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                    View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_wallet_24dp
                        )
                    )
                dialogMoney.show()


            }


            4 // cheque
            -> {
                // Restoring these three fields lets the cheque done checks pass without choosing
                // them again.
                dateCheque = item.chequeDate
                chequeContactId = item.chequeContactId
                // Keeping the stored image name in bankImage lets validateChequeBank succeed when
                // the row is saved unchanged.
                bankImage = item.chequeBankImg
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text =
                    baseActivity!!.getSolarDateText(dateCheque)
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_contact).text =
                    baseActivity!!.helper!!.getContactName(chequeContactId)
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).isErrorEnabled =
                    false
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled =
                    false
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no)
                    .setText(item.chequeNo.toString())

                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank)
                    .setText(item.chequeBank)
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch)
                    .setText(item.chequeBranch)

                // A stored image is a drawable resource name, resolved to an id with
                // getIdentifier.
                if (item.chequeBankImg.isBlank()) {
                    dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_sign_bank_not_selected
                        )
                    )
                } else {
                    dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageResource(
                        resources.getIdentifier(
                            item.chequeBankImg,
                            "drawable",
                            requireContext().packageName
                        )
                    )
                }



                dialogCheque.show()

            }


            5 // contact income
            -> {
                // Type 5 rows keep their person in sourceId, so it is copied back into
                // incomeContactId for the contact dialog.
                incomeContactId = item.sourceId
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text =
                    baseActivity!!.helper!!.getContactName(incomeContactId)
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )
                dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt)
                    .setText(item.reference)
                dialogContact.show()
            }
        }
    }

    /**
     * Sums the price of every row and writes the total label. The result is the same sum
     * getSumTotal returns, but this method also updates the view.
     */
    private fun getTotal() {
        var total: Long = 0
        for (i in receiveList.indices) {
            val `object` = receiveList[i]
            total += `object`.price
        }
        // Wage fees are not part of the total; only each row's price counts.
        requireView().findViewById<DrawMeTextView>(R.id.tv_total_price).text = "جمع : " + baseActivity!!.currency!!.getMoneyText(total, true, false, false)
    }

    /**
     * Validates the header and list, then posts the receive. On success, new receives either reset
     * the form for another entry or, with open_View true, also push the view screen of the newest
     * receive.
     */
    private fun done(open_View: Boolean) {
        // Header checks per type. A person is required in mode 1. Modes 2 and 3 need an account,
        // plus a detail when the account's detail type is 2 or 8.
        when (type) {
            1 -> if (contactId == 0L) {
                MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            }
            2 -> if (accountId == 0L) {
                MDToast.makeText(context, "درآمد را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            } else if ((detailType == 2 || detailType == 8) && detailId == 0L) {
                MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            }
            3 -> if (accountId == 0L) {
                MDToast.makeText(context, "حساب را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            } else if ((detailType == 2 || detailType == 8) && detailId == 0L) {
                MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            }
        }
        // The fiscal year check runs on dateRec through the activity helper, before any row or
        // number checks.
        if (!baseActivity!!.helper!!.hasFiscalYear(dateRec)) {
            MDToast.makeText(context, "تاریخ دریافت نباید خارج از محدوده سال مالی باشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        // A receive with no sub-rows is never sent.
        if (receiveList.size == 0) {
            MDToast.makeText(context, "هیچ دریافتی ثبت نشده است", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        // Only edit mode rejects a blank number. A new receive falls back to getLastReceiveNum
        // below.
        if (editId > 0 && requireView().findViewById<TextInputEditText>(R.id.txt_number).text.toString().isBlank()) {
            MDToast.makeText(context, "شماره دریافت را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        if (editId > 0) {
            // The number field goes through toLong, so a non-numeric value throws here instead of
            // showing a toast.
            val edit_receive = EditReceive(type, editId, contactId, accountId, detailId, detailType, requireView().findViewById<TextInputEditText>(R.id.txt_number).text.toString().trim().toLong(), dateRec, requireView().findViewById<TextInputEditText>(R.id.txt_description).text.toString().trim(), receiveList)
            // The request goes through communicateServer, and the listener acts only on the
            // success flag. A failed edit leaves the screen unchanged.
            val call = apiService.editReceive(BaseFragment.apiToken, 5, lastTaskId, edit_receive)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        MDToast.makeText(context, "دریافت با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        // A successful edit closes the host activity rather than popping back.
                        requireActivity().finish()
                    }
                }
            })
        } else {
            // A blank or non-numeric number in new mode is replaced by getLastReceiveNum, so the
            // send goes ahead with the next number.
            val add_receive = AddReceive(type, invoiceId, contactId, accountId, detailId, detailType, requireView().findViewById<TextInputEditText>(R.id.txt_number).text.toString().trim().toLongOrNull() ?: getLastReceiveNum, dateRec, requireView().findViewById<TextInputEditText>(R.id.txt_description).text.toString().trim(), receiveList)
            val call = apiService.addReceive(BaseFragment.apiToken, 5, lastTaskId, add_receive)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        // Receives opened from an invoice return to the previous fragment. Other
                        // new receives stay on this screen, and the form is reset below.
                        if (invoiceId > 0) {
                            MDToast.makeText(context, "دریافت با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            mFragmentNavigation!!.popFragment()
                        } else {
                            // The reset mirrors the initial new-mode setup in onViewCreated: empty
                            // list, next number, blank description, fresh date, person mode,
                            // cleared selections and a zero total.
                            receiveList.clear()
                            mAdapter.notifyDataSetChanged()
                            requireView().findViewById<TextInputEditText>(R.id.txt_number).setText(getLastReceiveNum.toString())
                            requireView().findViewById<TextInputEditText>(R.id.txt_number).clearFocus()
                            requireView().findViewById<TextInputEditText>(R.id.txt_description).text?.clear()
                            dateRec = baseActivity!!.time
                            requireView().findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateText(dateRec)
                            requireView().findViewById<RadioButton>(R.id.radio_contact).isChecked = true
                            type = 1
                            requireView().findViewById<TextView>(R.id.tv_account_title).text = "شخص"
                            requireView().findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
                            requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                            requireView().findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
                            requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_contact_24dp))
                            resetValues()
                            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
                            getTotal()
                            MDToast.makeText(context, "دریافت با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            // The view screen gets the largest receive_Id in tbl_Receives, read
                            // from the local database after the send reports success.
                            if (open_View) mFragmentNavigation!!.pushFragment(ReceiveViewFragment.newInstance(baseActivity!!.longForQuery("SELECT ifnull(max(`receive_Id`), 0) FROM `tbl_Receives`")))
                        }
                    } else if (error == "number") {
                        // When the server answers with the error key "number", the field is
                        // refilled with a fresh next number so the user can retry.
                        requireView().findViewById<TextInputEditText>(R.id.txt_number).setText(getLastReceiveNum.toString())
                    }
                }
            })
        }
    }

    //region ===== get total price =====
    private val getSumTotal: Long
        /**
         * Computes the same sum as getTotal without touching the view; the dialog openers use it
         * to compute the unpaid invoice amount.
         */
        private get() {
            var total: Long = 0
            for (i in receiveList.indices) {
                val `object` = receiveList[i]
                total += `object`.price
            }
            return total
        }

    //endregion
    private fun getInvoiceData() {
        // One row per invoice: its contact, number and type; the cart sum plus transportation
        // price as the total; and the sum of sub-receives already recorded against it. Both sums
        // come from grouped subqueries joined by invoice id.
        val rawQuery = "SELECT `invoice`.`invoice_Id`, `invoice`.`invoice_ContactId`, `invoice`.`invoice_Number`, `invoice`.`invoice_Type`, " +
                "`cart`.`total` + `invoice`.`invoice_TransportationPrice`, `sub_receive`.`total_reg` " +
                "FROM `tbl_Invoices` `invoice` " +
                "LEFT JOIN (SELECT `cart_InvoiceId`, ifnull(sum(`cart_TotalPrice`), 0) AS `total` FROM `tbl_Cart` GROUP BY `cart_InvoiceId`) `cart` ON `cart`.`cart_InvoiceId` = `invoice`.`invoice_Id` " +
                "LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) AS `total_reg` FROM `tbl_SubReceives` GROUP BY `sub_InvoiceId`) `sub_receive` ON `sub_receive`.`sub_InvoiceId` = `invoice`.`invoice_Id` " +
                "WHERE `invoice`.`invoice_Id` = $invoiceId;"
        // The cursor is nullable because BaseActivity.db is read with a safe call. With no
        // database, the invoice fields keep their defaults of 0.
        @SuppressLint("Recycle") val cursor: Cursor? = BaseActivity.db?.rawQuery(rawQuery, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // The invoice contact becomes the header person, which satisfies the type 1 check
                // in done() while the person chooser is hidden.
                contactId = cursor.getLong(1)
                invoiceNum = cursor.getLong(2)
                invoiceType = cursor.getInt(3)
                invoiceTotal = cursor.getLong(4)
                invoiceReceiveReg = cursor.getLong(5)
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    /**
     * Returns 0 in new mode. In edit mode it returns the stored sum of this receive's own
     * sub-rows, which the remaining-amount formula adds back.
     */
    private fun getSumReceiveReg(): Long {
        var sum: Long = 0
        if (editId > 0) {
            val rawQuery = "SELECT ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubReceives` WHERE `sub_ReceiveId` = $editId;"
            @SuppressLint("Recycle") val cursor: Cursor? = BaseActivity.db?.rawQuery(rawQuery, null)
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    sum = cursor.getLong(0)
                    cursor.moveToNext()
                }
            }
            cursor?.close()
        }
        return sum
    }

    //region ===== get last receive number =====
    val getLastReceiveNum: Long
        get() {
            // The next receive number is derived from the local table, not the server, and is
            // recomputed on every access.
            val rawQuery = "SELECT max(`receive_Number`) FROM `tbl_Receives`;"
            @SuppressLint("Recycle") val cursor: Cursor? = BaseActivity.db?.rawQuery(rawQuery, null)
            // 1000 is the floor. When the table has no positive number, or no cursor is returned,
            // the result is 1001.
            var max: Long = 1000
            if (cursor?.moveToFirst() == true) {
                while (!cursor.isAfterLast) {
                    // Only a positive max replaces the floor. Example: stored numbers up to 1042
                    // give 1043.
                    if (cursor.getLong(0) > 0) max = cursor.getLong(0)
                    cursor.moveToNext()
                }
            }
            cursor?.close()
            return max + 1
        }

    //endregion

    /**
     * Part of the operation receive fragment. This section loads the saved receive
     * record for editing: its header fields, the chosen party type and its details,
     * and the list of its sub-receive entries shown in the recycler view.
     */
    @SuppressLint("SetTextI18n", "Range")
    private fun getDataForm() {

        // Columns by index: 0 number, 1 invoice, 2 account, 3 detail, 4 type, 5 description, 6
        // time, 7 contact alias, 8 account name, 9 detail type, 10 detail name, 11 stored sub-row
        // sum. Column 10 picks a contact alias for detail types 2 and 8, a source name for 3 to 5,
        // and a product name for 6 and 7.
        val sql = "SELECT `receive`.`receive_Number`, `receive`.`receive_InvoiceId`, `receive`.`receive_AccountId`, `receive`.`receive_DetailId`, `receive`.`receive_Type`, `receive`.`receive_Description`, `receive`.`receive_Time`, `contact`.`contact_Alias`, ifnull(`account`.`account_Name`, ''), `account`.`account_DetailType`, ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias` WHEN `account`.`account_DetailType` IN (3, 4, 5) THEN `source`.`source_Name` WHEN `account`.`account_DetailType` IN (6, 7) THEN `product`.`product_Name` END, ''), `sub_receive`.`sum` FROM `tbl_Receives` `receive` LEFT JOIN (SELECT `account_Id`, `account_DetailType`, `account_Name` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `receive`.`receive_AccountId` LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `receive`.`receive_DetailId` LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `receive`.`receive_DetailId` LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `receive`.`receive_DetailId` LEFT JOIN (SELECT `sub_ReceiveId`, ifnull(sum(`sub_Price`), 0) AS `sum` FROM `tbl_SubReceives` GROUP BY `sub_ReceiveId`) `sub_receive` ON `sub_receive`.`sub_ReceiveId` = `receive`.`receive_Id` WHERE `receive`.`receive_Id` = $editId"

        val c1 = BaseActivity.db?.rawQuery(sql, null)

        // The query filters by the primary key, so the loop body is expected to run at most once.
        if (c1 != null && c1.count > 0)
            if (c1.moveToFirst())
                while (!c1.isAfterLast) {

                    // Overwriting invoiceId here lets onViewCreated apply the invoice layout and
                    // remaining-amount logic to an edited invoice receive.
                    invoiceId = c1.getLong(1)

                    requireView().findViewById<TextInputEditText>(R.id.txt_number).setText(c1.getLong(0).toString())
                    dateRec = c1.getLong(6)
                    requireView().findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateText(c1.getLong(6))
                    requireView().findViewById<TextInputEditText>(R.id.txt_description).setText(c1.getString(5))
                    // The initial total comes from the stored sum in column 11. Later edits
                    // replace it through getTotal.
                    requireView().findViewById<DrawMeTextView>(R.id.tv_total_price).text = "" + "جمع : ${baseActivity!!.currency!!.getMoneyText(c1.getLong(11), true, false, false)}"

                    // The stored receive_Type restores type, the checked radio button and the
                    // party ids. For person mode the contact id lives in receive_DetailId, read as
                    // column 3.
                    when (c1.getInt(4)) {
                        1 -> {
                            type = 1
                            contactId = c1.getLong(3)
                            requireView().findViewById<RadioButton>(R.id.radio_contact).isChecked = true
                            requireView().findViewById<TextView>(R.id.tv_account_title).text = "شخص"
                            requireView().findViewById<TextView>(R.id.tv_account_name).text = c1.getString(7)
                            requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                            requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_contact_24dp))
                        }
                        2 -> {
                            type = 2
                            accountId = c1.getLong(2)
                            detailId = c1.getLong(3)
                            detailType = c1.getInt(9)
                            requireView().findViewById<RadioButton>(R.id.radio_income).isChecked = true
                            requireView().findViewById<TextView>(R.id.tv_account_title).text = "درآمد"
                            requireView().findViewById<TextView>(R.id.tv_account_name).text = c1.getString(8)

                            // Detail types 0 and 1 have no detail row, matching the check
                            // onActivityResult uses after choosing an account.
                            if (c1.getInt(9) <= 1) {
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text = c1.getString(10)
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                            }

                            requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chart_up_24dp))
                        }
                        3 -> {
                            type = 3
                            accountId = c1.getLong(2)
                            detailId = c1.getLong(3)
                            detailType = c1.getInt(9)

                            requireView().findViewById<RadioButton>(R.id.radio_account).isChecked = true
                            requireView().findViewById<TextView>(R.id.tv_account_title).text = "حساب"
                            requireView().findViewById<TextView>(R.id.tv_account_name).text = c1.getString(8)

                            if (c1.getInt(9) <= 1) {
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text = c1.getString(10)
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                            }

                            requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_account_24dp))
                        }
                    }
                    c1.moveToNext()
                }
        c1?.close()

        // Sub-rows load after the header so that receiveList fills under the edit-mode layout
        // already set up.
        getSubDate()


    }

    @SuppressLint("Range")
    private fun getSubDate() {

        // Rows are read newest id first and each is inserted at index 0, so the list ends in
        // ascending id order. For example, ids 7, 5, 3 end up as 3, 5, 7.
        val sql = "SELECT `sub_Id`, `sub_SourceId`, `sub_Price`, `sub_Reference`, `sub_WagePrice`" +
                ", `sub_ChequeContactId`, `sub_ChequeNo`, `sub_ChequeBank`, `sub_ChequeBankImage`" +
                ", `sub_ChequeBranch`, `sub_ChequeTime`, `sub_ChequeStatus`, `sub_Type` FROM `tbl_SubReceives` WHERE `sub_ReceiveId` = $editId ORDER BY `sub_Id` DESC;"

        val c2 = BaseActivity.db?.rawQuery(sql, null)

        if (c2 != null && c2.count > 0)
            if (c2.moveToFirst())
                while (!c2.isAfterLast) {

                    // The list is revealed only before the first row is added.
                    if (receiveList.size == 0) {
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                    }

                    // sub_Type becomes the row's item type. Each branch copies only the columns
                    // its type uses, and passes "" or 0 for the rest, matching the rows the
                    // dialogs build.
                    when (c2.getInt(12)) {
                        1 -> receiveList.add(0, ReceiveItems(1, c2.getLong(0), c2.getLong(1), c2.getLong(2), "", 0L, 0L, 0L, 0L, "", "", "", false))
                        2 -> receiveList.add(0, ReceiveItems(2, c2.getLong(0), c2.getLong(1), c2.getLong(2), c2.getString(3), c2.getLong(4), 0L, 0L, 0L, "", "", "", false))
                        3 -> receiveList.add(0, ReceiveItems(3, c2.getLong(0), c2.getLong(1), c2.getLong(2), "", 0L, 0L, 0L, 0L, "", "", "", false))
                        // Cheque rows take their payer, number, due time, bank, branch and image
                        // from columns 5, 6, 10, 7, 9 and 8. The last flag is true when
                        // sub_ChequeStatus is above 1.
                        4 -> receiveList.add(0, ReceiveItems(4, c2.getLong(0), 0L, c2.getLong(2), "", 0L, c2.getLong(5), c2.getLong(6), c2.getLong(10), c2.getString(7), c2.getString(9), c2.getString(8), c2.getInt(11) > 1))
                        5 -> receiveList.add(0, ReceiveItems(5, c2.getLong(0), c2.getLong(1), c2.getLong(2), c2.getString(3), 0L, 0L, 0L, 0L, "", "", "", false))
                    }

                    mAdapter.notifyItemChanged(0)

                    c2.moveToNext()
                }
        // A final full refresh covers all inserted rows.
        mAdapter.notifyDataSetChanged()
        c2?.close()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled choosers and results without an Intent are ignored, so every field keeps its
        // previous value.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                when (requestCode) {
                    requestPriceCheque -> {
                        // The calculator returns a plain number under "result". A result of 0
                        // restores the set placeholder, which the done handlers read as 0.
                        val price = data.getLongExtra("result", 0)
                        if (price == 0L) {
                            dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = getString(R.string.set)
                        } else {
                            dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                                baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                        }
                    }
                    requestChequeContact -> {
                        // Missing extras give 0, which the cheque done check then rejects as no
                        // payer.
                        chequeContactId = data.getLongExtra("contact_id", 0)
                        dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_contact).text =
                            baseActivity!!.helper!!.getContactName(chequeContactId)
                    }
                    requestPrice -> {
                        val price = data.getLongExtra("result", 0)
                        if (price == 0L) {
                            dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = getString(R.string.set)
                        } else {
                            dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                                baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                        }
                    }
                    requestWagePrice -> {
                        val price = data.getLongExtra("result", 0)
                        if (price == 0L) {
                            dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)
                        } else {
                            dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                                baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                        }
                    }
                    requestPriceIncomeContact -> {
                        val price = data.getLongExtra("result", 0)
                        if (price == 0L) {
                            dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text = getString(R.string.set)
                        } else {
                            dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text =
                                baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                        }
                    }
                    requestContact -> {
                        // Sets the header person for mode 1 and shows its name from the helper.
                        contactId = data.getLongExtra("contact_id", 0)
                        requireView().findViewById<TextView>(R.id.tv_account_name).text =
                            baseActivity!!.helper!!.getContactName(contactId)
                    }
                    requestCash -> {
                        // The chosen source is only remembered here. Its type was fixed by the FAB
                        // that opened the dialog.
                        sourceId = data.getLongExtra("source_id", 0)
                        dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                            baseActivity!!.helper!!.getSourceName(sourceId)
                    }
                    requestBank -> {
                        sourceId = data.getLongExtra("source_id", 0)
                        dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                            baseActivity!!.helper!!.getSourceName(sourceId)
                    }
                    requestIncomeContact -> {
                        incomeContactId = data.getLongExtra("contact_id", 0)
                        dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text =
                            baseActivity!!.helper!!.getContactName(incomeContactId)
                    }
                    requestAccount -> {
                        // Choosing an account always clears detailId. A detail picked for the
                        // previous account is dropped, and a new one is required when the new
                        // detail type is 2 or 8.
                        accountId = data.getLongExtra("account_id", 0)
                        requireView().findViewById<TextView>(R.id.tv_account_name).text =
                            baseActivity!!.helper!!.getAccountName(accountId)
                        detailId = 0
                        // detail_type is read from the extras bundle, which this line expects to
                        // be present.
                        detailType = data.extras!!.getInt("detail_type", 0)
                        if (detailType == 0 || detailType == 1) {
                            requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                            requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                        }
                    }
                    requestDetail -> {
                        // The detail chooser returns its id under "contact_id". The name lookup
                        // uses both the id and the current detailType.
                        detailId = data.getLongExtra("contact_id", 0)
                        requireView().findViewById<TextView>(R.id.tv_detail_name).text =
                            baseActivity!!.helper!!.getDetailName(detailId, detailType)
                    }
                    requestBankName -> {
                        // Fills the bank name and stores the image as a resource entry name.
                        // bankImage is later sent with the cheque row, and showDialogEdit resolves
                        // it again by name.
                        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).setText(data.extras!!.getString("source_name"))
                        bankImage =
                            resources.getResourceEntryName(data.extras!!.getString("source_image", "").toInt())
                        val resId = resources.getIdentifier(
                            data.extras!!.getString("source_image"),
                            "drawable",
                            requireContext().packageName
                        )
                        dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageResource(resId)
                        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).requestFocus()
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_done_view, menu)
        // Edit and invoice modes change the first menu item's icon and title and hide the second.
        // Only one submit action is offered there.
        if (editId > 0 || invoiceId > 0) {
            menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_done)
            menu.getItem(0).title = "ثبت"
            menu.getItem(1).isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onBackPressed(): Boolean {
        // An open FAB menu is closed first, so a back press closes the menu and does not leave the
        // screen.
        return if (requireView().findViewById<FloatingActionMenu>(R.id.fab_add).isOpened) {
            requireView().findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
            false
        } else if (receiveList.size > 0 && editId == 0L) {
            // In new mode with unsaved rows, back only shows this warning. Leaving happens through
            // the snackbar action, which pops for invoice receives and finishes the activity
            // otherwise.
            val snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), "اطلاعات وارد شده را ثبت نکرده ایید", Snackbar.LENGTH_LONG)
                    .setAction("خروج بدون ذخیره") {
                        if (invoiceId > 0)
                            mFragmentNavigation!!.popFragment()
                        else {
                            requireActivity().finish()
                            requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                        }
                    }
            val snackbarView = snackbar.view
            snackbarView.setBackgroundResource(R.color.colorAccent)
            snackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
            val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
            textView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            textView.textSize = 13f
            snackbar.show()

            // This branch returns false, as does the FAB branch; only the last branch returns what
            // super.onBackPressed gives.
            false
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up button uses the same unsaved-rows warning as onBackPressed, but
                // does not check the FAB menu.
                if (receiveList.size > 0 && editId == 0L) {
                    val snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), "اطلاعات وارد شده را ثبت نکرده ایید", Snackbar.LENGTH_LONG)
                            .setAction("خروج بدون ذخیره") {
                                if (invoiceId > 0)
                                    mFragmentNavigation!!.popFragment()
                                else {
                                    requireActivity().finish()
                                    requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                                }
                            }
                    val snackbarView = snackbar.view
                    snackbarView.setBackgroundResource(R.color.colorAccent)
                    snackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
                    val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                    textView.setTextColor(Color.WHITE)
                    textView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                    textView.textSize = 13f
                    snackbar.show()

                } else {
                    // A new invoice receive returns to the previous fragment. Edit mode and plain
                    // new receives finish the activity.
                    if (invoiceId > 0 && editId == 0L)
                        mFragmentNavigation!!.popFragment()
                    else {
                        requireActivity().finish()
                        // The fade-out transition is applied only when leaving a new receive.
                        if (editId == 0L)
                            requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                    }
                }
                return true
            }
            // action_done passes true and action_done_view passes false as open_View. After
            // done(), both cases fall through to super.onOptionsItemSelected.
            R.id.action_done -> {
                done(true)
            }
            R.id.action_done_view -> {
                done(false)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Pass 0 for editId to create a receive, and a non-zero invoice to tie it to that invoice.
         * onViewCreated reads both values back under the same keys.
         */
        fun newInstance(editId: Long, invoice: Long): OperationReceiveFragment {
            val args = Bundle()
            args.putLong("invoice_id", invoice)
            args.putLong("edit_id", editId)
            val fragment = OperationReceiveFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
