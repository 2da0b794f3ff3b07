package com.finance.ino.movement.payment.operation

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.account.AccountChooseFragment
import com.finance.ino.choose.cheque.RecChequeChooseFragment
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PaymentItems
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import info.hoang8f.android.segmented.SegmentedGroup

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

/**
 * Registers a payment made by cash, bank, wallet, cheque or to a contact.
 */
class OperationPaymentFragment : BaseFragment() {

    // region Variables
    private lateinit var mAdapter: OperationPaymentAdapter
    /**
     * Payee kind chosen by the radio group: 1 contact, 2 cost, 3 account. It picks which chooser
     * the account row opens and which list items a radio switch removes.
     */
    private var type = 1
    private var contactId = 0L
    private var costContactId = 0L
    private var accountId = 0L
    private var detailType = 0
    /**
     * -1 means the next dialog "done" adds a new row at the top of the list; any other value is
     * the list index to replace in place.
     */
    private var editPosition = -1
    var datePay = 0L
    var dateCheque = 0L
    /**
     * Source of the money dialog: 1 cash, 2 bank, 3 wallet. Each new-item button sets it before
     * showing the dialog, and the done handler branches on it.
     */
    private var sourceType = 0
    private var sourceId = 0L
    private var bankChequeId = 0L
    private var editId = 0L
    private var invoiceId = 0L
    /**
     * The invoice figures feed the remaining amount, invoiceTotal - invoicePaymentReg -
     * getGetSumTotal(), which pre-fills the price of each new row.
     */
    private var invoicePaymentReg = 0L
    private var invoiceTotal = 0L

    private val requestContact: Int
    private val requestCash: Int
    private val requestBank: Int
    private val requestChequeBank: Int
    private val requestSpendCheque: Int
    private val requestAccount: Int
    private val requestPriceCheque: Int
    private val requestPrice: Int
    private val requestWagePrice: Int
    private val requestDetail: Int
    private val requestCostContact: Int
    private val requestPriceCostContact: Int

    /**
     * Rows are added at index 0, so the newest item shows first. The adapter's delete handlers
     * remove from adapter.data, so this list and the adapter's data are expected to be one list.
     */
    private val paymentList = ArrayList<PaymentItems>()

    lateinit var dialogViewCheque: View
    private lateinit var dialogViewMoney: View
    private lateinit var dialogViewContact: View

    // endregion

    // region Fragment Override Function
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Arguments are read before any branch below, so editId and invoiceId are set before the
        // edit and invoice checks run; newInstance always puts both, and a missing key reads as 0,
        // which means a new payment not tied to an invoice.
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the toolbar from drawing under the
        // status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "پرداخت وجه / چک"

        // get inputs
        invoiceId = requireArguments().getLong("invoice_id", 0)
        editId = requireArguments().getLong("edit_id", 0)

        val txtDes = view.findViewById<TextInputEditText>(R.id.txt_description)
        txtDes.addTextChangedListener(CustomEditText(txtDes))

        view.findViewById<FloatingActionMenu>(R.id.fab_add).setClosedOnTouchOutside(true)

        // The list starts hidden behind the empty view; the first add in any dialog swaps them
        // when paymentList is still empty.
        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        view.findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Editing fills the form from stored data. A new payment instead starts as a contact
        // payment with the next payment number and a fresh total.
        if (editId > 0) {
            view.findViewById<TextView>(R.id.toolbar_title).text = "ویرایش پرداخت"
            getDataForm()
        } else {
            type = 1
            // datePay starts at 0 unless something set it before this point, so the first date
            // label is whatever getSolarDateText gives for that value.
            view.findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateText(datePay)
            view.findViewById<TextView>(R.id.tv_account_title).text = "شخص"
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE
            view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
            view.findViewById<TextInputEditText>(R.id.txt_number).setText(getLastPaymentNum.toString())
            getTotal()
        }

