package com.finance.ino.movement.receive.operation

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

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.account.AccountChooseFragment
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ReceiveItems
import com.finance.ino.source.fragment.BankFragment
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import info.hoang8f.android.segmented.SegmentedGroup

import java.util.ArrayList

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

class OperationReceiveFragment : BaseFragment() {

    companion object {
        /**
         * Both values are read back in onViewCreated. Pass 0 for either to mean none.
         */
        fun newInstance(
            editId: Long, invoice: Long
        ): OperationReceiveFragment {
            val args = Bundle()
            args.putLong("invoice_id", invoice)
            args.putLong("edit_id", editId)
            val fragment = OperationReceiveFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var accountId: Long = 0
    private var sourceId: Long = 0
    private var contactId: Long = 0
    private var incomeContactId: Long = 0
    private var chequeContactId: Long = 0
    private var detailType: Int = 0
    private var type = 1 // 1 => دریافت از شخص, 2 => دریافت از درآمد, 3 => دریافت از حساب
    private var sourceType: Int = 0 // 1 => صندوق, 2 => بانک, 3 => تنخواه گردان
    private var dateRec: Long = 0
    private var dateCheque: Long = 0
    private var invoiceId: Long = 0
    private var invoiceTotal: Long = 0
    private var invoiceReceiveReg: Long = 0
    private var editId: Long = 0
    private var editPosition = -1

    private val requestContact: Int
    private val requestCash: Int
    private val requestBank: Int
    private val requestAccount: Int
    private val requestBankName: Int
    private val requestPriceCheque: Int
    private val requestPrice: Int
    private val requestWagePrice: Int
    private val requestChequeContact: Int
    private val requestDetail: Int
    private val requestIncomeContact: Int
    private val requestPriceIncomeContact: Int

    private var bankImage: String = ""
    private val receiveList = ArrayList<ReceiveItems>()

    private lateinit var mAdapter: OperationReceiveAdapter

    private lateinit var dialogViewMoney: View
    private lateinit var dialogViewCheque: View
    private lateinit var dialogViewContact: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equal to the status bar height keeps the toolbar clear of the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "دریافت وجه / چک"

        // Both ids default to 0 when missing. Throughout the fragment, 0 means "no invoice" and
        // "new receipt".
        invoiceId = requireArguments().getLong("invoice_id", 0)
        editId = requireArguments().getLong("edit_id", 0)

        view.findViewById<TextInputEditText>(R.id.txt_description).addTextChangedListener(CustomEditText(view.findViewById<TextInputEditText>(R.id.txt_description)))

        // Bank and branch fields on the cheque dialog get the same CustomEditText watcher as the
        // description field.
        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).addTextChangedListener(CustomEditText(dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank)))
        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch).addTextChangedListener(CustomEditText(dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch)))

        val fabMenu = view.findViewById<FloatingActionMenu>(R.id.fab_add)
        fabMenu.setClosedOnTouchOutside(true)

        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        view.findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // A positive editId loads an existing receipt through getDataForm(). Otherwise the form
        // starts in contact mode, with the next receipt number and the current date.
        if (editId > 0) {
            view.findViewById<TextView>(R.id.toolbar_title).text = "ویرایش دریافت"
            getDataForm()
        } else {
            type = 1
            view.findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateText(dateRec)
            view.findViewById<TextView>(R.id.tv_account_title).text = "شخص"
            view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            view.findViewById<View>(R.id.view_view1).visibility = View.GONE

            view.findViewById<TextInputEditText>(R.id.txt_number).setText(getGetLastReceiveNum().toString())

            view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
            getTotal()
        }

        // In invoice mode the type selector, the account and detail rows, and their dividers are
        // hidden. The receipt is then driven only by the invoice data loaded here.
        if (invoiceId > 0) {
            getInvoiceData()
            // When an invoice receipt is being edited, the edit title set above is kept.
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

        KeyboardVisibilityEvent.setEventListener(getActivity(), keyboardVisibilityListener(view))

        view.findViewById<TextInputEditText>(R.id.txt_number).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // When the number field loses focus while blank, it is refilled with the next
                // receipt number, but only for a new receipt. While editing, a blank number is
                // left as entered.
                if (!hasFocus) {
                    if (view.findViewById<TextInputEditText>(R.id.txt_number).text!!.isBlank() && editId == 0L) {
                        view.findViewById<TextInputEditText>(R.id.txt_number).setText(getGetLastReceiveNum().toString())
                    }
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.linear_date).setOnClickListener(dateClickListener(this, view))

        // Cash, wallet and bank share dialogViewMoney, so every field that one source type changes
        // is reset on each open. Cash hides the receipt and fee fields.
        view.findViewById<FloatingActionButton>(R.id.fab_cash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sourceType = 1
                sourceId = 0
                editPosition = -1

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.cash)
                dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.cash)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = getString(R.string.selection)

                if (invoiceId > 0) {
                    // The amount still owed on the invoice: invoice total, minus what was already
                    // registered against it, minus the sum of the rows in this list, plus
                    // getSumReceiveReg(). For example, 1,000,000 - 300,000 - 200,000 + 0 = 500,000
                    // is prefilled. The same formula is repeated in the bank, wallet, cheque and
                    // contact handlers, so all five must change together.
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getGetSumTotal() + getSumReceiveReg()
                    // The remainder is prefilled only when positive. At zero or below, for an
                    // invoice that is fully or over-received, the field shows the "set"
                    // placeholder, which the done button reads as 0.
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).setText(if (getLastPrice > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
                } else {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = getString(R.string.set)
                }

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)

                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text?.clear()

                // These fields are hidden explicitly because a previous bank entry may have left
                // them visible.
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE

                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_safe_box_24dp))

                dialogMoney.show()
                fabMenu.close(true)
            }
        })

        view.findViewById<FloatingActionButton>(R.id.fab_bank).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sourceType = 2
                sourceId = 0
                editPosition = -1

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.bank)
                dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.bank)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = getString(R.string.selection)

                if (invoiceId > 0) {
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getGetSumTotal() + getSumReceiveReg()
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).setText(if (getLastPrice > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
                } else {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = getString(R.string.set)
                }

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)

                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).text?.clear()

                // Bank shows the receipt and fee fields. view_wage_price keeps whatever visibility
                // it had last.
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.VISIBLE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.VISIBLE

                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bank_24dp))

                dialogMoney.show()
                fabMenu.close(true)
            }
        })

        view.findViewById<FloatingActionButton>(R.id.fab_wallet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sourceType = 3
                sourceId = 0
                editPosition = -1

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.wallet)
                dialogViewMoney.findViewById<TextView>(R.id.tv_title).text = getString(R.string.wallet)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = getString(R.string.selection)

                if (invoiceId > 0) {
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getGetSumTotal() + getSumReceiveReg()
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).setText(if (getLastPrice > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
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

        view.findViewById<FloatingActionButton>(R.id.fab_cheque).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editPosition = -1
                dateCheque = 0L
                chequeContactId = 0L
                // The cheque payer defaults to the contact already chosen on the form, when there
                // is one. Otherwise the payer must be picked in the dialog.
                if (contactId > 0) {
                    chequeContactId = contactId
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_contact).text = getBaseActivity()!!.getHelper()!!.getContactName(contactId)
                } else
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_contact).text = getString(R.string.selection)

                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text = getString(R.string.selection)

                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).isErrorEnabled = false
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false

                if (invoiceId > 0) {
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getGetSumTotal() + getSumReceiveReg()
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).setText(if (getLastPrice > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
                } else {
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = getString(R.string.set)
                }

                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text?.clear()
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text?.clear()
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch).text?.clear()
                dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_sign_bank_not_selected))
                // Reset so that a cheque added without picking a bank icon stores an empty image
                // name rather than the previous cheque's name.
                bankImage = ""

                dialogCheque.show()
                fabMenu.close(true)
            }
        })

        view.findViewById<FloatingActionButton>(R.id.fab_contact).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text = getString(R.string.selection)

                incomeContactId = 0L
                editPosition = -1

                if (invoiceId > 0) {
                    val getLastPrice = invoiceTotal - invoiceReceiveReg - getGetSumTotal() + getSumReceiveReg()
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).setText(if (getLastPrice > 0) getBaseActivity()!!.getCurrency()!!.getMoneyText(getLastPrice, true, false, false) else getString(R.string.set))
                } else {
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text = getString(R.string.set)
                }

                dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt).text?.clear()

                dialogContact.show()
                fabMenu.close(true)
            }
        })

        // Switching to contact mode drops rows matched by receiveItemFilterContact. The totals and
        // the empty view are then recomputed, so the screen stays consistent with the list.
        view.findViewById<RadioButton>(R.id.radio_contact).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setType(1)
                view.findViewById<TextView>(R.id.tv_account_title).text = "شخص"
                view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
                view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                view.findViewById<View>(R.id.view_view1).visibility = View.GONE
                view.findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_contact_24dp))
                view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
                resetValues()
                receiveList.removeAll(receiveItemFilterContact)
                mAdapter.notifyDataSetChanged()
                getTotal()
                emptyManager()
            }
        })

        // Income mode keeps the current rows and only reveals the contact FAB. Unlike the other
        // two modes, it does not filter the list or recompute totals.
        view.findViewById<RadioButton>(R.id.radio_income).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setType(2)
                view.findViewById<TextView>(R.id.tv_account_title).text = "درآمد"
                view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
                view.findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                view.findViewById<View>(R.id.view_view1).visibility = View.GONE
                if (view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility == View.GONE)
                    view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chart_up_24dp))
                resetValues()
            }
        })

        // Account mode hides the contact FAB and drops rows matched by receiveItemFilterAccount
        // before recomputing totals.
        view.findViewById<RadioButton>(R.id.radio_account).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setType(3)
                view.findViewById<TextView>(R.id.tv_account_title).text = "حساب"
                view.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
                view.findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                view.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                view.findViewById<View>(R.id.view_view1).visibility = View.GONE
                view.findViewById<FloatingActionButton>(R.id.fab_contact).visibility = View.GONE
                view.findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_account_24dp))
                resetValues()
                receiveList.removeAll(receiveItemFilterAccount)
                mAdapter.notifyDataSetChanged()
                getTotal()
                emptyManager()
            }
        })

        view.findViewById<LinearLayout>(R.id.linear_choose_account).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The picker depends on the type: 1 picks a contact, 2 an income account, and 3
                // any other account. Types 2 and 3 share one request code and pass the current
                // accountId.
                when (getType()) {
                    1 -> startForResult(ContactChooseFragment.newInstance(""), requestContact)
                    2 -> startForResult(AccountChooseFragment.newInstance("income", accountId), requestAccount)
                    3 -> startForResult(AccountChooseFragment.newInstance("other", accountId), requestAccount)
                }
            }
        })

        view.findViewById<LinearLayout>(R.id.linear_choose_detail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only detail types 2 and 8 open a picker. Type 8 limits the contact list to the
                // "shareholder" filter. Any other value leaves the click with no effect.
                when (detailType) {
                    2 -> startForResult(ContactChooseFragment.newInstance(""), requestDetail)
                    8 -> startForResult(ContactChooseFragment.newInstance("shareholder"), requestDetail)
                }
            }
        })


        view.findViewById<NestedScrollView>(R.id.scroll_main).setOnScrollChangeListener(scrollChangeListener(view))

        dialogViewMoney.findViewById<DrawMeButton>(R.id.btn_money_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogMoney.dismiss()
            }
        })
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_name).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // sourceType was set by whichever FAB opened the dialog, so it decides which kind
                // of source the picker lists.
                when (sourceType) {
                    1 -> startForResult(SourceChooseFragment.newInstance("cash"), requestCash)
                    2 -> startForResult(SourceChooseFragment.newInstance("bank"), requestBank)
                    3 -> startForResult(SourceChooseFragment.newInstance("wallet"), requestBank)
                }
            }
        })
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_price).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The calculator is seeded with only the digits of the current text. When the text
                // is the placeholder, no digits remain and the seed is empty.
                startForResult(CalculatorFragment.newInstance(dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text.toString().replace("\\D+".toRegex(), "").trim(), "مبلغ"), requestPrice)
            }
        })
        dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startForResult(CalculatorFragment.newInstance(dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text.toString().replace("\\D+".toRegex(), "").trim(), "کارمزد خدمات بانکی"), requestWagePrice)
            }
        })
        dialogViewMoney.findViewById<DrawMeButton>(R.id.btn_money_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The "set" placeholder means nothing was entered and maps to 0. Any other text
                // keeps only its digits, so a formatted value such as "1,250,000" becomes 1250000.
                val price = if (dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text.toString().trim() == getString(R.string.set))
                    "0"
                else
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text.toString().replace("\\D+".toRegex(), "").trim()

                // A zero amount is rejected below. The placeholder check above must compare
                // against the same string resource that the open handlers write.
                val priceTotal = price.toLong()

                // The fee uses the same placeholder rule as the amount. It is stored only for bank
                // rows (kind 2). Cash and wallet rows always store 0L.
                val wagePrice = if (dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text.toString().trim() == getString(R.string.set))
                    "0"
                else
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text.toString().replace("\\D+".toRegex(), "").trim()

                val wagePriceTotal = wagePrice.toLong()

                // The checks run in a fixed order: source first, then amount. Only the first
                // failing check shows a toast, and the handler returns with the dialog still open.
                when (sourceType) {
                    1 -> {
                        if (sourceId == 0L) {
                            MDToast.makeText(getContext(), "صندوق را مشخص کنید", MDToast.LENGTH_LONG, 3).show()
                            return
                        }
                        if (priceTotal == 0L) {
                            MDToast.makeText(getContext(), "مبلغ را وارد کنید", MDToast.LENGTH_LONG, 3).show()
                            return
                        }
                        // An editPosition of -1 means the dialog was opened from a FAB to add a
                        // row. Any other value replaces the row at that index in place. Every FAB
                        // handler resets it to -1 before showing its dialog.
                        if (editPosition == -1) {
                            // The empty view is swapped for the list only on the first insert.
                            // emptyManager() handles the reverse case after deletions.
                            if (receiveList.size == 0) {
                                view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                            }
                            // The first ReceiveItems argument is the row kind: 1 cash, 2 bank, 3
                            // wallet, 4 cheque, 5 contact. The adapter's item view types in the
                            // delete handler use these same numbers. New rows go to index 0, so
                            // the newest entry is shown on top.
                            receiveList.add(0, ReceiveItems(1, 0, sourceId, priceTotal, "", 0L, 0L, 0L, 0L, "", "", "", false))
                            mAdapter.notifyItemChanged(0)
                        } else {
                            receiveList[editPosition] = ReceiveItems(1, 0, sourceId, priceTotal, "", 0L, 0L, 0L, 0L, "", "", "", false)
                        }
                        mAdapter.notifyDataSetChanged()
                        dialogMoney.dismiss()
                        getTotal()
                    }
                    2 -> {
                        if (sourceId == 0L) {
                            MDToast.makeText(getContext(), "بانک را مشخص کنید", MDToast.LENGTH_LONG, 3).show()
                            return
                        }
                        if (priceTotal == 0L) {
                            MDToast.makeText(getContext(), "مبلغ را وارد کنید", MDToast.LENGTH_LONG, 3).show()
                            return
                        }
                        if (editPosition == -1) {
                            if (receiveList.size == 0) {
                                view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                                view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                            }
                            // Only bank rows carry the receipt text and the service fee. This is
                            // also why the bank FAB is the only one that shows those two fields.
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
                            MDToast.makeText(getContext(), "تنخواه گردان را مشخص کنید", MDToast.LENGTH_LONG, 3).show()
                            return
                        }
                        if (priceTotal == 0L) {
                            MDToast.makeText(getContext(), "مبلغ را وارد کنید", MDToast.LENGTH_LONG, 3).show()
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
        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_date).setOnClickListener(chequeDateClickListener(this))
        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_contact).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startForResult(ContactChooseFragment.newInstance(""), requestChequeContact)
            }
        })
        dialogViewCheque.findViewById<DrawMeButton>(R.id.btn_cheque_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val price = if (dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString().trim() == getString(R.string.set))
                    "0"
                else
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString().replace("\\D+".toRegex(), "").trim()

                val priceTotal = price.toLong()
                // The cheque checks run in this order: payer, due date, amount, then cheque number
                // and bank fields. Each failing check returns and leaves the dialog open.
                if (chequeContactId == 0L) {
                    MDToast.makeText(getContext(), "پرداخت کننده چک را مشخص کنید", MDToast.LENGTH_LONG, 3).show()
                    return
                }
                if (dateCheque == 0L) {
                    MDToast.makeText(getContext(), "تاریخ سررسید چک را وارد کنید", MDToast.LENGTH_LONG, 3).show()
                    return
                }
                if (priceTotal == 0L) {
                    MDToast.makeText(getContext(), "مبلغ چک را وارد کنید", MDToast.LENGTH_LONG, 3).show()
                    return
                }
                if (!validateChequeNo())
                    return
                if (!validateChequeBank())
                    return
                if (editPosition == -1) {
                    if (receiveList.size == 0) {
                        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                    }
                    // txt_cheque_no is converted with toLong() here. This relies on
                    // validateChequeNo() having passed just above, so that check must stay ahead
                    // of this line. The cheque's own payer, number, due date, bank, branch and
                    // bank image are stored. The source id slot is 0.
                    receiveList.add(0, ReceiveItems(4, 0, 0,
                            priceTotal, "", 0L, chequeContactId,
                            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString().trim().toLong(),
                            dateCheque,
                            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text.toString().trim(),
                            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch).text.toString().trim(),
                            bankImage, false))
                    mAdapter.notifyItemChanged(0)
                } else {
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
        dialogViewContact.findViewById<DrawMeButton>(R.id.btn_contact_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val price = if (dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text.toString().trim() == getString(R.string.set))
                    "0"
                else
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text.toString().replace("\\D+".toRegex(), "").trim()

                val priceTotal = price.toLong()

                // Contact rows (kind 5) put incomeContactId in the source id slot. This FAB is
                // only made visible in income mode (type 2).
                if (incomeContactId == 0L) {
                    MDToast.makeText(getContext(), "شخص را مشخص کنید", MDToast.LENGTH_LONG, 3).show()
                    return
                }
                if (priceTotal == 0L) {
                    MDToast.makeText(getContext(), "مبلغ را وارد کنید", MDToast.LENGTH_LONG, 3).show()
                    return
                }
                if (editPosition == -1) {
                    if (receiveList.size == 0) {
                        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                    }
                    // Same insert and replace rule as the money dialog: prepend when editPosition
                    // is -1, otherwise overwrite.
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

        // Tapping a row opens its edit dialog. showDialogEdit is expected to set editPosition so
        // that the done handlers replace the row instead of prepending a new one.
        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                showDialogEdit(position)
            }
        })
        mAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // Each view type has its own delete button id, so a click on any other child of
                // the row is ignored. After a removal, the totals and the empty view are
                // refreshed.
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
}
