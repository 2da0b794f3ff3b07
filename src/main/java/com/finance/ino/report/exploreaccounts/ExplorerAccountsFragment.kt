/*
 * Shows one level of an account tree as a list of accounts with balance and turnover figures, each
 * summed over that account's whole subtree and optionally limited to a date range. Tapping a row
 * or a breadcrumb entry changes accountId and calls getData. getData reads the child accounts off
 * the main thread, then updates both adapters, the empty state and the breadcrumb strip, and
 * finally calls onLoadFromServer. The filter dialog edits only the temporary dates, which become
 * the active range when its done button is pressed. onResume starts a load and onPause cancels the
 * running job.
 */
package com.finance.ino.report.exploreaccounts

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.AccountTitleItems
import com.finance.ino.items.ExplorerAccountsItems
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

class ExplorerAccountsFragment : BaseFragment() {

    /**
     * Built once in onAttach from dialog_filter_date, so the listeners attached in onViewCreated
     * and the menu handler all work on the same dialog view.
     */
    private lateinit var dialogFilter: androidx.appcompat.app.AlertDialog
    private lateinit var dialogViewFilter: View
    private lateinit var mAdapter: ExplorerAccountsAdapter
    private lateinit var accountTitleAdapter: AccountTitleAdapter
    /**
     * Active lower bound on trans_Time used by the three sum queries; 0 means no lower bound.
     */
    private var date1 = 0L
    /**
     * Active upper bound on trans_Time; 0 means no upper bound.
     */
    private var date2 = 0L
    /**
     * Lower bound being picked in the open filter dialog; it is copied into date1 only by
     * btn_done, so closing the dialog any other way leaves the active range unchanged.
     */
    private var date1temp = 0L
    private var date2temp = 0L

    /**
     * Account whose direct children are listed; getDataList selects rows with account_ParentId
     * equal to it, and getAccountParentList walks upward from it.
     */
    private var accountId = 0L

    /**
     * Job of the latest getData launch; each call overwrites it, and getDataList checks it once
     * per cursor row.
     */
    private var mainJob: Job? = null