        // check with invoice
        if (invoiceId > 0) {
            getInvoiceData()
            // When editing, the title set above stays, even for an invoice payment.
            if (editId == 0L) {
                view.findViewById<TextView>(R.id.toolbar_title).text = "پرداخت وجه فاکتور"
            }
            view.findViewById<SegmentedGroup>(R.id.group_type).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.linear_choose_account).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE
            view.findViewById<View>(R.id.view_view2).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
        }

        // on touch number
        view.findViewById<LinearLayout>(R.id.linear_number).setOnClickListener {
            showSoftInput(view.findViewById(R.id.txt_number))
        }

        // on keyboard visibility
        KeyboardVisibilityEvent.setEventListener(activity, KeyboardVisibilityListener(view))

        // on focus event
        view.findViewById<TextInputEditText>(R.id.txt_number)
            .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // A blank number is refilled with the next free number only for a new payment;
                // while editing, a blank field is left as it is.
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
                startForResult(SourceChooseFragment.newInstance("bank"), requestChequeBank)
            }

        // on click done cheque
        dialogViewCheque.findViewById<DrawMeButton>(R.id.btn_cheque_done).setOnClickListener {

            // price
            val price: Long = if (dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString()
                    .trim() == getString(R.string.set)
            ) 0
            else {
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString()
                    .trim().replace("[\\D]+".toRegex(), "")
                    .toLong()
            }

            // no bank
            if (bankChequeId == 0L) {
                MDToast.makeText(context, "بانک را مشخص کنید", MDToast.LENGTH_LONG, 3).show()
                return@setOnClickListener
            }

            // no date
            if (dateCheque == 0L) {
                MDToast.makeText(context, "تاریخ چک را وارد کنید", MDToast.LENGTH_LONG, 3).show()
                return@setOnClickListener
            }

            // no price
            if (price == 0L) {
                MDToast.makeText(context, "مبلغ چک را وارد کنید", MDToast.LENGTH_LONG, 3).show()
                return@setOnClickListener
            }

            // no pay to
            if (!validateChequePayTo()) return@setOnClickListener

            // not Valid No
            if (!validateChequeNo()) return@setOnClickListener

            // Shared pattern in every dialog: editPosition -1 inserts at index 0, otherwise the
            // row at editPosition is replaced. Either way the whole list is redrawn and the total
            // is recomputed after the dialog closes.
            if (editPosition == -1) {
                if (paymentList.size == 0) {
                    view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                }
                // A new cheque is item type 4: price, cheque number, pay-to name, cheque date and
                // bank id; the other fields are zero or empty.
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
            // getTotal runs after the list change so the total includes the row just added or
            // replaced.
            getTotal()
        }

        // open cheque choose price dialog
        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_price)
            .setOnClickListener {
                // The calculator gets the current price with non-digits removed. For the untouched
                // "set" text that is an empty string.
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
            dialogCheque.dismiss()
        }

        // on cancel price money dialog
        dialogViewMoney.findViewById<DrawMeButton>(R.id.btn_money_cancel).setOnClickListener {
            dialogMoney.dismiss()
        }

        // open money name dialog
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_name).setOnClickListener {
            // Wallets use requestBank, the same request code as banks, so the result handler
            // cannot tell the two apart by code.
            when (sourceType) {
                1 -> startForResult(SourceChooseFragment.newInstance("cash"), requestCash)
                2 -> startForResult(SourceChooseFragment.newInstance("bank"), requestBank)
                3 -> startForResult(SourceChooseFragment.newInstance("wallet"), requestBank)
            }
        }

        // open money price dialog
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_price)
            .setOnClickListener {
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
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price)
                        .text.toString().trim().replace("[\\D]+".toRegex(), "")
                        .toLong()
                }

            // Each source needs a chosen id and a non-zero price. The stored item type matches the
            // source: 1 cash, 2 bank with receipt text and wage, 3 wallet.
            when (sourceType) {
                1 -> {

                    // no cash box
                    if (sourceId == 0L) {
                        MDToast.makeText(context, "صندوق را مشخص کنید", MDToast.LENGTH_LONG, 3)
                            .show()
                        return@setOnClickListener
                    }

                    // no price
                    if (price == 0L) {
                        MDToast.makeText(context, "مبلغ را وارد کنید", MDToast.LENGTH_LONG, 3)
                            .show()
                        return@setOnClickListener
                    }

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
                2 -> {

                    // no bank
                    if (sourceId == 0L) {
                        MDToast.makeText(context, "بانک را مشخص کنید", MDToast.LENGTH_LONG, 3)
                            .show()
                        return@setOnClickListener
                    }

                    // no price
                    if (price == 0L) {
                        MDToast.makeText(context, "مبلغ را وارد کنید", MDToast.LENGTH_LONG, 3)
                            .show()
                        return@setOnClickListener
                    }

                    if (editPosition == -1) {
                        if (paymentList.size == 0) {
                            view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                        }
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
                        MDToast.makeText(
                            context,
                            "تنخواه گردان را مشخص کنید",
                            MDToast.LENGTH_LONG,
                            3
                        )
                            .show()
                        return@setOnClickListener
                    }

                    // no price
                    if (price == 0L) {
                        MDToast.makeText(context, "مبلغ را وارد کنید", MDToast.LENGTH_LONG, 3)
                            .show()
                        return@setOnClickListener
                    }

                    if (editPosition == -1) {
                        if (paymentList.size == 0) {
                            view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                        }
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
                startForResult(
                    ContactChooseFragment.newInstance(""),
                    requestCostContact
                )
            }

        // open cost contact price dialog
        dialogViewContact.findViewById<LinearLayout>(R.id.linear_contact_price)
            .setOnClickListener {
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
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price)
                        .text.toString().trim().replace("[\\D]+".toRegex(), "")
                        .toLong()
                }

                // no cost contact
                if (costContactId == 0L) {
                    MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, 3)
                        .show()
                    return@setOnClickListener
                }


                // no price
                if (price == 0L) {
                    MDToast.makeText(context, "مبلغ را وارد کنید", MDToast.LENGTH_LONG, 3)
                        .show()
                    return@setOnClickListener
                }

                // A cost-contact row is item type 6, holding the contact id where money items hold
                // the source id, plus the receipt text.
                if (editPosition == -1) {
                    if (paymentList.size == 0) {
                        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                    }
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
                dialogContact.dismiss()
            }

        // open date dialog
        view.findViewById<LinearLayout>(R.id.linear_date).setOnClickListener(
            DateClickListener(
                this,
                view
            )
        )

        // on radio contact click
        view.findViewById<RadioButton>(R.id.radio_contact).setOnClickListener {
            type = 1
            view.findViewById<TextView>(R.id.tv_account_title).text = "شخص"
            view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE
            view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
            resetValues()
            view.findViewById<ImageView>(R.id.img_type)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_contact_24dp
                    )
                )
            // Going back to the contact type drops the rows that ContactRemovalFilter matches,
            // then redraws, recomputes the total and updates the empty view.
            paymentList.removeAll(ContactRemovalFilter)
            mAdapter.notifyDataSetChanged()
            getTotal()
            emptyManager()
        }

        // on radio cost click
        view.findViewById<RadioButton>(R.id.radio_cost).setOnClickListener {
            // Cost is the only type that shows the cost-contact button. Unlike the other two radio
            // handlers, it removes no list rows.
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
            resetValues()
        }

        // on radio account click
        view.findViewById<RadioButton>(R.id.radio_account).setOnClickListener {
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
            // The account type drops the rows AccountRemovalFilter matches, with the same refresh
            // steps as the contact switch.
            paymentList.removeAll(AccountRemovalFilter)
            mAdapter.notifyDataSetChanged()
            getTotal()
            emptyManager()
        }

        // choose account
        view.findViewById<LinearLayout>(R.id.linear_choose_account)
            .setOnClickListener {
                // The chooser follows the payee type: contacts for 1, cost accounts for 2, other
                // accounts for 3. The current accountId is passed to both account choosers.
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
                // Only detail types 2 (any contact) and 8 (shareholder contacts) open a chooser;
                // any other value does nothing.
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
            ScrollChangeListener(
                view
            )
        )

        // new cash click
        view.findViewById<FloatingActionButton>(R.id.fab_cash).setOnClickListener {
            // Each new-item button resets sourceType, sourceId and editPosition to -1 before
            // showing the shared money dialog, so values from an earlier edit are not reused.
            sourceType = 1
            sourceId = 0L
            editPosition = -1
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                getString(R.string.cash)
            dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.cash)
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                getString(R.string.selection)
            if (invoiceId > 0) {
                // Example: invoice 1000, earlier payments 300, rows here 200 give 500 pre-filled.
                // At 0 or below the label falls back to "set", which reads as 0 and must be
                // entered.
                val remaining = invoiceTotal - invoicePaymentReg - getGetSumTotal()
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    if (remaining > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(
                        remaining,
                        isShort = true,
                        underLine = false,
                        isPrice = false
                    )
                    else getString(R.string.set)
            } else {
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    getString(R.string.set)
            }
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)
            dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text?.clear()
            // Cash hides the receipt, wage and wage divider views; the bank button shows the
            // receipt and wage views again.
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
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
        }

        // new bank click
        view.findViewById<FloatingActionButton>(R.id.fab_bank).setOnClickListener {
            sourceType = 2
            sourceId = 0L
            editPosition = -1
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                getString(R.string.bank)
            dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.bank)
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                getString(R.string.selection)
            if (invoiceId > 0) {
                val remaining = invoiceTotal - invoicePaymentReg - getGetSumTotal()
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    if (remaining > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(
                        remaining,
                        isShort = true,
                        underLine = false,
                        isPrice = false
                    )
                    else getString(R.string.set)
            } else {
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    getString(R.string.set)
            }
            dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)
            // The bank button does not set view_wage_price, so after a cash or wallet dialog that
            // divider stays hidden.
            dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                View.VISIBLE
            dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                View.VISIBLE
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
                val remaining = invoiceTotal - invoicePaymentReg - getGetSumTotal()
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    if (remaining > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(
                        remaining,
                        isShort = true,
                        underLine = false,
                        isPrice = false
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
            editPosition = -1
            // A new cheque clears date and bank so the done checks stop until both are chosen
            // again. Error flags left from the last attempt are cleared too.
            dateCheque = 0
            bankChequeId = 0L
            dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text =
                getString(R.string.selection)
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to)
                .isErrorEnabled = false
            if (invoiceId > 0) {
                val remaining = invoiceTotal - invoicePaymentReg - getGetSumTotal()
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                    if (remaining > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(
                        remaining,
                        isShort = true,
                        underLine = false,
                        isPrice = false
                    )
                    else getString(R.string.set)
            } else {
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                    getString(R.string.set)
            }
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no)
                .text?.clear()
            // With a contact already chosen, pay-to is pre-filled with that contact's name;
            // otherwise it is cleared.
            if (contactId > 0) {
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to)
                    .setText(getBaseActivity()!!.getHelper()!!.getContactName(contactId))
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
            dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text =
                getString(R.string.selection)
            costContactId = 0L
            editPosition = -1
            if (invoiceId > 0) {
                val remaining = invoiceTotal - invoicePaymentReg - getGetSumTotal()
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text =
                    if (remaining > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(
                        remaining,
                        isShort = true,
                        underLine = false,
                        isPrice = false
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
            view.findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
            startForResult(
                RecChequeChooseFragment.newInstance(),
                requestSpendCheque
            )
        }

        // set on item click listener
        mAdapter.setOnItemClickListener { adapter, _, position ->
            if (adapter.getItemViewType(position) != 5)
                showDialogEdit(position)
        }

        // set on item child click listener
        mAdapter.setOnItemChildClickListener { adapter, views, position ->

            if (adapter.getItemViewType(position) == 1) {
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

    companion object {
        /**
         * Pass 0 for editId to create a new payment and 0 for invoiceId when it is not tied to an
         * invoice.
         */
        fun newInstance(
            editId: Long,
            invoiceId: Long
        ): OperationPaymentFragment {
            val args = Bundle()
            args.putLong("edit_id", editId)
            args.putLong("invoice_id", invoiceId)
            val fragment = OperationPaymentFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
