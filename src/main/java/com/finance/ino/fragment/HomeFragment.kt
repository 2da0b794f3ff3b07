/*
 * Builds a dashboard from the local SQLite database: counts of due cheques and of unpaid invoices
 * past their due time, a profit total, and four bars for purchase, sale, income and cost.
 * onLoadData counts cheques and invoices directly on the calling thread and fills their text
 * views, then calls getData. getData launches a main-thread coroutine whose getIncome step runs
 * the account queries on Dispatchers.Default. getIncome also stores the four bar totals in fields,
 * and getData reads them only after it returns. The running coroutine is kept in mainJob, which
 * onPause cancels; the query loops check it and stop doing work once it is cancelled.
 */
package com.finance.ino.fragment

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.cheque.fragment.ChequeFragment
import com.finance.ino.invoice.list.InvoiceFragment
import com.finance.ino.report.income.IncomeStatementFragment
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

class HomeFragment : BaseFragment() {
    /**
     * Absolute credit-minus-debit totals of top-level accounts 5, 4, 6 and 7, written by getIncome
     * on a background thread and read by getData after getIncome returns; they keep their last
     * values between loads.
     */
    private var sumSell = 0L
    private var sumBuy = 0L
    private var sumIncome = 0L
    private var sumCost = 0L
    /**
     * Counts of unpaid due invoices of type 4 and type 2, reset and recounted by getInvoiceDueDate
     * on every onLoadData.
     */
    private var invoiceSale = 0
    private var invoicePurchase = 0
    /**
     * The coroutine started by the latest getData call. The query loops do per-row work only while
     * it is non-null and not cancelled, and onPause cancels it.
     */
    private var mainJob : Job? = null

