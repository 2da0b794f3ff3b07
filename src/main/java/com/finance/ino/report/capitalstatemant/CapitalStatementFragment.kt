/*
 * Builds and shows a capital statement as one list of rows. The list holds each transaction posted
 * under account 3 or its descendants, then one profit-and-loss share row per shareholder, then one
 * final-capital row per shareholder. onResume calls getLoadData, and onLoadData hands off to
 * getData, which launches a coroutine, takes loadMutex and runs getDataList on Dispatchers.Default
 * against the shared SQLite db before passing the rows to the adapter. The per-pass state (row,
 * shareholderPercentList, mapDataIncome, mapDataTransaction) is shared between the helpers, so
 * setIncomeShareholder must run before getCapitalData reads the income map. onPause cancels
 * mainJob, and the cursor loops check that job so a cancelled pass stops adding rows.
 */
package com.finance.ino.report.capitalstatemant

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.BaseActivity.Companion.db
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.CapitalStatementItems
import com.finance.ino.items.ShareholderPercentItems
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.abs

class CapitalStatementFragment: BaseFragment() {

    companion object {

        /**
         * Returns a fresh fragment with an empty arguments bundle, so the fragment reads nothing
         * from its arguments.
         */
        fun newInstance(): CapitalStatementFragment {
            val args = Bundle()
            val fragment = CapitalStatementFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Created in onAttach with no data, so it exists before onViewCreated attaches it and before
     * getData fills it through setNewInstance.
     */
    private lateinit var adapter: CapitalStatementAdapter
    /**
     * Shareholder contact id mapped to that shareholder's signed share of the income; rebuilt by
     * setIncomeShareholder on every pass and left empty when the income is exactly zero.
     */
    private var mapDataIncome: LinkedHashMap<Long, Long>? = null
    /**
     * Working list for setIncomeShareholder: one entry per shareholder row whose price is raised
     * until the prices add up to the absolute income.
     */
    private val shareholderPercentList = arrayListOf<ShareholderPercentItems>()
    /**
     * trans_DetailId mapped to the net credit minus debit under account 3's subtree; rebuilt by
     * getTransactions on every call.
     */
    private var mapDataTransaction: LinkedHashMap<Long, Long>? = null
    /**
     * The job launched most recently by getData; the cursor loops read this field, so they check
     * whichever job was launched last.
     */
    private var mainJob: Job? = null
    private val loadMutex = Mutex()
    /**
     * Running row number given to each CapitalStatementItems; reset at the start of each pass and
     * shared by every helper that adds rows.
     */
    private var row: Long = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Needed so the toolbar's home button is delivered to onOptionsItemSelected below.
        setHasOptionsMenu(true)
        adapter = CapitalStatementAdapter(null, context, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_capital_statement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)

        // The toolbar's own title is blanked because the visible title is the separate
        // toolbar_title TextView set a few lines below.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "صورتحساب سرمایه"

        val manager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = manager
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The header card is flat only while the first row is fully visible; once the list
                // scrolls past it, the card gets a 3dp elevation, converted to pixels by dpToPx.
                if (manager.findFirstCompletelyVisibleItemPosition() == 0) {
                    view.findViewById<CardView>(R.id.card_header).cardElevation = 0F
                }else{
                    view.findViewById<CardView>(R.id.card_header).cardElevation = getBaseActivity()!!.dpToPx(3).toFloat()
                }
            }

        })

    }

    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    override fun onPause() {
        super.onPause()
        // Stops the running load when the fragment leaves the foreground; onResume starts a new
        // one.
        mainJob?.cancel()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // Loading touches views through requireView, so it is skipped when no view exists.
        if (view == null) return
        getData(progress)
    }

    /**
     * Runs off the main thread and returns rows in display order: transactions newest first, then
     * income-share rows, then final-capital rows.
     */
    private suspend fun getDataList(): MutableList<CapitalStatementItems> {
        return withContext(Dispatchers.Default) {
            val data = mutableListOf<CapitalStatementItems>()
            // Restarts numbering so each pass numbers its rows from 1.
            row = 0

            // The recursive CTE collects account 3 and every descendant through account_ParentId,
            // and the join keeps only transactions posted to those accounts, newest first.
            val query = "" +
                    "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`, `account_DetailType`) " +
                    "AS (SELECT `account_Id`, `account_ParentId`, `account_Name`, `account_DetailType` FROM `tbl_Accounts` " +
                    "WHERE `account_Id` = 3 " +
                    "UNION ALL " +
                    "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name`, `x`.`account_DetailType` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) " +
                    "SELECT `trans`.`trans_Description`, `trans`.`trans_Debit`, `trans`.`trans_Credit`, `trans`.`trans_Time`, `trans`.`trans_DetailId` " +
                    "FROM `acc` " +
                    "INNER JOIN (SELECT `trans_AccountId`, `trans_DetailId`, `trans_Description`, `trans_Debit`, `trans_Credit`, `trans_Time` " +
                    "FROM `tbl_Transactions`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id` " +
                    "ORDER BY `trans`.`trans_Time` DESC;"

            val cursor = db?.rawQuery(query, null)
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    // Once the job is cancelled, rows are no longer added, but the cursor is still
                    // walked to its end and closed.
                    if (mainJob != null && !mainJob!!.isCancelled) {
                        // Columns are description(0), debit(1), credit(2), time(3), so the value
                        // is credit minus debit: a credit of 500 gives 500 and a debit of 200
                        // gives -200.
                        val value1 = cursor.getLong(2) - cursor.getLong(1)
                        row += 1
                        data.add(CapitalStatementItems(row, cursor.getString(0), value1, cursor.getLong(3)))
                    }
                    cursor.moveToNext()
                }
            }
            cursor?.close()

            // The income data must be built before the capital data, because getCapitalData
            // reads mapDataIncome, which setIncomeShareholder fills in.
            data.addAll(getIncomeData())
            data.addAll(getCapitalData())

            data
        }
    }

    /**
     * Fills mapDataTransaction with one net total per trans_DetailId over account 3's subtree,
     * using the same recursive CTE as getDataList but grouped instead of listed.
     */
    private fun getTransactions(){
        mapDataTransaction = linkedMapOf()
        row = 0
        val query = "" +
                "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`, `account_DetailType`) AS (SELECT " +
                "`account_Id`, `account_ParentId`, `account_Name`, `account_DetailType` FROM `tbl_Accounts` " +
                "WHERE `account_Id` = 3 " +
                "UNION ALL " +
                "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name`, `x`.`account_DetailType` FROM `tbl_Accounts` AS `x` " +
                "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) " +
                "SELECT (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)), `trans`.`trans_DetailId` " +
                "FROM `acc` " +
                "INNER JOIN (SELECT `trans_AccountId`, `trans_DetailId`, `trans_Description`, `trans_Debit`, `trans_Credit`, `trans_Time` FROM `tbl_Transactions`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id` " +
                "GROUP BY `trans`.`trans_DetailId`;"

        var cursor = db?.rawQuery(query,null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                if (mainJob != null && !mainJob!!.isCancelled) {
                    // The map key is trans_DetailId, which is compared against share_ContactId in
                    // getCapitalData.
                    mapDataTransaction!![cursor.getLong(1)] = cursor.getLong(0)
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    /**
     * Produces one row per shareholder, highest percent first, whose value is that shareholder's
     * income share plus their net transactions under account 3.
     */
    private fun getCapitalData(): List<CapitalStatementItems> {
        val data = mutableListOf<CapitalStatementItems>()
        getTransactions()
        val query = "SELECT `share_ContactId`, `share_Percent`, `contact`.`contact_Alias` FROM `tbl_Shareholders` `share` " +
                "LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` " +
                "ON `contact`.`contact_Id` = `share`.`share_ContactId` " +
                "ORDER BY `share_Percent` DESC;"

        val cursor = db?.rawQuery(query,null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // Both parts are optional: a shareholder with no income share and no transactions
                // gets a row with 0.
                var sum: Long = 0

                // mapDataIncome is set by getIncomeData earlier in the same getDataList pass.
                // Calling this on its own before that would hit the !! on null.
                val income = mapDataIncome!![cursor.getLong(0)]
                // The shareholder's contact id is looked up in the transaction map keyed by
                // trans_DetailId, so this only matches when transactions carry the contact id as
                // their detail id.
                val transaction = mapDataTransaction!![cursor.getLong(0)]
                if (income != null){
                    sum += income
                }

                if (transaction != null){
                    sum += transaction
                }

                row += 1
                data.add(
                    CapitalStatementItems(
                        row,
                        "سرمایه نهایی - ${cursor.getString(2)}",
                        sum,
                        System.currentTimeMillis()))

                cursor.moveToNext()
            }
        }
        cursor?.close()
        return data
    }

    /**
     * Runs setIncomeShareholder first, then emits one row per shareholder, ordered by percent
     * descending, carrying that shareholder's signed income share.
     */
    private fun getIncomeData(): List<CapitalStatementItems> {
        val data = mutableListOf<CapitalStatementItems>()
        setIncomeShareholder()

        val query = "SELECT `share_ContactId`, `share_Percent`, `contact`.`contact_Alias` FROM `tbl_Shareholders` `share` " +
                "LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` " +
                "ON `contact`.`contact_Id` = `share`.`share_ContactId` " +
                "ORDER BY `share_Percent` DESC;"

        val cursor = db?.rawQuery(query,null)
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                var sum: Long = 0

                // A missing entry gives 0; this happens for every shareholder when the income is
                // exactly zero, because the map is then left empty.
                val income = mapDataIncome!![cursor.getLong(0)]
                if (income != null){
                    sum += income
                }

                row += 1
                data.add(
                    CapitalStatementItems(
                        row,
                        "سهم سود و زیان ${cursor.getString(2)}",
                        sum,
                        System.currentTimeMillis()))

                cursor.moveToNext()
            }
        }
        cursor?.close()

        return data
    }

    /**
     * Splits the result of getIncome across the shareholders by share_Percent, so that the
     * absolute shares add up to the absolute income, then stores each share in mapDataIncome with
     * the income's sign.
     */
    private fun setIncomeShareholder() {
        mapDataIncome = linkedMapOf()
        shareholderPercentList.clear()

        val income = getIncome()

        // Above 10, the income is first split by percentage and the remainder is handed out
        // afterwards; at 10 or below, every share starts at 0 and the units are handed out one at
        // a time.
        if (abs(income) > 10) {

            // The income is rounded down to a multiple of 10 before splitting: for 1237, mode is 7
            // and newPrice is 1230.
            val mode = abs(income) % 10
            val newPrice = abs(income) - mode

            var query = "SELECT * FROM `tbl_Shareholders` ORDER BY `share_Percent` DESC;"
            var cursor = db?.rawQuery(query, null)
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {

                    // Integer division truncates each share: with 1230 and shareholders at 60% and
                    // 40%, the shares are 738 and 492, leaving 7 to hand out.
                    val priceShare = (newPrice * cursor.getInt(cursor.getColumnIndex("share_Percent")).toLong()) / 100
                    val value = ShareholderPercentItems(
                        id = cursor.getLong(cursor.getColumnIndex("share_ContactId")),
                        percent = cursor.getInt(cursor.getColumnIndex("share_Percent")).toLong(),
                        price = priceShare)
                    shareholderPercentList.add(value)

                    cursor.moveToNext()
                }
            }
            cursor?.close()

            // A lone shareholder receives the whole dropped remainder in one step.
            if (shareholderPercentList.size == 1) {
                val value = shareholderPercentList[0]
                shareholderPercentList[0] = ShareholderPercentItems(value.id, value.percent, (value.price + mode))
            } else {
                // Hand out the rest one unit at a time until the shares add up to the income
                while (shareholderPercentList.isNotEmpty() && getSumCapital() < abs(income)) {
                    // Units go one per shareholder per pass in list order, and the inner check
                    // stops mid-pass once the total is reached: 738/492 with 7 left ends at
                    // 742/495 after the fourth pass gives one unit to the first shareholder only.
                    for (i in 0 until shareholderPercentList.size) {
                        if (getSumCapital() < abs(income)) {
                            val value = shareholderPercentList[i]
                            shareholderPercentList[i] = ShareholderPercentItems(value.id, value.percent, (value.price + 1))
                        }
                    }
                }
            }

            // Shares are stored as positive for a profit and negated for a loss; zero cannot reach
            // this branch because the absolute income is above 10.
            for (i in 0 until shareholderPercentList.size) {
                if (income > 0){
                    mapDataIncome!![shareholderPercentList[i].id] = shareholderPercentList[i].price
                }else if (income < 0){
                    mapDataIncome!![shareholderPercentList[i].id] = shareholderPercentList[i].price * -1
                }
            }


        } else {

            // Same shareholder read as above, but every share starts at 0 because no percentage
            // split is made for incomes of 10 or less.
            var query = "SELECT * FROM `tbl_Shareholders` ORDER BY `share_Percent` DESC;"
            val cursor = db?.rawQuery(query, null)
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {

                    val value = ShareholderPercentItems(
                        id = cursor.getLong(cursor.getColumnIndex("share_ContactId")),
                        percent = cursor.getInt(cursor.getColumnIndex("share_Percent")).toLong(),
                        price = 0)
                    shareholderPercentList.add(value)

                    cursor.moveToNext()
                }
            }
            cursor?.close()

            // A lone shareholder takes the whole absolute income directly.
            if (shareholderPercentList.size == 1) {
                val value = shareholderPercentList[0]
                shareholderPercentList[0] = ShareholderPercentItems(value.id, value.percent, (value.price + abs(income)))
            } else {
                // The isNotEmpty guard matters here: with no shareholders, the sum stays 0 and
                // this loop would never end for a non-zero income. For an income of -3 with three
                // shareholders, each ends at 1.
                while (shareholderPercentList.isNotEmpty() && getSumCapital() < abs(income)) {
                    for (i in 0 until shareholderPercentList.size) {
                        if (getSumCapital() < abs(income)) {
                            val value = shareholderPercentList[i]
                            shareholderPercentList[i] = ShareholderPercentItems(value.id, value.percent, (value.price + 1))
                        }
                    }
                }
            }

            // An income of exactly 0 matches neither branch, so mapDataIncome stays empty and both
            // row builders show 0 for everyone.
            for (i in 0 until shareholderPercentList.size) {
                if (income > 0) {
                    mapDataIncome!![shareholderPercentList[i].id] = shareholderPercentList[i].price
                } else if (income < 0) {
                    mapDataIncome!![shareholderPercentList[i].id] = shareholderPercentList[i].price * -1
                }
            }
        }
    }

    /**
     * Total of the current shareholder prices; the backward walk makes no difference to the sum.
     */
    private fun getSumCapital(): Long {
        var sum: Long = 0
        for (i in shareholderPercentList.size - 1 downTo 0) {
            sum += shareholderPercentList[i].price
        }
        return sum
    }

    /**
     * Shows the loading view when progress is set, launches the load, then replaces the adapter's
     * data and hides the loading view on the main thread.
     */
    fun getData(progress: Boolean) {

        if (progress) {
            requireView()!!.findViewById<LinearLayout>(R.id.loading_view)!!.visibility = View.VISIBLE
        }

        // A new MainScope is created for each call, and the only handle kept for cancelling is
        // mainJob.
        mainJob = MainScope().launch {
            // An earlier pass shares row, the shareholder list and the income map, so it has to
            // finish before this one starts.
            val data = loadMutex.withLock { getDataList() }

            // The view may have been destroyed while the list was being built, so the UI update is
            // dropped in that case.
            if (view == null) return@launch
            adapter.setNewInstance(data)

            requireView()!!.findViewById<LinearLayout>(R.id.loading_view)!!.visibility = View.GONE
            // Called only after the list has been shown, passing on the same progress flag.
            onLoadFromServer(progress)
        }
    }

    /**
     * Sums the net credit minus debit of each top-level account except 1, 2, 3 and 8, and adds
     * inventory terms when FinancialWarehouseType is "2".
     */
    private fun getIncome(): Long {

        val query = "SELECT `account_Id`, `account_Name`, `account_ParentId` " +
                "FROM `tbl_Accounts` " +
                "WHERE `account_Id` NOT IN (1, 2, 3, 8) " +
                "ORDER BY `account_ParentId` ASC, `account_Id` ASC;"
        val cursor = db?.rawQuery(query,null)
        var sum: Long = 0
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                if (mainJob != null && !mainJob!!.isCancelled) {
                    val value = getSumCredit(cursor.getLong(0))
                    // Only roots (parent id 0) are added because getSumCredit already includes
                    // every descendant; adding children too would count their transactions twice.
                    if (cursor.getLong(2) == 0L){
                        sum += value
                    }
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()

        // For warehouse type "2", the income also includes the opening-document balance of account
        // 35's subtree, the current stock value and the balance of account 85's subtree.
        return if (getBaseActivity()!!.helper!!.getPreferences("FinancialWarehouseType") == "2") {
            sum + getSumCreditFirstInventory() + getInventory() + getSumCredit(85L)
        } else {
            sum
        }
    }

    /**
     * Net credit minus debit over account 35 and its descendants, counting only transactions on
     * the document with doc_First = 1; with no such document or no matching rows, ifnull makes it
     * 0.
     */
    private fun getSumCreditFirstInventory(): Long {
        val query = "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = 35 " +
                "UNION ALL " +
                "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` AS `x` " +
                "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) " +
                "SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc` " +
                "LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` " +
                "FROM `tbl_Transactions` " +
                "WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) " +
                "GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"

        val cursor = db?.rawQuery(query,null)
        var sum: Long = 0
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // The query is a single aggregate, so the loop reads exactly one value.
                sum = cursor.getLong(0)
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return sum
    }

    /**
     * Values the remaining stock of every product_Type 1 product from cart rows without a parent
     * cart, where types 1 to 3 add stock and types 4 to 6 remove it. The average method subtracts
     * out-amount times the integer average net input price from the total net input cost: inputs
     * 10 at 5 and 10 at 7 cost 120 and average 6, so 15 out leaves 120 - 90 = 30.
     */
    private fun getInventory(): Long {

        val preferences = getBaseActivity()!!.helper!!.getPreferences("FinancialWarehouseEvaluationMethod")

        // "1" and "2" pick the oldest or newest purchases first, anything else uses the average price
        var query: String? = if (preferences == "1" || preferences == "2") {
            ("WITH `OrderedIn` AS (" +
                    "SELECT `cart_ProductId`," +
                    "`cart_Amount`," +
                    "`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER) AS `cart_UnitPrice`," +
                    "row_number()" +
                    "OVER (PARTITION BY `cart_ProductId` ORDER BY `cart_Time` ${if (preferences == "1") "ASC" else "DESC"}, `cart_Id` ${if (preferences == "1") "ASC" else "DESC"}) AS `row_num`" +
                    " FROM `tbl_Cart`" +
                    " WHERE `cart_Type` IN (1, 2, 3)" +
                    " AND `cart_CartsId` IS NULL" +
                    ")" +
                    ", `RunningTotals` AS (" +
                    "SELECT `cart_ProductId`," +
                    "`cart_Amount`," +
                    "`cart_UnitPrice`," +
                    "`cart_Amount` AS `Total`," +
                    "0 AS `PrevTotal`," +
                    "`row_num`" +
                    " FROM `OrderedIn`" +
                    " WHERE `row_num` = 1" +
                    " UNION ALL" +
                    " SELECT `rt`.`cart_ProductId`," +
                    "`oi`.`cart_Amount`," +
                    "`oi`.`cart_UnitPrice`," +
                    "`rt`.`Total` + `oi`.`cart_Amount`," +
                    "`rt`.`Total`," +
                    "`oi`.`row_num`" +
                    " FROM `RunningTotals` `rt`" +
                    " INNER JOIN `OrderedIn` `oi` ON `rt`.`cart_ProductId` = `oi`.`cart_ProductId` AND" +
                    " `rt`.`row_num` = `oi`.`row_num` - 1" +
                    ")" +
                    ", `TotalOut` AS (" +
                    "SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) AS `cart_Amount`" +
                    " FROM `tbl_Cart`" +
                    " WHERE `cart_Type` IN (4, 5, 6)" +
                    " AND `cart_CartsId` IS NULL" +
                    " GROUP BY `cart_ProductId`" +
                    " ORDER BY `cart_Time`, `cart_Id`" +
                    ")" +
                    ", `Remain` AS (" +
                    "SELECT `rt`.`cart_ProductId` AS `id`," +
                    "SUM(CASE" +
                    " WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`" +
                    " ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END) AS `amount`," +
                    "SUM(CASE" +
                    " WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`" +
                    " ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END * `cart_UnitPrice`) AS `price`" +
                    " FROM `RunningTotals` `rt`" +
                    " LEFT JOIN `TotalOut` `out` ON `rt`.`cart_ProductId` = `out`.`cart_ProductId`" +
                    " WHERE `rt`.`Total` > coalesce(`out`.`cart_Amount`, 0) GROUP BY `rt`.`cart_ProductId`)" +
                    ", `Amount` AS (SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0) AS `amount`" +
                    " FROM `tbl_Products` `product`" +
                    " LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`" +
                    " FROM `tbl_Cart`" +
                    " WHERE `cart_Type` IN (1, 2, 3)" +
                    " AND `cart_CartsId` IS NULL" +
                    " GROUP BY `cart_ProductId`) `input`" +
                    " ON `input`.`cart_ProductId` = `product`.`product_Id`" +
                    " LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`" +
                    " FROM `tbl_Cart`" +
                    " WHERE `cart_Type` IN (4, 5, 6)" +
                    " AND `cart_CartsId` IS NULL" +
                    " GROUP BY `cart_ProductId`) `output`" +
                    " ON `output`.`cart_ProductId` = `product`.`product_Id`" +
                    ")" +
                    "SELECT `product`.`product_Id`, ifnull(`Remain`.`price`, 0)" +
                    " FROM `tbl_Products` `product`" +
                    " LEFT JOIN `Remain` ON `Remain`.`id` = `product`.`product_Id`" +
                    " LEFT JOIN `Amount` ON `Amount`.`id` = `product`.`product_Id`" +
                    " WHERE `product`.`product_Type` = 1")
        } else {
                ("SELECT `product`.`product_Id`, CASE WHEN `input`.`sum_amount` > 0 THEN ifnull(`input_price`.`total_price`, 0) - (ifnull(`input_avg`.`total_avg`, 0) * ifnull(`output`.`sum_amount`, 0)) ELSE 0 END\n" +
                    "FROM `tbl_Products` `product`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *\n" +
                    "`cart_Amount` as INTEGER)), 0) / ifnull(sum(`cart_Amount`), 0) `total_avg`\n" +
                    " FROM `tbl_Cart`\n" +
                    " WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    " GROUP BY `cart_ProductId`) `input_avg`\n" +
                    "ON `input_avg`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *\n" +
                    "`cart_Amount` as INTEGER)), 0) `total_price`\n" +
                    " FROM `tbl_Cart`\n" +
                    " WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    " GROUP BY `cart_ProductId`) `input_price`\n" +
                    "ON `input_price`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(`cart_Amount`), 0) `sum_amount`\n" +
                    " FROM `tbl_Cart`\n" +
                    " WHERE `cart_Type` IN (4, 5, 6)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    " GROUP BY `cart_ProductId`) `output`\n" +
                    "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(`cart_Amount`), 0) `sum_amount`\n" +
                    " FROM `tbl_Cart`\n" +
                    " WHERE `cart_Type` IN (1,2,3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    " GROUP BY `cart_ProductId`) `input`\n" +
                    "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN(SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0) AS `amount`\n" +
                    "FROM `tbl_Products` `product`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `input`\n" +
                    "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (4, 5, 6)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `output`\n" +
                    "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                    ") `total_amount` ON `total_amount`.`id` = `product`.`product_Id`\n" +
                    "Where `product`.`product_Type` = 1\n")
        }

        // Both query strings end without a terminator, so the ordering clause can be appended to
        // either one.
        query += " ORDER BY `product`.`product_Id` DESC;"

        val cursor = db?.rawQuery(query,null)
        var sum: Long = 0
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                if (mainJob != null && !mainJob!!.isCancelled) {
                    var price = cursor.getLong(1)
                    // Each product's value is floored at 0 before summing, so a product whose
                    // outputs exceed its inputs cannot lower the total: values 35 and -10 sum to
                    // 35.
                    if (price < 0) price = 0
                    sum += price
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return sum
    }

    /**
     * Net credit minus debit over the given account and all its descendants, found through the
     * recursive CTE; an account with no transactions gives 0 through ifnull.
     */
    private fun getSumCredit(account: Long): Long {
        val query = "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = $account " +
                "UNION ALL " +
                "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` AS `x` " +
                "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) " +
                "SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc` " +
                "LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` " +
                "FROM `tbl_Transactions` GROUP BY `trans_AccountId`) " +
                "`trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"

        val cursor = db?.rawQuery(query,null)
        var sum: Long = 0
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // A single aggregate row, so the last value read is the only one.
                sum = cursor.getLong(0)
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return sum
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            // The toolbar's up arrow pops this fragment through the fragment navigation instead of
            // relying on the default back handling.
            android.R.id.home -> {
                getMFragmentNavigation()!!.popFragment()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