    /**
     * The dialog and both adapters are created here, before onCreateView, so onViewCreated can
     * bind them to views and set their listeners.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        val builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()
        mAdapter = ExplorerAccountsAdapter(null, context, this)
        accountTitleAdapter = AccountTitleAdapter(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_explorer_accounts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.statusBarHeight, 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "مرور حساب ها"

        val llm = LinearLayoutManager(context)

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = llm
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        view.findViewById<RecyclerView>(R.id.recycler_account_title).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_account_title).adapter = accountTitleAdapter

        // The header card is flat only while the first row is fully visible; once the list
        // scrolls, it gets a 3dp elevation.
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (llm.findFirstCompletelyVisibleItemPosition() == 0) {
                    view.findViewById<CardView>(R.id.card_header).cardElevation = 0f
                } else {
                    view.findViewById<CardView>(R.id.card_header).cardElevation = getBaseActivity()!!.dpToPx(3).toFloat()
                }
            }
        })

        // Tapping a row drills down: the tapped account becomes accountId, and the list then shows
        // that account's children.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as ExplorerAccountsItems
            accountId = item.id
            getData(true)
        }

        // Only clicks on the linear_account_title child count; the entry's id becomes accountId,
        // so tapping an ancestor moves back up to that level.
        accountTitleAdapter.setOnItemChildClickListener { _, linearLayout, position ->
            if (linearLayout.id == R.id.linear_account_title) {
                val item = accountTitleAdapter.getItem(position)
                accountId = item.id
                getData(true)
            }
        }

        // Opens a Jalali date picker for the upper bound; the result goes only into date2temp and
        // tv_date2, not into the active filter.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener {

            val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")

            val persianDatePickerDialog = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز")
                    .setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300)
                    .setMaxYear(1450)
                    .setTypeFace(typeface)
                    .setTitleColor(Color.WHITE)
                    .setTitleType(2)
                    .setListener(object : Listener {
                        override fun onDateSelected(persianCalendar: PersianCalendar?) {

                            val pDate = PersianDate()
                            // The picked Jalali year, month and day are converted through
                            // PersianDate into the long value kept in date2temp.
                            pDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)
                            date2temp = pDate.time!!
                            dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = getBaseActivity()!!.getSolarDateTextShort(date2temp)

                        }

                        override fun onDismissed() {

                        }
                    })

            // When an upper bound is already set, the picker opens on that date instead of its
            // default.
            if (date2temp > 0) {
                val pDate = PersianDate(date2temp)
                val persianCalendar = PersianCalendar()
                persianCalendar.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
                persianDatePickerDialog.setInitDate(persianCalendar)
            }

            persianDatePickerDialog.show()

        }
        // Same flow as the upper-bound picker, but for the lower bound, writing date1temp and
        // tv_date.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener {

            val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")

            val persianDatePickerDialog = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز")
                    .setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300)
                    .setMaxYear(1450)
                    .setTypeFace(typeface)
                    .setTitleColor(Color.WHITE)
                    .setTitleType(2)
                    .setListener(object : Listener {
                        override fun onDateSelected(persianCalendar: PersianCalendar?) {

                            val pDate = PersianDate()
                            pDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)
                            date1temp = pDate.time!!
                            dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateTextShort(date1temp)

                        }

                        override fun onDismissed() {

                        }
                    })

            if (date1temp > 0) {
                val pDate = PersianDate(date1temp)
                val persianCalendar = PersianCalendar()
                persianCalendar.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
                persianDatePickerDialog.setInitDate(persianCalendar)
            }

            persianDatePickerDialog.show()

        }

        // Makes the picked range active, reloads with the loading view shown, and then closes the
        // dialog.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {
            date1 = date1temp
            date2 = date2temp
            getData(true)
            dialogFilter.dismiss()
        }
        // Clears both active bounds, so the sum queries leave out their WHERE clauses. The
        // temporary values are reset again when the menu reopens the dialog.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {
            date1 = 0L
            date2 = 0L
            getData(true)
            dialogFilter.dismiss()
        }

    }

    /**
     * The fragment reloads every time it resumes, because onPause cancels any load still running.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    /**
     * progress only controls whether the loading view is shown at the start. It is also passed on
     * to onLoadFromServer. Uses requireView, so the view must exist when this is called.
     */
    fun getData(progress: Boolean) {

        if (progress) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }

        // The list is built on Dispatchers.Default inside getDataList; the rest of the block runs
        // on the main thread.
        mainJob = MainScope().launch {

            val list = getDataList()

            // The view may be destroyed while the queries run; in that case the results are
            // dropped, because the calls below use requireView.
            if (view == null) {
                return@launch
            }

            mAdapter.setNewInstance(list)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

            // An empty result hides the horizontal scroll area and shows the empty view instead.
            if (mAdapter.itemCount == 0) {
                requireView().findViewById<HorizontalScrollView>(R.id.scroll_horizontal).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<HorizontalScrollView>(R.id.scroll_horizontal).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            accountTitleAdapter.setNewInstance(getAccountParentList())
            // The breadcrumb list ends with the current account, so scrolling to the last index
            // brings the current level into view.
            requireView().findViewById<RecyclerView>(R.id.recycler_account_title).scrollToPosition(accountTitleAdapter.itemCount - 1)

            // Called only after the local data has been shown.
            onLoadFromServer(progress)

        }
    }