    companion object {
        /**
         * Creates the fragment with an empty argument bundle.
         */
        fun newInstance(): HomeFragment {
            val args = Bundle()
            val fragment = HomeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tab_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the app bar's top padding to the activity's status bar height, so the toolbar
        // content sits below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        // Each card pushes a new screen through mFragmentNavigation; the due invoice and due
        // cheque screens are opened with true.
        view.findViewById<CardView>(R.id.card_income).setOnClickListener { mFragmentNavigation!!.pushFragment(IncomeStatementFragment.newInstance()) }
        view.findViewById<CardView>(R.id.card_due_invoice).setOnClickListener { mFragmentNavigation!!.pushFragment(InvoiceFragment.newInstance(true)) }
        view.findViewById<CardView>(R.id.card_due_cheque).setOnClickListener { mFragmentNavigation!!.pushFragment(ChequeFragment.newInstance(true)) }
    }

    /**
     * Refreshes every dashboard value. The cheque and invoice counts run synchronously here, and
     * the profit and bars follow asynchronously in getData.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // onLoadData can run when no view exists; without this return, requireView would throw.
        if (view == null) return
        requireView().findViewById<TextView>(R.id.tv_receive_due).text = getReceiveDueCheque().toString()
        requireView().findViewById<TextView>(R.id.tv_payment_due).text = getPaymentDueCheque().toString()
        requireView().findViewById<TextView>(R.id.tv_total_Profit_currency).text = baseActivity!!.currency!!.getCurrencyName()
        // Must run before the next two lines, which read the invoicePurchase and invoiceSale
        // fields it fills.
        getInvoiceDueDate()
        requireView().findViewById<TextView>(R.id.tv_purchase_due).text = invoicePurchase.toString()
        requireView().findViewById<TextView>(R.id.tv_sale_due).text = invoiceSale.toString()
        getData(progress)
    }

    /**
     * Launches on MainScope, so view updates run on the main thread while getIncome moves the
     * database work to Dispatchers.Default. onLoadFromServer is called only after the local values
     * have been shown.
     */
    fun getData(progress: Boolean) {
        mainJob = MainScope().launch {
            val income = getIncome()
            // The view may have been destroyed while getIncome ran in the background.
            if (view == null) return@launch
            requireView().findViewById<TextView>(R.id.tv_total_profit).text = baseActivity!!.currency!!.getMoneyText(income, false, false, false)
            // A negative total, meaning top-level debits exceed credits, is shown in red; zero or
            // positive uses the main colour.
            if (income < 0)
                requireView().findViewById<TextView>(R.id.tv_total_profit).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRed))
            else
                requireView().findViewById<TextView>(R.id.tv_total_profit).setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
            // All four bars share the largest total as their maximum, so their lengths are
            // comparable. Example: sell 1000, buy 600, income 0, cost 200 gives max 1000, a full
            // sell bar and a 60% buy bar. With all totals at zero, max is 0.
            val max = listOf(sumSell, sumBuy, sumIncome, sumCost).maxOrNull() ?: 0L
            requireView().findViewById<RoundCornerProgressBar>(R.id.progress_sell).setMax(max.toFloat())
            requireView().findViewById<RoundCornerProgressBar>(R.id.progress_buy).setMax(max.toFloat())
            requireView().findViewById<RoundCornerProgressBar>(R.id.progress_income).setMax(max.toFloat())
            requireView().findViewById<RoundCornerProgressBar>(R.id.progress_cost).setMax(max.toFloat())
            requireView().findViewById<RoundCornerProgressBar>(R.id.progress_sell).progress = sumSell.toFloat()
            requireView().findViewById<RoundCornerProgressBar>(R.id.progress_buy).progress = sumBuy.toFloat()
            requireView().findViewById<RoundCornerProgressBar>(R.id.progress_income).progress = sumIncome.toFloat()
            requireView().findViewById<RoundCornerProgressBar>(R.id.progress_cost).progress = sumCost.toFloat()
            requireView().findViewById<TextView>(R.id.tv_sell).text = baseActivity!!.currency!!.getMoneyText(sumSell, true, true, false)
            requireView().findViewById<TextView>(R.id.tv_buy).text = baseActivity!!.currency!!.getMoneyText(sumBuy, true, true, false)
            requireView().findViewById<TextView>(R.id.tv_income).text = baseActivity!!.currency!!.getMoneyText(sumIncome, true, true, false)
            requireView().findViewById<TextView>(R.id.tv_cost).text = baseActivity!!.currency!!.getMoneyText(sumCost, true, true, false)
            onLoadFromServer(progress)
        }
    }

    /**
     * Sums credit minus debit over every top-level account (parent 0) except ids 1, 2, 3 and 8,
     * and records absolute values for accounts 4 to 7 as a side effect. Example: account 5 at
     * +1000 and account 4 at -600 give result 400, sumSell 1000 and sumBuy 600. If mainJob is
     * cancelled, withContext throws CancellationException on return, so getData skips its view
     * updates.
     */
    internal suspend fun getIncome(): Long {
        return withContext(Dispatchers.Default) {
            var result = 0L
            // Ordering by parent id puts the top-level rows (parent 0) first.
            val cursor = BaseActivity.db?.rawQuery("SELECT `account_Id`, `account_Name`, `account_ParentId` FROM `tbl_Accounts` WHERE `account_Id` NOT IN (1, 2, 3, 8) ORDER BY `account_ParentId` ASC, `account_Id` ASC;", null)
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
                while (!cursor.isAfterLast) {
                    // Once the job is cancelled, the remaining rows are only stepped over, so the
                    // loop still ends and the cursor is closed.
                    if (mainJob != null && !mainJob!!.isCancelled) {
                        val account = cursor.getLong(0)
                        // getSumCredit already covers a whole subtree. Only top-level sums are
                        // added below, so child accounts are not counted twice.
                        val sum = getSumCredit(account)
                        // Top-level accounts 4..7 hold the purchase, sale, income and cost totals
                        if (cursor.getLong(2) == 0L) {
                            result += sum
                            if (cursor.getLong(0) == 4L)
                                sumBuy = abs(sum)
                            else if (cursor.getLong(0) == 5L)
                                sumSell = abs(sum)
                            else if (cursor.getLong(0) == 6L)
                                sumIncome = abs(sum)
                            else if (cursor.getLong(0) == 7L)
                                sumCost = abs(sum)
                        }
                    }
                    cursor.moveToNext()
                }
            cursor?.close()

            // Only when the preference equals "2", the result also includes the first-document
            // credit of account 35's tree, the stock value from getInventory and the subtree sum
            // of account 85.
            if (baseActivity!!.helper!!.getPreferences("FinancialWarehouseType") == "2")
                result += getSumCreditFirstInventory() + getInventory() + getSumCredit(85L)
            return@withContext result
        }
    }

    /**
     * Returns credit minus debit over account 35 and all its descendants, counting only
     * transactions of the document whose doc_First is 1. The aggregate always yields one row,
     * which is 0 when nothing matches.
     */
    private fun getSumCreditFirstInventory(): Long {
        var result = 0L
        var cursor: Cursor? = BaseActivity.db?.rawQuery("WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = 35 UNION ALL " +
                "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name`" +
                " FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y`" +
                " ON (`x`.`account_ParentId` = `y`.`account_Id`)) SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc`" +
                " LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` FROM `tbl_Transactions`" +
                " WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1)" +
                " GROUP BY `trans_AccountId`) `trans`" +
                " ON `trans`.`trans_AccountId` = `acc`.`account_Id`;", null)

        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
            while (!cursor.isAfterLast) {
                // Only the last row's value is kept; the aggregate query returns a single row.
                result = cursor.getLong(0)
                cursor.moveToNext()
            }
        cursor?.close()
        return result
    }

    // Stock value: methods "1" and "2" consume purchases in ascending / descending time order, otherwise average cost is used
    private fun getInventory(): Long {
        // The default query values each product of type 1 at its net purchase total minus average
        // net unit cost times the amount sold out. Net unit cost is unit price minus the discount
        // spread over the amount, truncated to an integer. Example: 10 bought at 100 with 50
        // discount gives unit 95 and total 950; selling 4 leaves 950 - 380 = 570. With no input
        // (sum_amount not above 0), the value is 0.
        val helper = baseActivity!!.helper
        val type = helper!!.getPreferences("FinancialWarehouseEvaluationMethod")
        var query = "SELECT `product`.`product_Id`, " +
                "CASE WHEN `input`.`sum_amount` > 0 " +
                "THEN ifnull(`input_price`.`total_price`, 0) - " +
                "(ifnull(`input_avg`.`total_avg`, 0) * ifnull(`output`.`sum_amount`, 0)) " +
                "ELSE 0 END" +
                "\nFROM `tbl_Products` `product`" +
                "\nLEFT JOIN (SELECT `cart_ProductId`," +
                "\nifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *" +
                "\n`cart_Amount` as INTEGER)), 0) / ifnull(sum(`cart_Amount`), 0) `total_avg`" +
                "\nFROM `tbl_Cart`" +
                "\nWHERE `cart_Type` IN (1, 2, 3)" +
                "\nAND `cart_CartsId` IS NULL" +
                "\nGROUP BY `cart_ProductId`) `input_avg`" +
                "\nON `input_avg`.`cart_ProductId` = `product`.`product_Id`" +
                "\nLEFT JOIN (SELECT `cart_ProductId`," +
                "\nifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *" +
                "\n`cart_Amount` as INTEGER)), 0) `total_price`" +
                "\nFROM `tbl_Cart`" +
                "\nWHERE `cart_Type` IN (1, 2, 3)" +
                "\nAND `cart_CartsId` IS NULL" +
                "\nGROUP BY `cart_ProductId`) `input_price`" +
                "\nON `input_price`.`cart_ProductId` = `product`.`product_Id`" +
                "\nLEFT JOIN (SELECT `cart_ProductId`," +
                "\nifnull(sum(`cart_Amount`), 0) `sum_amount`" +
                "\nFROM `tbl_Cart`" +
                "\nWHERE `cart_Type` IN (4, 5, 6)" +
                "\nAND `cart_CartsId` IS NULL" +
                "\nGROUP BY `cart_ProductId`) `output`" +
                "\nON `output`.`cart_ProductId` = `product`.`product_Id`" +
                "\nLEFT JOIN (SELECT `cart_ProductId`," +
                "\nifnull(sum(`cart_Amount`), 0) `sum_amount`" +
                "\nFROM `tbl_Cart`" +
                "\nWHERE `cart_Type` IN (1,2,3)" +
                "\nAND `cart_CartsId` IS NULL" +
                "\nGROUP BY `cart_ProductId`) `input`" +
                "\nON `input`.`cart_ProductId` = `product`.`product_Id`" +
                "\nLEFT JOIN(SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0) AS `amount`" +
                "\nFROM `tbl_Products` `product`" +
                "\nLEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`" +
                "\nFROM `tbl_Cart`" +
                "\nWHERE `cart_Type` IN (1, 2, 3)" +
                "\nAND `cart_CartsId` IS NULL" +
                "\nAND `cart_CartsId` IS NULL" +
                "\nGROUP BY `cart_ProductId`) `input`" +
                "\nON `input`.`cart_ProductId` = `product`.`product_Id`" +
                "\nLEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`" +
                "\nFROM `tbl_Cart`" +
                "\nWHERE `cart_Type` IN (4, 5, 6)" +
                "\nAND `cart_CartsId` IS NULL" +
                "\nGROUP BY `cart_ProductId`) `output`" +
                "\nON `output`.`cart_ProductId` = `product`.`product_Id`" +
                "\n) `total_amount` ON `total_amount`.`id` = `product`.`product_Id`" +
                "\nWHere `product`.`product_Type` = 1\n"

        // Replaces the default query. OrderedIn numbers each product's input rows by time and then
        // id. RunningTotals adds them up recursively, keeping the total before (PrevTotal) and
        // after (Total) each row. Remain keeps rows whose Total exceeds the product's total
        // output, taking the whole row if PrevTotal is above the output and otherwise only Total
        // minus output. Example, type "1": inputs 10 at 5 then 10 at 7 and output 12; the first
        // row (Total 10) is dropped, and the second keeps 20 - 12 = 8 units, giving 8 * 7 = 56.
        if (type == "1" || type == "2") {
            query = "WITH `OrderedIn` AS (SELECT `cart_ProductId`,\n" +
                    "`cart_Amount`,\n" +
                    "`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER) AS `cart_UnitPrice`,\n" +
                    "row_number()\n" +
                    "OVER (PARTITION BY `cart_ProductId` ORDER BY `cart_Time` " +
                    (if (type == "1") "ASC" else "DESC") + ", `cart_Id` " + (if (type == "1") "ASC" else "DESC") + ") AS `row_num`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    ")" +
                    "\n, `RunningTotals` AS (SELECT `cart_ProductId`,\n" +
                    "`cart_Amount`,\n" +
                    "`cart_UnitPrice`,\n" +
                    "`cart_Amount` AS `Total`,\n" +
                    "0 AS `PrevTotal`,\n" +
                    "`row_num`\n" +
                    " FROM `OrderedIn`\n" +
                    " WHERE `row_num` = 1\n" +
                    " UNION ALL\n" +
                    " SELECT `rt`.`cart_ProductId`,\n" +
                    "`oi`.`cart_Amount`,\n" +
                    "`oi`.`cart_UnitPrice`,\n" +
                    "`rt`.`Total` + `oi`.`cart_Amount`,\n" +
                    "`rt`.`Total`,\n" +
                    "`oi`.`row_num`\n" +
                    " FROM `RunningTotals` `rt`\n" +
                    "INNER JOIN `OrderedIn` `oi` ON `rt`.`cart_ProductId` = `oi`.`cart_ProductId` AND\n" +
                    " `rt`.`row_num` = `oi`.`row_num` - 1)" +
                    "\n, `TotalOut` AS (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) AS `cart_Amount`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (4, 5, 6)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`\n" +
                    "ORDER BY `cart_Time`, `cart_Id`\n)" +
                    "\n, `Remain` AS (SELECT `rt`.`cart_ProductId` AS `id`,\n" +
                    "SUM(CASE\n" +
                    "WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`\n" +
                    "ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END) AS `amount`,\n" +
                    "SUM(CASE\n" +
                    "WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`\n" +
                    "ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END * `cart_UnitPrice`) AS `price`\n" +
                    "FROM `RunningTotals` `rt`\n" +
                    "LEFT JOIN `TotalOut` `out` ON `rt`.`cart_ProductId` = `out`.`cart_ProductId`\n" +
                    "WHERE `rt`.`Total` > coalesce(`out`.`cart_Amount`, 0) GROUP BY `rt`.`cart_ProductId`)" +
                    ", `Amount` AS (SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - " +
                    "ifnull(`output`.`out`, 0) AS `amount`\n" +
                    "FROM `tbl_Products` `product`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `input`\n" +
                    "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (4, 5, 6)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `output`\n" +
                    "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                    ")\n" +
                    "SELECT `product`.`product_Id`, ifnull(`Remain`.`price`, 0)\n" +
                    "FROM `tbl_Products` `product`\n" +
                    "LEFT JOIN `Remain` ON `Remain`.`id` = `product`.`product_Id`\n" +
                    "LEFT JOIN `Amount` ON `Amount`.`id` = `product`.`product_Id`\n" +
                    "WHERE `product`.`product_Type` = 1"
        }

        // Both query variants end in a WHERE clause on tbl_Products, so the same ORDER BY can be
        // appended to either.
        query += " ORDER BY `product`.`product_Id` DESC;"

        val cursor = BaseActivity.db?.rawQuery(query, null)
        var result = 0L
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
            while (!cursor.isAfterLast) {
                if (mainJob != null && !mainJob!!.isCancelled) {
                    var value = cursor.getLong(1)
                    // Negative values are counted as zero. Example: the default method with an
                    // average of 95, input 10 and output 12 gives 950 - 1140 = -190, which adds 0.
                    if (value < 0) value = 0L
                    result += value
                }
                cursor.moveToNext()
            }
        cursor?.close()
        return result
    }

    /**
     * Sums credit minus debit over the given account and every descendant found by the recursive
     * CTE; accounts without transactions add nothing through the LEFT JOIN. The account is a Long,
     * so only digits are placed into the SQL. If mainJob is null or cancelled, it returns 0.
     */
    private fun getSumCredit(account: Long): Long {
        var result = 0L
        var query = "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` " +
                "WHERE `account_Id` = $account UNION ALL " +
                "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name`" +
                " FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y`" +
                " ON (`x`.`account_ParentId` = `y`.`account_Id`)) SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc`" +
                " LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` FROM `tbl_Transactions`"
        // Completes the per-account subquery begun above; the two parts form a single statement.
        query += " GROUP BY `trans_AccountId`) `trans`" +
                " ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"

        var cursor = BaseActivity.db?.rawQuery(query, null)

        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
            while (!cursor.isAfterLast) {
                if (mainJob != null && !mainJob!!.isCancelled)
                    result = cursor.getLong(0)
                cursor.moveToNext()
            }
        cursor?.close()

        return result
    }

    /**
     * Counts invoices whose due time is at or before the activity's time, that are not checked
     * out, and whose cart total plus transportation price exceeds the sums from both
     * tbl_SubReceives and tbl_SubPayments. Example: cart 1000 plus transport 50 against 800
     * recorded counts as due, while exactly 1050 does not. Type 2 adds to invoicePurchase, type 4
     * to invoiceSale, and other types are ignored.
     */
    private fun getInvoiceDueDate() {
        // The counters are reset first, so repeated loads do not add to earlier counts.
        invoicePurchase = 0
        invoiceSale = 0
        val baseActivity = baseActivity!!
        var cursor : Cursor?
        cursor = BaseActivity.db?.rawQuery("SELECT `invoice`.`invoice_Id`, `cart`.`total` + `invoice`.`invoice_TransportationPrice`, " +
                "ifnull(`payment`.`sum`, 0) + " +
                "ifnull(`receive`.`sum`, 0), " +
                "`invoice`.`invoice_Type` " +
                "FROM `tbl_Invoices` `invoice` " +
                "LEFT JOIN (SELECT `cart_InvoiceId`, ifnull(sum(`cart_TotalPrice`), 0) `total` FROM `tbl_Cart` " +
                "GROUP BY `cart_InvoiceId`) `cart` ON `cart`.`cart_InvoiceId` = `invoice`.`invoice_Id` " +
                "LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubReceives` " +
                "GROUP BY `sub_InvoiceId`) `payment` ON `payment`.`sub_InvoiceId` = `invoice`.`invoice_Id`  " +
                "LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubPayments` " +
                "GROUP BY `sub_InvoiceId`) `receive` ON `receive`.`sub_InvoiceId` = `invoice`.`invoice_Id` " +
                "WHERE `invoice`.`invoice_DueTime` <= ${baseActivity.time} AND `invoice`.`invoice_Checkout` = 0", null)

        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
            while (!cursor.isAfterLast) {
                if ((cursor.getLong(1) > cursor.getLong(2)))
                    when (cursor.getInt(3)) {
                        2 -> invoicePurchase++
                        4 -> invoiceSale++
                    }
                cursor.moveToNext()
            }
        cursor?.close()
    }

    /**
     * Counts tbl_SubReceives rows with sub_Type 4 and sub_ChequeStatus 1 whose cheque time is
     * strictly before the activity's time. The comparison is strict, unlike the invoice check,
     * which uses <=.
     */
    private fun getReceiveDueCheque(): Long {
        var result = 0L
        // COUNT(*) returns exactly one row, so the loop reads it once, and the result is 0 when no
        // rows match.
        var cursor = BaseActivity.db?.rawQuery("SELECT COUNT(*) FROM `tbl_SubReceives` " +
                "WHERE `sub_Type` = 4 AND `sub_ChequeStatus` = 1 AND `sub_ChequeTime` < ${baseActivity!!.time}", null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
            while (!cursor.isAfterLast) {
                result = cursor.getLong(0)
                cursor.moveToNext()
            }
        cursor?.close()
        return result
    }

    /**
     * Same count as getReceiveDueCheque, but taken over tbl_SubPayments; it also uses a strict
     * comparison with the activity's time.
     */
    private fun getPaymentDueCheque(): Long {
        var result = 0L
        var cursor = BaseActivity.db?.rawQuery("SELECT COUNT(*) FROM `tbl_SubPayments` " +
                "WHERE `sub_Type` = 4 AND `sub_ChequeStatus` = 1 AND `sub_ChequeTime` < ${baseActivity!!.time}", null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
            while (!cursor.isAfterLast) {
                result = cursor.getLong(0)
                cursor.moveToNext()
            }
        cursor?.close()
        return result
    }

    override fun onResume() {
        super.onResume()
        // Reads the base class property loadData; any effect on resume can only come from its
        // getter.
        loadData
    }

    override fun onPause() {
        super.onPause()
        // Cancelling the job makes the query loops skip their remaining rows and stops getData
        // before it touches the view.
        if (mainJob != null)
            mainJob!!.cancel()
    }
}
