/*
 * Shows one received cheque from the local `tbl_SubReceives` table and offers the dialogs that
 * change its status: back, pass, collect and pass-collected. The four dialogs are built once in
 * onAttach, wired in onViewCreated, and reset and shown by showChequeDialog. Each resume reloads
 * the cheque. If its row is gone, the fragment pops itself. Otherwise getData refreshes the labels
 * and the fields that the separate click-listener classes read through the fragment reference they
 * receive. Picker screens opened with startForResult report back through onActivityResult. The
 * request code decides which dialog label and which of the shared fields selectId or the wage text
 * gets updated.
 */
package com.finance.ino.cheque.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import kotlinx.android.synthetic.main.dialog_cheque_back.view.*
import kotlinx.android.synthetic.main.dialog_cheque_collect.view.*
import kotlinx.android.synthetic.main.dialog_cheque_pass_collected.view.*
import kotlinx.android.synthetic.main.dialog_rec_cheque_pass.view.*
import kotlinx.android.synthetic.main.fragment_cheque_view.view.*

class RecChequeViewFragment : BaseFragment() {

    companion object {

        /**
         * Stores the cheque id under "cheque_id" in the arguments, so it survives recreation;
         * onViewCreated reads it back into chequeId.
         */
        fun newInstance(id: Long): RecChequeViewFragment {
            val args = Bundle()
            args.putLong("cheque_id", id)
            val fragment = RecChequeViewFragment()
            fragment.arguments = args
            return fragment
        }

    }

    // Row key of the cheque in `tbl_SubReceives`. It stays 0 until onViewCreated reads the
    // arguments, so nothing should query before that.
    var chequeId: Long = 0
    // Status code taken from the last loaded row; getData maps 1 through 5 to a label, and codes
    // 1, 2 and 4 also change what is shown.
    var chequeStatus: Int = 0
    private var chequeNo: String = ""
    var chequeFirstType: Int = 0
    // Source id picked in the pass or collect dialog, shared by both. Opening a dialog or
    // switching the pass radio resets it to 0, so a pick from another flow is never carried over.
    var selectId: Long = 0
    // Payment kind chosen in the pass dialog: 1 for bank, 2 for cash and 3 for wallet, set by the
    // matching radio button.
    var collectedType: Int = 1
    // Date shown in whichever dialog is open. showChequeDialog resets it to baseActivity.getTime()
    // each time a dialog opens.
    var chequeDate: Long = 0

    // Distinct request codes let onActivityResult tell which picker returned and which dialog
    // label to update.
    private val requestCash: Int = 1
    private val requestBank: Int = 2
    private val requestWallet: Int = 3
    private val requestWagePrice: Int = 4
    private val requestBankCollect: Int = 5
    private val requestWagePriceCollected: Int = 6

    // Created in onAttach, before any view exists, so the view callbacks can wire and show them
    // without null checks. Using them earlier throws UninitializedPropertyAccessException.
    lateinit var dialogBack: AlertDialog
    lateinit var dialogPassCollected: AlertDialog
    lateinit var dialogCollect: AlertDialog
    lateinit var dialogPass: AlertDialog