    /**
     * Builds one row per direct child of accountId, in ascending id order. Each row needs three
     * more queries, each covering that child's whole subtree.
     */
    private suspend fun getDataList(): MutableList<ExplorerAccountsItems> = withContext(Dispatchers.Default) {

        val list = ArrayList<ExplorerAccountsItems>()
        val selectSql = "SELECT `account_Id`, `account_Name` FROM `tbl_Accounts` WHERE `account_ParentId` = $accountId ORDER BY `account_Id` " + "ASC;"

        val cursor = BaseActivity.db?.rawQuery(selectSql, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // After the job is cancelled, the loop still steps through the cursor but adds no
                // more rows.
                if (mainJob != null && !mainJob!!.isCancelled) {
                    val sumDebit = getSumDebit(cursor.getLong(0))
                    // A positive balance is shown as debit, a negative one as credit.
                    var sumDebit2 = 0L
                    var sumCredit2 = 0L
                    if (sumDebit > 0) {
                        sumDebit2 = sumDebit
                    } else if (sumDebit < 0) {
                        sumCredit2 = abs(sumDebit)
                        sumDebit2 = 0L
                    }

                    // Turnover figures, kept separate from the balance: total debit and total
                    // credit over the same subtree and date range.
                    val sumDebitCo = getSumDebitCol(cursor.getLong(0))
                    val sumCreditCo = getSumCreditCol(cursor.getLong(0))
                    list.add(ExplorerAccountsItems(cursor.getLong(0), cursor.getString(1), balanceDebitPrice = sumDebit2, balanceCreditPrice = sumCredit2,
                            circulationDebitPrice = sumDebitCo, circulationCreditPrice = sumCreditCo))
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()

        list
    }

    /**
     * Returns total debit minus total credit for the account and all its descendants. The
     * recursive CTE acc starts at the account and adds every row whose parent is already in acc.
     * Each acc row is LEFT JOINed to the per-account transaction sums, and the outer sum adds
     * them. Example: children 7 and 8 under account 5, where 7 has debit 100 and credit 30 (70)
     * and 8 has credit 50 (-50), give 20. Accounts with no transactions join as null and are
     * ignored by sum.
     */
    private fun getSumDebit(account: Long): Long {

        var tablesSql = " LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) AS `sum` FROM `tbl_Transactions`"

        // The subquery starts with no WHERE, so the first bound adds WHERE and the second adds
        // AND. With both set the filter is `trans_Time` >= date1 AND `trans_Time` <= date2,
        // inclusive at both ends.
        if (date1 > 0) {
            var lSql = ""
            lSql += (if (tablesSql.contains("WHERE")) " AND" else " WHERE")
            lSql += " `trans_Time` >= $date1"
            tablesSql += lSql
        }

        if (date2 > 0) {
            var lSql = ""
            lSql += (if (tablesSql.contains("WHERE")) " AND" else " WHERE")
            lSql += " `trans_Time` <= $date2"
            tablesSql += lSql
        }

        var sum = 0L

        val selectSql = "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = $account UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` " +
                "AS `x" + "` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc`" + tablesSql + " GROUP BY `trans_AccountId`" +
                ") `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"
        val cursor = BaseActivity.db?.rawQuery(selectSql, null)
        // The query is a single aggregate, so one row is expected; if the cursor is null or empty,
        // 0 is returned.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                sum = cursor.getLong(0)

                cursor.moveToNext()
            }
        }
        cursor?.close()

        return sum
    }

    /**
     * Same subtree query as getSumDebit, but sums only trans_Debit. The result is the subtree's
     * debit turnover in the date range, never offset by credits.
     */
    private fun getSumDebitCol(account: Long): Long {

        var tablesSql = " LEFT JOIN (SELECT `trans_AccountId`, ifnull(sum(`trans_Debit`), 0) AS `sum` FROM `tbl_Transactions`"

        if (date1 > 0) {
            var lSql = ""
            lSql += (if (tablesSql.contains("WHERE")) " AND" else " WHERE")
            lSql += " `trans_Time` >= $date1"
            tablesSql += lSql
        }

        if (date2 > 0) {
            var lSql = ""
            lSql += (if (tablesSql.contains("WHERE")) " AND" else " WHERE")
            lSql += " `trans_Time` <= $date2"
            tablesSql += lSql
        }

        var sum = 0L
        val selectSql = "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = $account UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` " +
                "AS `x" + "` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc`" + tablesSql + " GROUP BY `trans_AccountId`" +
                ") `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"
        val cursor = BaseActivity.db?.rawQuery(selectSql, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                sum = cursor.getLong(0)

                cursor.moveToNext()
            }
        }
        cursor?.close()

