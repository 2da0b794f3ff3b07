/*
 * Shows the opening balances of an account tree and lets the user set the balances of two
 * accounts. onViewCreated labels fourteen rows, wires eleven of them to other screens and two to a
 * shared debit/credit dialog. getData fills every row and the totals by running recursive SQLite
 * queries over tbl_Accounts and tbl_Transactions, counting only the document flagged doc_First =
 * 1. The dialog's amount fields are edited in CalculatorFragment, whose result comes back through
 * onActivityResult. Done posts the chosen account with its debit and credit to the server and then
 * re-runs getData, so the `account` field links a row click to the later post.
 */
package com.finance.ino.balance.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.BaseActivity.Companion.db
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.contact.fragment.ContactFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.product.fragment.ProductFragment
import com.finance.ino.source.fragment.SourceFragment
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout

import kotlin.math.absoluteValue

/**
 * baseActivity, mFragmentNavigation and communicateServer from BaseFragment are dereferenced with
 * !!, so any handler here that runs while one of them is null throws instead of doing nothing.
 */
class AccountsBalanceFragment : BaseFragment() {
    /**
     * Request codes passed to startForResult and matched in onActivityResult to tell which dialog
     * field the calculator result belongs to; the two only need to differ from each other.
     */
    private val requestDebitPrice = 1
    private val requestCreditPrice = 2
    /**
     * Account id that the dialog's Done button posts. Rows 13 and 14 set it to 51 or 54 just
     * before showing the dialog, so it always names the row opened last; 51 is also the starting
     * value.
     */
    var account = 51L
    /**
     * Built once per attach and shared by rows 13 and 14. Each row click rewrites the title and
     * both amounts before showing it, so values from the other account never carry over.
     */
    private lateinit var dialogViewDebitCredit: View
    private lateinit var dialogDebitCredit: AlertDialog

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this the fragment does not take part in the options menu, and
        // onOptionsItemSelected would never see the toolbar's up arrow.
        setHasOptionsMenu(true)

        // The dialog is built here because onAttach runs before onViewCreated, which looks up
        // views inside dialogViewDebitCredit and attaches listeners to them; doing this later
        // would hit an uninitialised lateinit property.
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewDebitCredit = View.inflate(context, R.layout.dialog_debit_credit, null)
        builder.setView(dialogViewDebitCredit)
        dialogDebitCredit = builder.create()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The top padding equals the status bar height, so the toolbar is drawn below the status
        // bar instead of under it.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        // The built-in title is cleared because the screen title is shown in the separate
        // toolbar_title view set a few lines below.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home
        // and pop this fragment.
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "موجودی اولیه حساب ها"
        view.findViewById<TextView>(R.id.tv_title_item1).text = getString(R.string.bank)
        view.findViewById<TextView>(R.id.tv_title_item2).text = getString(R.string.cash)
        view.findViewById<TextView>(R.id.tv_title_item3).text = getString(R.string.wallet)
        view.findViewById<TextView>(R.id.tv_title_item4).text = "موجودی کالا"
        view.findViewById<TextView>(R.id.tv_title_item5).text = "بدهکاران"
        view.findViewById<TextView>(R.id.tv_title_item6).text = "اسناد دریافتنی"
        view.findViewById<TextView>(R.id.tv_title_item7).text = "اسناد در جریان وصول"
        view.findViewById<TextView>(R.id.tv_title_item8).text = "سایر دارایی ها"
        view.findViewById<TextView>(R.id.tv_title_item9).text = "بستانکاران"
        view.findViewById<TextView>(R.id.tv_title_item10).text = "اسناد پرداختنی"
        view.findViewById<TextView>(R.id.tv_title_item11).text = "سایر بدهی ها"
        view.findViewById<TextView>(R.id.tv_title_item12).text = "سرمایه"
        view.findViewById<TextView>(R.id.tv_title_item13).text = "اندوخته های قانونی"
        view.findViewById<TextView>(R.id.tv_title_item14).text = "سود یا زیان انباشته (سنواتی)"

        // Rows 1 to 11 only navigate. Each pushes another fragment, and the string keys and
        // boolean flags passed to its newInstance decide what that fragment lists; this screen
        // sees the effect only when getData runs again.
        view.findViewById<LinearLayout>(R.id.linear_item1).setOnClickListener {
            mFragmentNavigation!!.pushFragment(SourceFragment.newInstance("bank", true))
        }