    lateinit var dialogViewBack: View
    lateinit var dialogViewPassCollected: View
    lateinit var dialogViewCollect: View
    lateinit var dialogViewPass: View

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)

        // back
        var builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewBack = View.inflate(context, R.layout.dialog_cheque_back, null)
        builder.setView(dialogViewBack)
        dialogBack = builder.create()

        // pass collected
        builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewPassCollected = View.inflate(context, R.layout.dialog_cheque_pass_collected, null)
        builder.setView(dialogViewPassCollected)
        dialogPassCollected = builder.create()

        // collect
        builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewCollect = View.inflate(context, R.layout.dialog_cheque_collect, null)
        builder.setView(dialogViewCollect)
        dialogCollect = builder.create()

        // pass
        builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewPass = View.inflate(context, R.layout.dialog_rec_cheque_pass, null)
        builder.setView(dialogViewPass)
        dialogPass = builder.create()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cheque_view, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status-bar height keeps the toolbar content below the status
        // bar.
        view.appbar_toolbar.setPadding(0, baseActivity!!.getStatusBarHeight(), 0, 0)
        view.toolbar.title = ""
        baseActivity!!.setSupportActionBar(view.toolbar)
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        view.toolbar_title.text = "نمایش چک"
        view.tv_title_contact.text = "پرداخت کننده : "

        // Defaults to 0 when the argument is missing; the row-count check in onLoadData then finds
        // no row and pops the screen.
        chequeId = requireArguments().getLong("cheque_id", 0)

        // CustomEditText is attached as the text watcher for the description and reference fields.
        dialogViewBack.txt_cheque_back_description.addTextChangedListener(CustomEditText(dialogViewBack.txt_cheque_back_description))
        dialogViewCollect.txt_cheque_collect_reference.addTextChangedListener(CustomEditText(dialogViewCollect.txt_cheque_collect_reference))

        view.btn_edit.setOnClickListener {
            MDToast.makeText(context, "برای حذف یا ویرایش چک به قسمت جابجایی ها مراجعه کنید", MDToast.LENGTH_LONG, MDToast.TYPE_INFO).show()
        }
        // The delete, change and dialog-confirm listeners are separate classes handed this
        // fragment; they work from its public fields such as chequeId, selectId, collectedType and
        // chequeDate.
        view.btn_delete.setOnClickListener(DeleteChequeClickListener(this))
        view.btn_change.setOnClickListener(ChequeStatusClickListener(this))

        dialogViewBack.btn_cheque_back_done.setOnClickListener(BackChequeClickListener(this))
        dialogViewBack.btn_cheque_back_cancel.setOnClickListener { dialogBack.dismiss() }
        dialogViewBack.linear_back_date.setOnClickListener(BackDateClickListener(this))
        dialogViewPassCollected.linear_cheque_collected_date.setOnClickListener(CollectedDateClickListener(this))
        // Strips every non-digit run before passing the current wage to the calculator. For
        // example, "12,500" becomes "12500", so formatted money text can be used as input.
        dialogViewPassCollected.linear_cheque_collected_wage_price.setOnClickListener {
            startForResult(
                CalculatorFragment.newInstance(dialogViewPassCollected.tv_cheque_collected_wage_price.text.toString().replace("\\D+".toRegex(), "").trim(), "کارمزد خدمات بانکی"),
                requestWagePriceCollected)
        }
        dialogViewPassCollected.btn_cheque_collected_done.setOnClickListener(CollectedWageClickListener(this))
        dialogViewPassCollected.btn_cheque_collected_cancel.setOnClickListener { dialogPassCollected.dismiss() }

        // Switching the payout kind clears the previous selection, so a bank id cannot be saved as
        // a cash or wallet id. Only the matching section stays visible.
        dialogViewPass.radio_bank.setOnClickListener {
            selectId = 0
            collectedType = 1
            dialogViewPass.tv_bank_bank.text = getString(R.string.selection)
            // Only the bank option resets the wage label, since the wage row is used for the bank
            // payout.
            dialogViewPass.tv_cheque_wage_price.text = getString(R.string.set)

            dialogViewPass.linear_cheque_bank.visibility = View.VISIBLE
            dialogViewPass.linear_cheque_cash.visibility = View.GONE
            dialogViewPass.linear_cheque_wallet.visibility = View.GONE
        }
        dialogViewPass.radio_cash.setOnClickListener {
            selectId = 0
            collectedType = 2
            dialogViewPass.tv_cash_cash.text = getString(R.string.selection)

            dialogViewPass.linear_cheque_bank.visibility = View.GONE
            dialogViewPass.linear_cheque_cash.visibility = View.VISIBLE
            dialogViewPass.linear_cheque_wallet.visibility = View.GONE
        }
        dialogViewPass.radio_wallet.setOnClickListener {
            selectId = 0
            collectedType = 3
            dialogViewPass.tv_wallet_wallet.text = getString(R.string.selection)

            dialogViewPass.linear_cheque_bank.visibility = View.GONE
            dialogViewPass.linear_cheque_cash.visibility = View.GONE
            dialogViewPass.linear_cheque_wallet.visibility = View.VISIBLE
        }
        // Same digit stripping as the pass-collected wage row; the result comes back under
        // requestWagePrice.
        dialogViewPass.linear_cheque_wage_price.setOnClickListener {
            startForResult(
                CalculatorFragment.newInstance(dialogViewPass.tv_cheque_wage_price.text.toString().replace("\\D+".toRegex(), "").trim(), "کارمزد خدمات بانکی"),
                requestWagePrice)
        }
        dialogViewPass.linear_bank_bank.setOnClickListener {
            startForResult(SourceChooseFragment.newInstance("bank"), requestBank)
        }
        dialogViewPass.linear_cash_cash.setOnClickListener {
            startForResult(SourceChooseFragment.newInstance("cash"), requestCash)
        }
        dialogViewPass.linear_wallet_wallet.setOnClickListener {
            startForResult(SourceChooseFragment.newInstance("wallet"), requestWallet)
        }
        dialogViewPass.linear_cheque_date.setOnClickListener(PassDateClickListener(this))
        dialogViewPass.btn_cheque_cancel.setOnClickListener {
            dialogPass.dismiss()
        }
        dialogViewPass.btn_cheque_done.setOnClickListener(PassDoneClickListener(this))

        dialogViewCollect.linear_cheque_collect_date.setOnClickListener(CollectDateClickListener(this))
        dialogViewCollect.linear_cheque_collect_bank.setOnClickListener {
            startForResult(SourceChooseFragment.newInstance("bank"), requestBankCollect)
        }
        dialogViewCollect.btn_cheque_collect_cancel.setOnClickListener {
            dialogCollect.dismiss()
        }
        dialogViewCollect.btn_cheque_collect_done.setOnClickListener(CollectDoneClickListener(this))

    }

    // Reloads on every resume, so returning from a picker or another screen shows the current
    // database state.
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // Loading can finish after the view is destroyed; the checks below touch the view and
        // would fail without it.
        if (view == null)
            return

        // A count of 0 means the cheque no longer exists, for example after a delete. The screen
        // closes instead of showing stale data.
        if (baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_SubReceives` WHERE `sub_Id` = $chequeId;") == 0L) {
            mFragmentNavigation!!.popFragment()
            return
        }

        // Local data is bound first, then the base class is asked to load from the server with the
        // same progress flag.
        getData()
        onLoadFromServer(progress)
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    fun getData() {
        // The id is interpolated directly into the SQL. Any null from the database or the cursor
        // is handled by the guard below, and the finally block closes the cursor.
        val c = BaseActivity.db?.rawQuery("SELECT * FROM `tbl_SubReceives` WHERE `sub_Id` = $chequeId", null)
        try {
            if (c != null && c.count > 0 && c.moveToFirst()) {
                // The loop runs over every matching row. If more than one row matched, the fields
                // and labels would hold the last row's values.
                while (!c.isAfterLast) {

                    chequeStatus = c.getInt(c.getColumnIndex("sub_ChequeStatus"))
                    chequeNo = c.getString(c.getColumnIndex("sub_ChequeNo"))
                    requireView().tv_code.text = "شماره چک : ${c.getString(c.getColumnIndex("sub_ChequeNo"))}"
                    requireView().tv_date.text = baseActivity!!.getSolarDateText(c.getLong(c.getColumnIndex("sub_ChequeTime")))
                    chequeFirstType = c.getInt(c.getColumnIndex("sub_ChequeFirstType"))

                    // The due marker appears only for status 1 when the cheque time is at or
                    // before now. For example, a cheque time of 100 against a current time of 150
                    // shows it, and any other status hides it.
                    if (chequeStatus == 1) {
                        if (c.getLong(c.getColumnIndex("sub_ChequeTime")) <= baseActivity!!.getTime()) {
                            requireView().tv_due.visibility = View.VISIBLE
                        } else {
                            requireView().tv_due.visibility = View.GONE
                        }
                    } else {
                        requireView().tv_due.visibility = View.GONE
                    }

                    // The three flags are passed to the currency formatter as given; the wage
                    // labels in onActivityResult use a different second flag.
                    requireView().tv_price.text = baseActivity!!.currency!!.getMoneyText(c.getLong(c.getColumnIndex("sub_Price")), true, true, false)

                    when (chequeStatus) {
                        1 -> requireView().tv_status.text = "عادی"
                        2 -> requireView().tv_status.text = "در جریان وصول"
                        3 -> requireView().tv_status.text = "وصول شده"
                        4 -> requireView().tv_status.text = "خرج شده"
                        5 -> requireView().tv_status.text = "عودت شده"
                    }

                    requireView().tv_contact.text = baseActivity!!.helper!!.getContactName(c.getLong(c.getColumnIndex("sub_ChequeContactId")))

                    val branch = c.getString(c.getColumnIndex("sub_ChequeBranch"))
                    // The branch is appended in parentheses only when it has non-whitespace text,
                    // giving "Bank (Branch)".
                    if (branch.isBlank()) {
                        requireView().tv_bank.text = c.getString(c.getColumnIndex("sub_ChequeBank"))
                    } else {
                        requireView().tv_bank.text = "${c.getString(c.getColumnIndex("sub_ChequeBank"))} ($branch)"
                    }
                    // A blank bank name replaces whatever the lines above set with the
                    // not-registered label, even when a branch exists.
                    if (c.getString(c.getColumnIndex("sub_ChequeBank")).isBlank()) {
                        requireView().tv_bank.text = "ثبت نشده"
                    }

                    if (c.getString(c.getColumnIndex("sub_ChequeBankImage")).isBlank()) {
                        requireView().img_logo.visibility = View.GONE
                    } else {
                        // The stored image value is resolved as a drawable name in this package. A
                        // name with no match gives id 0.
                        val drawableResourceId: Int = resources.getIdentifier(c.getString(c.getColumnIndex("sub_ChequeBankImage")), "drawable", requireContext().packageName)
                        requireView().img_logo.setImageResource(drawableResourceId)
                        requireView().img_logo.visibility = View.VISIBLE
                    }

                    // Status 4 hides the change button. Nothing here shows it again, so the button
                    // stays hidden for this view even after a later reload with another status.
                    if (chequeStatus == 4) {
                        requireView().btn_change.visibility = View.GONE
                    }

                    // For status 2 the collecting bank comes from the status table through
                    // getCollectBank; other statuses hide that row and its divider.
                    if (chequeStatus == 2) {
                        requireView().tv_bank_collect.text = baseActivity!!.helper!!.getSourceName(getCollectBank())
                        requireView().linear_bank_collect.visibility = View.VISIBLE
                        requireView().view_bank_collect.visibility = View.VISIBLE
                    } else {
                        requireView().linear_bank_collect.visibility = View.GONE
                        requireView().view_bank_collect.visibility = View.GONE
                    }
                    
                    // A positive first type hides the edit button; like the change button, it is
                    // never shown again here.
                    if(chequeFirstType > 0)
                        requireView().btn_edit.visibility = View.GONE

                    c.moveToNext()
                }
            }
        } finally {
            c?.close()
        }

    }

    // Resets the chosen dialog's fields to defaults, then shows it. chequeDate is reset for all
    // four types. Any other type string changes only chequeDate and opens nothing.
    fun showChequeDialog(type: String) {
        chequeDate = baseActivity!!.getTime()
        when (type) {
            "back" -> {
                chequeDate = baseActivity!!.getTime()
                dialogViewBack.tv_back_date.text = baseActivity!!.getSolarDateText(chequeDate)
                dialogViewBack.txt_cheque_back_description.text?.clear()

                dialogBack.show()
            }
            "pass_collected" -> {
                chequeDate = baseActivity!!.getTime()
                dialogViewPassCollected.tv_cheque_collected_date.text = baseActivity!!.getSolarDateText(chequeDate)
                dialogViewPassCollected.tv_cheque_collected_wage_price.text = getString(R.string.set)

                dialogPassCollected.show()
            }
            "collect" -> {
                // The collect dialog reuses selectId for its bank, so it is cleared here along
                // with the reference text.
                selectId = 0
                chequeDate = baseActivity!!.getTime()
                dialogViewCollect.tv_cheque_collect_date.text = baseActivity!!.getSolarDateText(chequeDate)
                dialogViewCollect.tv_cheque_collect_bank.text = getString(R.string.selection)
                dialogViewCollect.txt_cheque_collect_reference.text?.clear()
                dialogCollect.show()
            }
            "pass" -> {
                // Reopening the pass dialog always starts on the bank option with kind 1, matching
                // the radio_bank handler.
                selectId = 0
                collectedType = 1
                dialogViewPass.radio_bank.isChecked = true
                dialogViewPass.tv_bank_bank.text = getString(R.string.selection)
                chequeDate = baseActivity!!.getTime()
                dialogViewPass.tv_cheque_date.text = baseActivity!!.getSolarDateText(chequeDate)
                dialogViewPass.tv_cheque_wage_price.text = getString(R.string.set)

                dialogViewPass.linear_cheque_bank.visibility = View.VISIBLE
                dialogViewPass.linear_cheque_cash.visibility = View.GONE
                dialogViewPass.linear_cheque_wallet.visibility = View.GONE

                dialogPass.show()
            }
        }

    }

    // Asks for confirmation first; the listener class receives this fragment and acts on the
    // confirm button.
    fun returnChequeToNormal() {
        CustomErrorDialog(requireContext(),
                "آیا از تغییر وضعیت این چک به وضعیت عادی مطمئن هستید؟",
                "ثبت",
                "انصراف",
                ReturnToNormalDialogListener(this)).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or one that returned no intent changes nothing, so earlier selections
        // stay as they were.
        if (resultCode != Activity.RESULT_OK || data == null)
            return

        if (requestCode == requestCash) {
            // Cash, bank and wallet pickers all write selectId. Only the label for the kind that
            // was opened changes.
            selectId = data.getLongExtra("source_id", 0)
            dialogViewPass.tv_cash_cash.text = baseActivity!!.helper!!.getSourceName(selectId)
        } else if (requestCode == requestBank) {
            selectId = data.getLongExtra("source_id", 0)
            dialogViewPass.tv_bank_bank.text = baseActivity!!.helper!!.getSourceName(selectId)
        } else if (requestCode == requestWallet) {
            selectId = data.getLongExtra("source_id", 0)
            dialogViewPass.tv_wallet_wallet.text = baseActivity!!.helper!!.getSourceName(selectId)
        } else if (requestCode == requestWagePrice) {
            // A zero or missing result puts the set label back instead of showing a zero amount.
            val price: Long = data.getLongExtra("result", 0)
            if (price == 0L) {
                dialogViewPass.tv_cheque_wage_price.text = getString(R.string.set)
            } else {
                dialogViewPass.tv_cheque_wage_price.text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
            }
        } else if (requestCode == requestBankCollect) {
            // The collect dialog's bank shares selectId with the pass dialog; showChequeDialog
            // clears it before each dialog opens.
            selectId = data.getLongExtra("source_id", 0)
            dialogViewCollect.tv_cheque_collect_bank.text = baseActivity!!.helper!!.getSourceName(selectId)
        } else if (requestCode == requestWagePriceCollected) {
            val price: Long = data.getLongExtra("result", 0)
            if (price == 0L) {
                dialogViewPassCollected.tv_cheque_collected_wage_price.text = getString(R.string.set)
            } else {
                dialogViewPassCollected.tv_cheque_collected_wage_price.text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
            }
        }

    }

    // Finds the collecting bank for this cheque among status rows with type 1 and state 2. It
    // returns the last matching value, or 0 when there are no rows or the query returns no cursor.
    private fun getCollectBank(): Long {
        val c = BaseActivity.db?.rawQuery("SELECT `status_BankCollected` FROM `tbl_ChequeStatus` WHERE " +
                "`status_ChequeId` = $chequeId " +
                "AND `status_ChequeType` = 1 " +
                "AND `status_State` = 2;", null)
        var bankId: Long = 0
        try {
            if (c != null && c.count > 0 && c.moveToFirst()) {
                while (!c.isAfterLast) {
                    bankId = c.getLong(0)
                    c.moveToNext()
                }
            }
        } finally {
            c?.close()
        }
        return bankId
    }

    // Whitespace-only input counts as empty: the error is shown, focus moves to the field and the
    // method returns false. Valid input clears any earlier error.
    fun validateCollectReference(): Boolean {
        if (dialogViewCollect.txt_cheque_collect_reference.text.toString().isBlank()) {
            dialogViewCollect.input_cheque_collect_reference.error = baseActivity!!.errorSpan("ارجاع را وارد کنید")
            dialogViewCollect.txt_cheque_collect_reference.requestFocus()
            return false
        } else {
            dialogViewCollect.input_cheque_collect_reference.isErrorEnabled = false
            return true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow pops this fragment through the navigation callback. Other items go
        // to the default handling.
        if (item.itemId == android.R.id.home) {
            mFragmentNavigation!!.popFragment()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

}
