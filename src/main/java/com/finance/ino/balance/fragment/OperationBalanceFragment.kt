/*
 * Lists the opening-balance entries of one kind, either assets or liabilities, read from the local
 * SQLite database, and lets the user add, edit or delete them through server calls. The kind comes
 * from the "balance" argument: onViewCreated turns it into the assets or liabilities flag, and
 * every later query, label and chooser call branches on that flag. One AlertDialog, built in
 * onAttach, is reused for both new and edited entries. Its price and account rows open
 * CalculatorFragment or AccountChooseFragment with startForResult, and onActivityResult writes
 * their results back into the dialog's text views and selectId. The done button reads those views
 * and sends setFirstAccount with transEditId and selectId.
 */
package com.finance.ino.balance.fragment

import android.app.Activity
import android.app.Dialog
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
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.balance.adapter.BalanceAdapter
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.account.AccountChooseFragment
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.BalanceItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.DividerItemDecoration
import com.finance.materialdesigntoast.MDToast
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.AppBarLayout

class OperationBalanceFragment : BaseFragment() {
    /**
     * The dialog is built once and reused for every add and edit, so its text views hold the
     * entered values while the calculator or account chooser is open.
     */
    private lateinit var dialogViewFirst: View
    private lateinit var dialogFirst: AlertDialog
    private lateinit var mAdapter: BalanceAdapter
    /**
     * Only "assets" and "liabilities" set a flag; any other value leaves both flags false, so the
     * list is never filled and the account row and the done button's success branch do nothing.
     */
    private var balanceName = ""
    /**
     * Request codes that onActivityResult uses to tell calculator results for each side from the
     * account chooser result.
     */
    private val requestAccount = 1
    private val requestDebitPrice = 2
    private val requestCreditPrice = 3
    private var liabilities = false
    private var assets = false