        view.findViewById<LinearLayout>(R.id.linear_item2).setOnClickListener {
            mFragmentNavigation!!.pushFragment(SourceFragment.newInstance("cash", true))
        }

        view.findViewById<LinearLayout>(R.id.linear_item3).setOnClickListener {
            mFragmentNavigation!!.pushFragment(SourceFragment.newInstance("wallet", true))
        }

        view.findViewById<LinearLayout>(R.id.linear_item4).setOnClickListener {
            mFragmentNavigation!!.pushFragment(ProductFragment.newInstance(true))
        }

        view.findViewById<LinearLayout>(R.id.linear_item5).setOnClickListener {
            mFragmentNavigation!!.pushFragment(ContactFragment.newInstance(true, false))
        }

        view.findViewById<LinearLayout>(R.id.linear_item6).setOnClickListener {
            mFragmentNavigation!!.pushFragment(ReceiveChequeBalanceFragment.newInstance("receive"))
        }

        view.findViewById<LinearLayout>(R.id.linear_item7).setOnClickListener {
            mFragmentNavigation!!.pushFragment(ReceiveChequeBalanceFragment.newInstance("receipt"))
        }

        view.findViewById<LinearLayout>(R.id.linear_item8).setOnClickListener {
            mFragmentNavigation!!.pushFragment(OperationBalanceFragment.newInstance("assets"))
        }

        view.findViewById<LinearLayout>(R.id.linear_item9).setOnClickListener {
            mFragmentNavigation!!.pushFragment(ContactFragment.newInstance(false, true))
        }

        view.findViewById<LinearLayout>(R.id.linear_item10).setOnClickListener {
            mFragmentNavigation!!.pushFragment(PayChequeBalanceFragment.newInstance())
        }

        view.findViewById<LinearLayout>(R.id.linear_item11).setOnClickListener {
            mFragmentNavigation!!.pushFragment(OperationBalanceFragment.newInstance("liabilities"))
        }

        // `account` is set before anything else because the Done listener reads it later, when the
        // dialog is closed.
        view.findViewById<LinearLayout>(R.id.linear_item13).setOnClickListener {
            account = 51L

            dialogViewDebitCredit.findViewById<TextView>(R.id.tv_title).text = "اندوخته های قانونی"
            // Both fields are reset to the placeholder, and then at most one is filled from the
            // sign of the current balance. A positive sum goes to credit, a negative one goes to
            // debit as its absolute value, and zero leaves both blank. For example,
            // getSumCredit(51) = -2500 fills only the debit field with 2500.
            dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text = getString(R.string.set)
            dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text = getString(R.string.set)

            val sum = getSumCredit(account)

            if (sum > 0)
                dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text =
                    baseActivity!!.currency!!.getMoneyText(sum, true, false, false)
            else if (sum < 0)
                dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text =
                    baseActivity!!.currency!!.getMoneyText(sum.absoluteValue, true, false, false)

            // Shows the same dialog instance each time; its listeners were attached once in
            // onViewCreated and act on whatever `account` holds.
            dialogDebitCredit.show()
        }

        // Same flow as row 13 but for account 54. The two blocks are copies, so a change to one
        // usually belongs in the other.
        view.findViewById<LinearLayout>(R.id.linear_item14).setOnClickListener {
            account = 54L

            dialogViewDebitCredit.findViewById<TextView>(R.id.tv_title).text = "سود یا زیان انباشته (سنواتی)"
            dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text = getString(R.string.set)
            dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text = getString(R.string.set)

            // The sign rule matches row 13: getSumCredit(54) = 800 puts 800 in the credit field
            // and leaves the debit field on the placeholder.
            val sum = getSumCredit(account)

            if (sum > 0)
                dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text =
                    baseActivity!!.currency!!.getMoneyText(sum, true, false, false)
            else if (sum < 0)
                dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text =
                    baseActivity!!.currency!!.getMoneyText(sum.absoluteValue, true, false, false)

            dialogDebitCredit.show()
        }