        return sum
    }

    /**
     * Same subtree query again, summing only trans_Credit for the subtree's credit turnover.
     */
    private fun getSumCreditCol(account: Long): Long {

        var tablesSql = " LEFT JOIN (SELECT `trans_AccountId`, ifnull(sum(`trans_Credit`), 0) AS `sum` FROM `tbl_Transactions`"

        if (date1 > 0) {
            var lSql = ""
            lSql += (if (tablesSql.contains("WHERE")) " AND" else " WHERE")
            lSql += " `trans_Time` >= $date1"
            tablesSql += lSql
        }

        if (date2 > 0) {
            var lSql = ""
            lSql += (if (tablesSql.contains("WHERE")) " AND" else " WHERE")
            lSql += " `trans_Time` <= $date2"
            tablesSql += lSql
        }

        var sum = 0L
        val selectSql = "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = $account UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` " +
                "AS `x" + "` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc`" + tablesSql + " GROUP BY `trans_AccountId`" +
                ") `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"
        val cursor = BaseActivity.db?.rawQuery(selectSql, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                sum = cursor.getLong(0)

                cursor.moveToNext()
            }
        }
        cursor?.close()

        return sum
    }

    /**
     * Returns early without a view, because getData calls requireView.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if (view == null) {
            return
        }

        getData(progress)
    }

    /**
     * Cancelling here stops a load from adding rows after the fragment leaves the screen; onResume
     * starts a new one.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }

    /**
     * Builds the breadcrumb list. The CTE starts at accountId and follows account_ParentId upward,
     * stopping at an account that is its own parent. Rows come back current account first, and
     * each is inserted at index 0, so the list runs from the topmost ancestor down to the current
     * account. Example: current 12, parent 5, grandparent 1 gives 1, 5, 12. A fixed type-1 entry
     * with id 0 and a type-2 entry are then put in front of it.
     */
    private fun getAccountParentList(): ArrayList<AccountTitleItems> {

        val list = ArrayList<AccountTitleItems>()
        val rdSql = "" +
                "WITH `name_tree` AS\n" +
                "(SELECT `account_Id`, `account_ParentId`, `account_Name`\n" +
                "FROM `tbl_Accounts`\n" +
                "WHERE `account_Id` = $accountId\n" +
                "UNION ALL\n" +
                "SELECT `c`.`account_Id`, `c`.`account_ParentId`, `c`.`account_Name`\n" +
                "FROM `tbl_Accounts` `c`\n" +
                "JOIN `name_tree` `p` ON `c`.`account_Id` = `p`.account_ParentId\n" + "AND `c`.`account_Id` <> `c`.`account_ParentId`\n" +
                ")\n" +
                "SELECT `account_Id`, `account_Name` FROM `name_tree`"
        val cursor = BaseActivity.db?.rawQuery(rdSql, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                list.add(0, AccountTitleItems(itemType = 1, id = cursor.getLong(0), name = cursor.getString(1)))
                cursor.moveToNext()
            }
        }
        cursor?.close()

        // Tapping this id-0 entry sets accountId to 0, and the list then shows accounts whose
        // account_ParentId is 0.
        list.add(0, AccountTitleItems(itemType = 1, id = 0, name = "حساب ها"))
        list.add(0, AccountTitleItems(itemType = 2, id = 0, name = ""))

        return list
    }

    companion object {
        /**
         * Attaches an empty arguments bundle; the fragment reads nothing from it.
         */
        fun newInstance(): ExplorerAccountsFragment {

            val args = Bundle()

            val fragment = ExplorerAccountsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The menu is shown because setHasOptionsMenu(true) is called in onAttach.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_filter, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                getMFragmentNavigation()!!.popFragment()
                return true
            }
            // The active range is copied into the temporary fields before the dialog opens, so the
            // pickers start from it and any edits stay separate until btn_done. A bound of 0 shows
            // the placeholder label instead of a date.
            R.id.action_filter -> {

                date1temp = date1
                date2temp = date2

                if (date1temp > 0) {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateTextShort(date1)
                } else {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = "از تاریخ"
                }
                if (date2 > 0) {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = getBaseActivity()!!.getSolarDateTextShort(date2)
                } else {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = "تا تاریخ"
                }

                dialogFilter.show()
            }
        }

        // The filter branch falls through to here, so its result comes from the superclass; only
        // the home branch returns true directly.
        return super.onOptionsItemSelected(item)
    }
}