    /**
     * Account id of the entry in the dialog, with 0 meaning none chosen; set from the chooser
     * result or from getTransaction, and reset to 0 by the add button.
     */
    private var selectId: Long = 0
    /**
     * Zero after the add button and the edited row's trans_Id after showDialogFirst; the save
     * request differs between the two cases only through this value.
     */
    private var transEditId: Long = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Needed so onOptionsItemSelected receives the toolbar's home click.
        setHasOptionsMenu(true)

        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFirst = View.inflate(context, R.layout.dialog_first_balance, null)
        builder.setView(dialogViewFirst)
        dialogFirst = builder.create()
        // The adapter starts with no data; fillAssetsData or fillLiabilitiesData later replaces
        // its list through setNewInstance.
        mAdapter = BalanceAdapter(null, context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_operation_balance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the app bar below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        // The built-in title is blanked because the toolbar_title TextView, set per kind below,
        // shows the title instead.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        this.balanceName = requireArguments().getString("balance","")


        // Hides the add button while scrolling down and shows it while scrolling up. The isShown
        // and isHidden checks stop the animation from restarting on every scroll event in the same
        // direction.
        view.findViewById<NestedScrollView>(R.id.scroll_main).setOnScrollChangeListener {
            _: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            if (scrollY > oldScrollY)
                if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown)
                    view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
            if (scrollY < oldScrollY)
                if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden)
                    view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)

        }

        when(this.balanceName){
            "assets" -> {
                assets = true
                view.findViewById<TextView>(R.id.toolbar_title).text = "سایر دارایی ها"
                view.findViewById<TextView>(R.id.empty_view).text = "هیچ دارایی ثبت نشده است"
            }
            "liabilities" -> {
                liabilities = true
                view.findViewById<TextView>(R.id.toolbar_title).text = "سایر بدهی ها"
                view.findViewById<TextView>(R.id.empty_view).text = "هیچ بدهی ثبت نشده است"
            }
            else -> {
            }
        }

        dialogViewFirst.findViewById<LinearLayout>(R.id.linear_debit_price).setOnClickListener {
            // Removes every non-digit, so a displayed "1,250" reaches the calculator as "1250".
            val price = dialogViewFirst.findViewById<TextView>(R.id.tv_debit_price).text.toString().replace("\\D+".toRegex(), "")
            startForResult(CalculatorFragment.newInstance(price.trim(), "بدهکار"), requestDebitPrice)
        }

        dialogViewFirst.findViewById<LinearLayout>(R.id.linear_credit_price).setOnClickListener {
            val price = dialogViewFirst.findViewById<TextView>(R.id.tv_credit_price).text.toString().replace("\\D+".toRegex(), "")
            startForResult(CalculatorFragment.newInstance(price.trim(), "بستانکار"), requestCreditPrice)
        }

        dialogViewFirst.findViewById<LinearLayout>(R.id.linear_account).setOnClickListener {
            // Passes the kind and the current selectId to the chooser; with neither flag set,
            // nothing opens.
            if (assets)
                startForResult(AccountChooseFragment.newInstance("assets", selectId), requestAccount)
            else if (liabilities)
                startForResult(AccountChooseFragment.newInstance("liabilities", selectId), requestAccount)
        }

        dialogViewFirst.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {
            // The placeholder text counts as zero, otherwise only digits are kept. For example,
            // debit showing the placeholder and credit showing "3,000" give debit 0 and credit
            // 3000.
            val debitPrice = if (dialogViewFirst.findViewById<TextView>(R.id.tv_debit_price).text.toString().trim() == getString(R.string.set)) "0"
                else dialogViewFirst.findViewById<TextView>(R.id.tv_debit_price).text.toString().replace("\\D+".toRegex(), "").trim()
            val debit = debitPrice.toLong()
            val creditPrice = if (dialogViewFirst.findViewById<TextView>(R.id.tv_credit_price).text.toString().trim() == getString(R.string.set)) "0"
            else dialogViewFirst.findViewById<TextView>(R.id.tv_credit_price).text.toString().replace("\\D+".toRegex(), "").trim()
            val credit = creditPrice.toLong()
            // At least one side must be non-zero; otherwise an error toast is shown and nothing is
            // sent.
            if (debit == 0.toLong() && credit == 0.toLong()) {
                MDToast.makeText(context, "مبلغ بدهکاری یا بستانکاری را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return@setOnClickListener
            }

                // The list is refreshed from the local database and the dialog is closed only on
                // success, so a failed request leaves the entered values in place.
                val call = apiService.setFirstAccount(apiToken, 5, lastTaskId, transEditId, selectId, debit, credit)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        if (assets) {
                            fillAssetsData()

                            MDToast.makeText(context, "دارایی جدید با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            dialogFirst.dismiss()
                        } else if (liabilities) {
                            fillLiabilitiesData()

                            MDToast.makeText(context, "بدهی جدید با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            dialogFirst.dismiss()
                        }
                    }
                }
            })
        }
        dialogViewFirst.findViewById<DrawMeButton>(R.id.btn_cancel).setOnClickListener { dialogFirst.dismiss() }

        // Clears selectId, transEditId and all dialog fields so that values left over from an
        // earlier edit cannot carry into a new entry.
        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            selectId = 0
            transEditId = 0
            dialogViewFirst.findViewById<TextView>(R.id.tv_debit_price).text = getString(R.string.set)
            dialogViewFirst.findViewById<TextView>(R.id.tv_credit_price).text = getString(R.string.set)
            dialogViewFirst.findViewById<TextView>(R.id.tv_account).text = getString(R.string.selection)
            if (assets)
                dialogViewFirst.findViewById<TextView>(R.id.tv_balance_title).text = "دارایی جدید"
            else if (liabilities)
                dialogViewFirst.findViewById<TextView>(R.id.tv_balance_title).text = "بدهی جدید"

            dialogFirst.show()
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)

        // Adds a vertical divider between rows using the item_decorator drawable.
        val itemDecoration = DividerItemDecoration(context, RecyclerView.VERTICAL, false)
        itemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.item_decorator)!!)
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecoration)

        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Only the row's img_more child is handled; it opens a popup with edit and delete.
        mAdapter.setOnItemChildClickListener { adapter, view, i ->
            val item = adapter.getItem(i) as BalanceItems
            when(view.id) {
                R.id.img_more -> {
                    val popupMenu = PopupMenu(requireContext(), view)
                    popupMenu.menuInflater.inflate(R.menu.popup_menu_edit_delete, popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener { item1 ->
                        when (item1.itemId) {
                            // Edit refills the shared dialog from the local transaction row before
                            // showing it.
                            R.id.popup_menu_edit -> showDialogFirst(item.id)
                            R.id.popup_menu_delete -> {
                                // Delete asks for confirmation first; the server call is made only
                                // from the confirm button.
                                val context = requireContext()
                                val listener: CustomErrorDialog.OnDialogClickListener = object : CustomErrorDialog.OnDialogClickListener {
                                    override fun onDialogDoneClick(dialog: Dialog) {
                                        dialog.dismiss()

                                        val call = apiService.deleteFirstAccount(apiToken, 5, lastTaskId, item.id)
                                        communicateServer!!.sendData(call, object : CustomCallListener {
                                            override fun onResult(success: Boolean, error: String, message: String) {
                                                if (success) {
                                                    // Removes the row at the position captured when the
                                                    // popup was opened, then emptyManager switches to
                                                    // the empty view if that was the last row.
                                                    adapter.data.removeAt(i)
                                                    adapter.notifyDataSetChanged()
                                                    emptyManager()

                                                    MDToast.makeText(this@OperationBalanceFragment.context, "آیتم با موفقیت حذف شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                                }
                                            }
                                        })
                                    }

                                    override fun onDialogCancelClick(dialog: Dialog) {
                                        dialog.dismiss()
                                    }
                                }

                                CustomErrorDialog(context, "آیا از حذف این آیتم مطمئن هستید؟", "حذف", "انصراف", listener).show()
                            }
                        }
                        // The listener returns false for both menu items.
                        false
                    }
                    popupMenu.show()
                }
                else -> {
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // Loading can be requested while no view exists; the fill methods call requireView, which
        // would throw, so this returns early.
        if (view == null)
            return

        when {
            assets -> fillAssetsData()
            liabilities -> fillLiabilitiesData()
        }

        // The list is filled from local data first, then onLoadFromServer runs with the same
        // progress flag.
        onLoadFromServer(progress)
    }

    private fun showDialogFirst(id: Long) {
        // transEditId must be set before getTransaction, because the query selects by it; both
        // prices are reset first so a side with no amount shows the placeholder.
        transEditId = id
        dialogViewFirst.findViewById<TextView>(R.id.tv_debit_price).text = getString(R.string.set)
        dialogViewFirst.findViewById<TextView>(R.id.tv_credit_price).text = getString(R.string.set)
        if (assets)
            dialogViewFirst.findViewById<TextView>(R.id.tv_balance_title).text = "ویرایش دارایی"
        else if (liabilities)
            dialogViewFirst.findViewById<TextView>(R.id.tv_balance_title).text = "ویرایش بدهی"

        getTransaction()
        dialogFirst.show()
    }

    private fun getTransaction() {
        // Every matching row is walked; if more than one matched, the last row's account would
        // stay in selectId and the account label.
        val sql = "SELECT * FROM `tbl_Transactions` WHERE `trans_Id` = $transEditId"
        val cursor = BaseActivity.db?.rawQuery(sql, null)

        if(cursor != null && cursor.count > 0){
            if (cursor.moveToFirst())
                while (!cursor.isAfterLast){
                        // Debit is shown if it is above zero, otherwise credit if it is above
                        // zero, so at most one side gets an amount and the other keeps its
                        // placeholder.
                        if (cursor.getLong(cursor.getColumnIndex("trans_Debit")) > 0)
                            dialogViewFirst.findViewById<TextView>(R.id.tv_debit_price).text =
                                baseActivity!!.currency!!.getMoneyText(cursor.getLong(cursor.getColumnIndex("trans_Debit")), true, false, false)
                        else if (cursor.getLong(cursor.getColumnIndex("trans_Credit")) > 0)
                            dialogViewFirst.findViewById<TextView>(R.id.tv_credit_price).text =
                                baseActivity!!.currency!!.getMoneyText(cursor.getLong(cursor.getColumnIndex("trans_Credit")), true, false, false)

                        // Taking the account from the row means pressing done without choosing
                        // again keeps the original account.
                        selectId = cursor.getLong(cursor.getColumnIndex("trans_AccountId"))
                        dialogViewFirst.findViewById<TextView>(R.id.tv_account).text = baseActivity!!.helper!!.getAccountName(selectId)

                    cursor.moveToNext()
                }
        }

        cursor?.close()
    }

    private fun fillAssetsData(){
        val list = mutableListOf<BalanceItems>()
        // Opening-document transactions on detail accounts anywhere below account 1, as debit minus credit
        val cursor = BaseActivity.db?.rawQuery("WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`, " +
                "`account_DetailType`) AS (SELECT `account_Id`, `account_ParentId`, `account_Name`, `account_DetailType` " +
                "FROM `tbl_Accounts` WHERE `account_Id` = 1\nUNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, " +
                "`x`.`account_Name`, `x`.`account_DetailType` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON " +
                "(`x`.`account_ParentId` = `y`.`account_Id`))\nSELECT `trans`.`trans_Id`, `trans`.`trans_AccountId`, " +
                "`trans`.`trans_Debit` - `trans`.`trans_Credit`, ifnull(`account`.`account_Name`, '') FROM `tbl_Transactions` `trans`\n" +
                "INNER JOIN (SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `acc` WHERE `account_DetailType` = 1) `account` " +
                "ON `account`.`account_Id` = `trans`.`trans_AccountId`\nWHERE `trans`.`trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` " +
                "WHERE `doc_First` = 1)\nORDER BY `trans`.`trans_Time` DESC;", null)

            // A non-empty result shows the list and hides the empty view; no rows or a null cursor
            // does the reverse. The adapter still gets the list either way, so stale rows are
            // cleared.
            if(cursor != null && cursor.count > 0){
                if (cursor.moveToFirst())
                    while (!cursor.isAfterLast){
                        // Column 0 is trans_Id, 3 the account name and 2 the signed amount; a row
                        // with debit 500 and credit 0 appears as 500.
                        list.add(BalanceItems(cursor.getLong(0), cursor.getString(3), cursor.getLong(2)))
                        cursor.moveToNext()
                    }

                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
            }else{
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
            }

        cursor?.close()
        // Replaces the adapter's whole list rather than adding to it.
        mAdapter.setNewInstance(list)
    }

    private fun fillLiabilitiesData(){
        val list = mutableListOf<BalanceItems>()
        // Opening-document transactions on detail accounts anywhere below account 2, as credit minus debit
        val cursor = BaseActivity.db?.rawQuery("WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`, " +
                "`account_DetailType`) AS (SELECT `account_Id`, `account_ParentId`, `account_Name`, `account_DetailType` " +
                "FROM `tbl_Accounts` WHERE `account_Id` = 2\nUNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, " +
                "`x`.`account_Name`, `x`.`account_DetailType` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON " +
                "(`x`.`account_ParentId` = `y`.`account_Id`))\nSELECT `trans`.`trans_Id`, `trans`.`trans_AccountId`, " +
                "`trans`.`trans_Credit` - `trans`.`trans_Debit`, ifnull(`account`.`account_Name`, '') FROM `tbl_Transactions` `trans`\n" +
                "INNER JOIN (SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `acc` WHERE `account_DetailType` = 1) `account` " +
                "ON `account`.`account_Id` = `trans`.`trans_AccountId`\nWHERE `trans`.`trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` " +
                "WHERE `doc_First` = 1)\nORDER BY `trans`.`trans_Time` DESC;", null)

        if(cursor != null && cursor.count > 0){
            if (cursor.moveToFirst())
                while (!cursor.isAfterLast){
                    // The name comes from helper.getAccountName on the account id in column 1; the
                    // amount is credit minus debit, so credit 800 and debit 0 appear as 800.
                    list.add(BalanceItems(cursor.getLong(0), baseActivity!!.helper!!.getAccountName(cursor.getLong(1)), cursor.getLong(2)))
                    cursor.moveToNext()
                }

            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
        }else{
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        }

        cursor?.close()
        mAdapter.setNewInstance(list)
    }

    /**
     * Decides visibility from the adapter's item count; it is used after a local removal, when no
     * query has run.
     */
    private fun emptyManager(){
        if (mAdapter.itemCount == 0){
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        }else {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results or results without data are ignored, leaving the dialog as it was.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestDebitPrice) {
                val price = data.getLongExtra("result", 0)
                // A zero result resets that side to the placeholder. A non-zero result also resets
                // the other side, so the dialog holds either a debit or a credit: with credit
                // showing 3,000, a debit result of 500 leaves credit on the placeholder and debit
                // showing 500.
                if (price == (0).toLong()) {
                    dialogViewFirst.findViewById<TextView>(R.id.tv_debit_price).text = getString(R.string.set)
                } else {
                    dialogViewFirst.findViewById<TextView>(R.id.tv_credit_price).text = getString(R.string.set)
                    dialogViewFirst.findViewById<TextView>(R.id.tv_debit_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }
            }else if (requestCode == requestCreditPrice) {
                val price = data.getLongExtra("result", 0)
                if (price == (0).toLong()) {
                    dialogViewFirst.findViewById<TextView>(R.id.tv_credit_price).text = getString(R.string.set)
                } else {
                    dialogViewFirst.findViewById<TextView>(R.id.tv_debit_price).text = getString(R.string.set)
                    dialogViewFirst.findViewById<TextView>(R.id.tv_credit_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }
            }else if (requestCode == requestAccount){
                // Falls back to 0, meaning no account, if the chooser returned no account_id
                // extra.
                selectId = data.getLongExtra("account_id", 0)
                dialogViewFirst.findViewById<TextView>(R.id.tv_account).text = baseActivity!!.helper!!.getAccountName(selectId)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The home arrow pops this fragment through mFragmentNavigation instead of leaving
                // the activity.
                mFragmentNavigation!!.popFragment()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    companion object {
        /**
         * Stores the kind under "balance"; onViewCreated reads it with "" as the default, and only
         * "assets" or "liabilities" activate the screen.
         */
        fun newInstance(balance: String) = OperationBalanceFragment().apply {
            arguments = Bundle().apply {
                putString("balance", balance)
            }
        }
    }
}