        // Seeds the calculator with the digits of the field. Removing every run of non-digits
        // drops whatever separators or currency text getMoneyText added, so a field that reads
        // "12,500" passes "12500". The result returns through onActivityResult under
        // requestDebitPrice.
        dialogViewDebitCredit.findViewById<LinearLayout>(R.id.linear_debit_price).setOnClickListener {
            startForResult(
                CalculatorFragment.newInstance(dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text.toString().replace(Regex("\\D+"), "").trim(), "بدهکار"),
                requestDebitPrice
            )
        }

        // Mirror of the debit handler. The result is tagged requestCreditPrice, so
        // onActivityResult writes it into the credit field and clears the debit field.
        dialogViewDebitCredit.findViewById<LinearLayout>(R.id.linear_credit_price).setOnClickListener {
            startForResult(
                CalculatorFragment.newInstance(dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text.toString().replace(Regex("\\D+"), "").trim(), "بستانکار"),
                requestCreditPrice
            )
        }

        // Cancel only hides the dialog. The typed amounts stay in its views until the next row
        // click resets them.
        dialogViewDebitCredit.findViewById<DrawMeButton>(R.id.btn_cancel).setOnClickListener { dialogDebitCredit.dismiss() }

        // A field still showing the placeholder counts as 0; otherwise its digits are parsed as a
        // Long. Because the row click fills at most one side and onActivityResult clears the other
        // side when it sets a nonzero amount, at most one of debitPrice and creditPrice is
        // normally nonzero.
        dialogViewDebitCredit.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {
            val debitPrice =
                (if (dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text.toString().trim() == getString(R.string.set)) "0"
                else dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text.toString().replace(Regex("\\D+"), "").trim()).toLong()

            val creditPrice =
                (if (dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text.toString().trim() == getString(R.string.set)) "0"
                else dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text.toString().replace(Regex("\\D+"), "").trim()).toLong()

            // The literal 5 and lastTaskId are passed to the API as they stand, together with the
            // account chosen by the last row click.
            val call = apiService.setFirstCapitalAccount(apiToken, 5, lastTaskId, account, debitPrice, creditPrice)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        // The reply can arrive after the view is gone. getData calls requireView,
                        // which would then throw, so the refresh and the toast are skipped while
                        // the dialog is still dismissed. On failure nothing happens and the dialog
                        // stays open with its amounts for another try.
                        if (this@AccountsBalanceFragment.view != null) {
                            getData()
                            MDToast.makeText(context, "مبلغ با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        }

                        dialogDebitCredit.dismiss()
                    }
                }
            })
        }
    }

    companion object {
        /**
         * The bundle is left empty; the fragment reads no arguments.
         */
        fun newInstance(): AccountsBalanceFragment {
            val bundle = Bundle()
            val fragment = AccountsBalanceFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout must contain every id looked up in onViewCreated and getData, because
        // findViewById results are used without null checks.
        return inflater.inflate(R.layout.fragment_accounts_balance, container, false)
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    /**
     * getData reads views through requireView, which throws when no view exists, so it returns
     * early when the view is null. The local rows are redrawn from the database before
     * onLoadFromServer runs.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        if (view == null)
            return

        getData()

        onLoadFromServer(progress)
    }

    /**
     * Every row follows one pattern: query a balance, format it with getMoneyText, and colour it
     * with R.color.error when negative or R.color.main_color otherwise. Rows 1 to 8 use the
     * debit-minus-credit sign and rows 9 to 14 the credit-minus-debit sign, so in each group a
     * balance on its usual side shows as positive.
     */
    fun getData() {
        // For example, if account 89 and its sub-accounts hold debits of 300 and credits of 100 in
        // the opening document, row 1 shows 200 in main_color; with the amounts swapped it shows
        // -200 in the error colour.
        var sum = getSumDebit(89L)
        requireView().findViewById<TextView>(R.id.tv_item1).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        // The colour is set in both branches because the view keeps its last colour across calls;
        // with only the error branch, a row would stay red after its balance turned non-negative.
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item1).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item1).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        sum = getSumDebit(88L)
        requireView().findViewById<TextView>(R.id.tv_item2).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item2).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item2).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        sum = getSumDebit(87L)
        requireView().findViewById<TextView>(R.id.tv_item3).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item3).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item3).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        sum = getSumDebit(35L)
        requireView().findViewById<TextView>(R.id.tv_item4).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item4).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item4).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        sum = getSumDebit(94L)
        requireView().findViewById<TextView>(R.id.tv_item5).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item5).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item5).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        sum = getSumDebit(96L)
        requireView().findViewById<TextView>(R.id.tv_item6).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item6).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item6).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        sum = getSumDebit(97L)
        requireView().findViewById<TextView>(R.id.tv_item7).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item7).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item7).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        // Row 8 does not read one subtree. getSumOtherDebit adds up every account of detail type 1
        // under account 1, so its value can overlap rows that read single accounts from that same
        // tree.
        sum = getSumOtherDebit()
        requireView().findViewById<TextView>(R.id.tv_item8).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item8).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item8).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )


        // From row 9 on, getSumCredit is used, so credit-heavy accounts show as positive here.
        sum = getSumCredit(110L)
        requireView().findViewById<TextView>(R.id.tv_item9).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item9).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item9).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        sum = getSumCredit(111L)
        requireView().findViewById<TextView>(R.id.tv_item10).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item10).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item10).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        // Row 11 is the credit-side counterpart of row 8, adding up detail type 1 accounts under
        // account 2.
        sum = getSumOtherCredit()
        requireView().findViewById<TextView>(R.id.tv_item11).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item11).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item11).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        sum = getSumCredit(49L)
        requireView().findViewById<TextView>(R.id.tv_item12).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item12).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item12).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        // Rows 13 and 14 read the same accounts, 51 and 54, that their dialogs post, so after a
        // successful Done the row shows the value just saved.
        sum = getSumCredit(51L)
        requireView().findViewById<TextView>(R.id.tv_item13).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item13).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item13).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        sum = getSumCredit(54L)
        requireView().findViewById<TextView>(R.id.tv_item14).text =
            baseActivity!!.currency!!.getMoneyText(sum, true, true, false)
        if (sum < 0)
            requireView().findViewById<TextView>(R.id.tv_item14).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.error
                )
            )
        else
            requireView().findViewById<TextView>(R.id.tv_item14).setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.main_color
                )
            )

        // The totals read whole subtrees from roots 1, 2 and 3, so each one includes every
        // descendant account in the tree, not just the rows listed above.
        val totalAssets = getSumDebit(1L)
        requireView().findViewById<TextView>(R.id.tv_total_assets).text =
            baseActivity!!.currency!!.getMoneyText(totalAssets, true, true, false)

        val totalLiabilities = getSumCredit(2L)
        requireView().findViewById<TextView>(R.id.tv_total_liabilities).text =
            baseActivity!!.currency!!.getMoneyText(totalLiabilities, true, true, false)

        val totalCapital = getSumCredit(3L)
        requireView().findViewById<TextView>(R.id.tv_total_equity).text =
            baseActivity!!.currency!!.getMoneyText(totalCapital, true, true, false)

        // The closing line shows total assets next to liabilities plus capital so the two can be
        // compared. For example, assets 1000, liabilities 400 and capital 600 show 1000 on both
        // sides.
        requireView().findViewById<TextView>(R.id.tv_end_total_assets).text =
            baseActivity!!.currency!!.getMoneyText(totalAssets, true, true, false)

        requireView().findViewById<TextView>(R.id.tv_end_total_liabilities_capital).text =
            baseActivity!!.currency!!.getMoneyText(totalLiabilities + totalCapital, true, true, false)
    }

    // Opening balance (debit minus credit) of the asset accounts under account 1 with detail type 1
    private fun getSumOtherDebit(): Long {
        var sum = 0L

        // The recursive CTE starts at account 1 and repeatedly adds rows whose parent is already
        // in `acc`, collecting the whole subtree with the root. The LEFT JOIN gives accounts with
        // no opening-document transactions a NULL sum, which SUM skips and ifnull turns into 0. If
        // no document has doc_First = 1, the subquery yields NULL, nothing matches and the result
        // is 0.
        val cursor = db?.rawQuery(
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`, `account_DetailType`) AS (" +
                    "SELECT `account_Id`, `account_ParentId`, `account_Name`, `account_DetailType` FROM `tbl_Accounts` WHERE `account_Id` = 1 " +
                    "UNION ALL " +
                    "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name`, `x`.`account_DetailType` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                    ")" +
                    "SELECT ifnull(sum(`trans`.`sum`), 0) " +
                    "FROM `acc` " +
                    "LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) AS `sum` FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id` " +
                    "WHERE `acc`.`account_DetailType` = 1;", null
        )

        // The aggregate query returns one row, so the loop reads that value once. If the cursor is
        // null or empty, sum stays 0.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                sum = cursor.getLong(0)
                cursor.moveToNext()
            }
        }

        // The cursor is closed on every path, including when it is empty.
        cursor?.close()

        return sum
    }

    // Opening balance (credit minus debit) of the liability accounts under account 2 with detail type 1
    private fun getSumOtherCredit(): Long {
        var sum = 0L

        // Same query as getSumOtherDebit, but rooted at account 2 and with credit minus debit, so
        // a net credit balance comes out positive.
        val cursor = db?.rawQuery(
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`, `account_DetailType`) AS (" +
                    "SELECT `account_Id`, `account_ParentId`, `account_Name`, `account_DetailType` FROM `tbl_Accounts` WHERE `account_Id` = 2 " +
                    "UNION ALL " +
                    "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name`, `x`.`account_DetailType` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                    ")" +
                    "SELECT ifnull(sum(`trans`.`sum`), 0) " +
                    "FROM `acc` " +
                    "LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id` " +
                    "WHERE `acc`.`account_DetailType` = 1;", null
        )

        // A single aggregate row is read; an empty or null cursor leaves the result at 0.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                sum = cursor.getLong(0)
                cursor.moveToNext()
            }
        }

        cursor?.close()

        return sum
    }

    // Opening balance (debit minus credit) of the account and all its sub-accounts
    private fun getSumDebit(account: Long): Long {
        var sum = 0L

        // $account is interpolated from a Long, so the SQL text holds a plain number. For example,
        // children A (debit 300, credit 100) and B (credit 50) under the given account, with no
        // entries on the account itself, give 200 + (-50) = 150.
        val sql =
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = $account UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc` LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) AS `sum` FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"

        val cursor = db?.rawQuery(sql, null)

        // The cursor holds one row; its value becomes the result, and 0 is returned when there is
        // no cursor or no row.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                sum = cursor.getLong(0)
                cursor.moveToNext()
            }
        }

        cursor?.close()

        return sum
    }

    // Opening balance (credit minus debit) of the account and all its sub-accounts
    private fun getSumCredit(account: Long): Long {
        var sum = 0L

        // The only difference from getSumDebit is the order of subtraction, so for the same tree
        // getSumCredit(x) equals -getSumDebit(x). With the children A and B above, this returns
        // -150.
        val sql =
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = $account UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc` LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"

        val cursor = db?.rawQuery(sql, null)

        // Reads the single aggregate row; a missing cursor or an empty result gives 0.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                sum = cursor.getLong(0)
                cursor.moveToNext()
            }
        }

        cursor?.close()

        return sum
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home id is the toolbar's up arrow enabled in onViewCreated. It pops this fragment
        // from the navigation stack and consumes the event, and other items go to the base class.
        if (item.itemId == android.R.id.home) {
            mFragmentNavigation!!.popFragment()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled calculator or a missing Intent leaves both dialog fields unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                requestDebitPrice -> {
                    // A result of 0, or an absent "result" extra, puts the debit field back on the
                    // placeholder, which Done reads as 0. A nonzero result also clears the credit
                    // field, so for example entering 700 as debit after a credit of 300 leaves
                    // only debit 700 to post.
                    val price = data.getLongExtra("result", 0)

                    if (price == 0L)
                        dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text = getString(R.string.set)
                    else {
                        dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text = getString(R.string.set)
                        dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text =
                            baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                    }
                }

                requestCreditPrice -> {
                    // Mirror of the debit branch: 0 clears the credit field, and any other amount
                    // is shown as credit while the debit field is cleared, keeping at most one
                    // side filled.
                    val price = data.getLongExtra("result", 0)

                    if (price == 0L)
                        dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text = getString(R.string.set)
                    else {
                        dialogViewDebitCredit.findViewById<TextView>(R.id.tv_debit_price).text = getString(R.string.set)
                        dialogViewDebitCredit.findViewById<TextView>(R.id.tv_credit_price).text =
                            baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                    }
                }
            }
        }
    }
}
