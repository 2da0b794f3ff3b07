/*
 * Builds and shows a profit-and-loss tree of accounts, where each node carries an account id, name
 * and the credit-minus-debit total of that account and all its descendants, filtered by an
 * optional date range. A load goes from getData, which launches a coroutine that runs
 * fillAccountData on a background dispatcher under loadMutex, then back on the main thread to
 * refresh the tree, re-expand remembered nodes and show either a profit or a loss card from the
 * signed total in remain. fillAccountData rebuilds root, node and remain from SQLite through
 * getSumCredit and getLevel, and can add inventory rows computed by getSumCreditFirstInventory and
 * getInventory. The filter dialog edits date1temp and date2temp, and only its done or delete
 * button copies them into date1 and date2 and reloads.
 */
package com.finance.ino.report.income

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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity.Companion.db
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.finance.treeview.TreeNode
import com.finance.treeview.TreeView
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.LinkedHashMap
import kotlin.math.abs

class IncomeStatementFragment : BaseFragment() {
    /**
     * Replaced on every getData call; fillAccountData and getInventory poll it per cursor row, and
     * onPause cancels it.
     */
    private var mainJob: Job? = null
    /**
     * Keeps two loads from rebuilding root, node and remain at the same time, since each fill
     * clears and refills them.
     */
    private val loadMutex = Mutex()
    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog

    /**
     * Maps account id to its tree node; a new map is made at the start of each fill and is read in
     * getData only after that fill finishes.
     */
    private lateinit var node: LinkedHashMap<Long, TreeNode>
    /**
     * Applied lower bound on trans_Time; 0 means no lower bound. date2 is the applied upper bound
     * with the same rule.
     */
    private var date1 : Long = 0
    /**
     * Pending dialog values, written by the date pickers and copied into date1 and date2 only by
     * the done button.
     */
    @JvmField var date1temp : Long = 0
    private var date2 : Long = 0
    @JvmField var date2temp : Long = 0
    /**
     * Signed total of all top-level account sums plus any inventory rows; zero or more shows the
     * profit card, less than zero the loss card.
     */
    var remain: Long = 0
    /**
     * Ids of nodes to expand after each refresh; every top-level account is added here during a
     * fill unless its id is in remove.
     */
    val expended = ArrayList<Long>()
    /**
     * Ids that a fill will not add to expended; this file only reads it.
     */
    val remove = ArrayList<Long>()
    private lateinit var root: TreeNode
    private lateinit var treeView: TreeView


    companion object {
        /**
         * Returns a fragment with an empty arguments bundle.
         */
        fun newInstance(): IncomeStatementFragment {
            val args = Bundle()
            val fragment = IncomeStatementFragment()
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Creates the filter dialog, root and tree here rather than in onCreateView, so they outlive a
     * destroyed and recreated view; the tree's node views come from IncomeNodeViewFactory, which
     * is given this fragment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter =
            View.inflate(context, R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()
        root = TreeNode.root()
        treeView = TreeView(root, context, IncomeNodeViewFactory(context, this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0 ,0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""

        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "صورت سود و زیان"

        // The tree view survives view recreation, so it may still be attached to the old
        // container; adding a view that already has a parent would throw.
        if (treeView.getView().parent != null) (treeView.getView().parent as ViewGroup).removeView(
            treeView.getView()
        )
        treeView.getView().layoutParams = ViewGroup.LayoutParams(-1, -1)
        view.findViewById<RelativeLayout>(R.id.container).addView(treeView.getView())
        (treeView.getView() as RecyclerView).setNestedScrollingEnabled(false)



        // Opens a Jalali date picker for the upper bound; the lower bound picker below works the
        // same way but writes date1temp and tv_date.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener {
            val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
            val picker = PersianDatePickerDialog(context)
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

                    // Converts the chosen Jalali year, month and day to a time through PersianDate
                    // and stores it only as pending; nothing reloads until the done button.
                    override fun onDateSelected(persianCalendar: PersianCalendar?) {
                        val persianDate = PersianDate()
                        persianDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)

                        date2temp = persianDate.time!!

                        dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = getBaseActivity()!!.getSolarDateTextShort(date2temp)
                    }

                    override fun onDismissed() {

                    }
                })



            // When a pending date is set, the picker opens on that day instead of its own default.
            if(date2temp > 0) {
                val  c = PersianDate(date2temp)
                val persianCalendar = PersianCalendar()
                persianCalendar.setPersianDate(c.shYear, c.shMonth, c.shDay)
                picker.setInitDate(persianCalendar)
            }
            picker.show()
        }

        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener {
            val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
            val picker = PersianDatePickerDialog(context)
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
                        val persianDate = PersianDate()
                        persianDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)

                        date1temp = persianDate.time!!

                        dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateTextShort(date1temp)
                    }

                    override fun onDismissed() {

                    }
                })

            if(date1temp > 0) {
                val  c = PersianDate(date1temp)
                val persianCalendar = PersianCalendar()
                persianCalendar.setPersianDate(c.shYear, c.shMonth, c.shDay)
                picker.setInitDate(persianCalendar)
            }
            picker.show()
        }


        // Applies the pending range and reloads with the loading view shown.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {
            date1 = date1temp
            date2 = date2temp
            getData(true)
            dialogFilter.dismiss()
        }

        // Clears both bounds, so getSumCredit and the inventory queries add no trans_Time or
        // cart_Time condition.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {
            date1 = 0
            date2 = 0
            getData(true)
            dialogFilter.dismiss()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_income_statement, container, false)
        return view
    }

    /**
     * Each resume goes through getLoadData, which ends in onLoadData below.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    /**
     * Skips the load when no view exists, since getData calls requireView.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if(view == null) return

        getData(progress)
    }

    /**
     * Runs one full load: the fill on a background dispatcher, then the UI update on the main
     * thread, then onLoadFromServer with the same progress flag. When progress is false the
     * loading view is not shown, but it is still hidden at the end.
     */
    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE

        // MainScope runs the launch body on the main thread; the heavy work is moved off it by the
        // withContext in fillAccountData.
        mainJob = MainScope().launch {
            loadMutex.withLock { fillAccountData() }

            // The view can be gone by the time the fill finishes; a cancelled job also ends at the
            // return from withContext, so the UI part is skipped.
            if (getView() == null) {
                return@launch
            }

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            treeView.refreshTreeView()
            // Re-expands remembered nodes after the refresh; ids without a node in the new map, or
            // whose node is already expanded, are skipped.
            for (item in expended) {
                if (node[item] != null && !node[item]!!.isExpanded) {
                    treeView.expandNode(node[item]!!)
                }
            }

            // Credit minus debit at or above zero is shown as profit; otherwise the loss card
            // shows the magnitude, so a remain of -2500 is shown as 2500.
            if (remain >= 0) {
                requireView().findViewById<DrawMeLinearLayout>(R.id.linear_profit).visibility =
                    View.VISIBLE
                requireView().findViewById<DrawMeLinearLayout>(R.id.linear_losses).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.tv_profit).text =
                    getBaseActivity()!!.currency!!.getMoneyText(
                        remain,
                        true,
                        false,
                        false
                    )
            } else {
                requireView().findViewById<DrawMeLinearLayout>(R.id.linear_losses).visibility =
                    View.VISIBLE
                requireView().findViewById<DrawMeLinearLayout>(R.id.linear_profit).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.tv_losses).text =
                    getBaseActivity()!!.currency!!.getMoneyText(
                        abs(remain),
                        true,
                        false,
                        false
                    )
            }

            onLoadFromServer(progress)
        }
    }

    /**
     * Rebuilds the tree on Dispatchers.Default. Accounts come in parent id order; each gets its
     * subtree sum from getSumCredit, children get a depth from getLevel and are linked to their
     * parent's node, and top-level accounts go under root and into remain. When the warehouse type
     * preference is "2", three more root rows with id 0 are added and also counted in remain.
     */
    suspend fun fillAccountData() = withContext(Dispatchers.Default) {
        // Reset first, so a reload never keeps nodes or totals from the previous fill.
        root.children.clear()
        remain = 0
        node = LinkedHashMap<Long, TreeNode>()
        // Ordering by parent id then id puts every top-level account before the child rows, which
        // need their parent already in node.
        val query = "SELECT `account_Id`, `account_Name`, `account_ParentId` FROM `tbl_Accounts` WHERE `account_Id` NOT IN (1, 2, 3, 8) ORDER BY `account_ParentId` ASC, `account_Id` ASC;"
        val cursor = db?.rawQuery(query, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Once the job is cancelled, later rows are skipped, but the cursor is still
                // walked to the end and closed.
                if (mainJob?.isCancelled == false) {
                    // The sum already includes all descendants, so only top-level sums are added
                    // to remain; adding child sums too would count them twice.
                    val sum = getSumCredit(cursor.getLong(0))
                    // A positive parent id marks a child; any other value is treated as a
                    // top-level account at level 0.
                    if (cursor.getLong(2) > 0) {
                        val level = getLevel(cursor.getLong(0))
                        node[cursor.getLong(0)] = TreeNode(
                            arrayOf(
                                cursor.getLong(0),
                                cursor.getString(1),
                                sum
                            ), level
                        )

                        // A child is linked only if its parent's row was read earlier in this
                        // order; otherwise the node stays in the map but not in the tree.
                        var c = node[cursor.getLong(2)]
                        if (c != null) c.addChild(node[cursor.getLong(0)]!!)
                    } else {
                        // New top-level accounts start expanded unless their id is in remove; the
                        // contains check keeps ids from being added twice over reloads.
                        if (!expended.contains(cursor.getLong(0)) && !remove.contains(cursor.getLong(0)))
                            expended.add(cursor.getLong(0))

                        remain += sum
                        node[cursor.getLong(0)] = TreeNode(
                            arrayOf(
                                cursor.getLong(0),
                                cursor.getString(1),
                                sum
                            ), 0
                        )
                        if (node[cursor.getLong(0)] != null)
                            root.addChild(node[cursor.getLong(0)]!!)
                    }
                }


                cursor.moveToNext()
            }
        }

        cursor?.close()
        // These three rows use id 0 and are added straight under root, each with its own fixed
        // label.
        if (getBaseActivity()!!.helper!!.getPreferences("FinancialWarehouseType") == "2") {
            var sum = getSumCreditFirstInventory()
            root.addChild(TreeNode(arrayOf(0, "موجودی کالا ابتدای دوره", sum), 0))
            remain += sum

            sum = getInventory()
            root.addChild(TreeNode(arrayOf(0, "موجودی کالا پایان دوره", sum), 0))
            remain += sum

            sum = getSumCredit(85)
            root.addChild(TreeNode(arrayOf(0, "کنترل کسری و اضافه کالا", sum), 0))
            remain += sum
        }
    }

    /**
     * Walks up from the account to its ancestors with a recursive query and returns their count,
     * which is the node depth. Account 12 with parent 5, whose parent has no row, yields rows 12
     * and 5, so a count of 2 and level 1; a top-level account yields 0.
     */
    private fun getLevel(accountId: Long): Int {
        var c = 0
        val query = "WITH `name_tree` AS\n" +
                "(\n" +
                "SELECT `account_Id`, `account_ParentId`\n" +
                "FROM `tbl_Accounts`\n" +
                "WHERE `account_Id` = " + accountId + "\n" +
                "UNION ALL\n" +
                "SELECT `c`.`account_Id`, `c`.`account_ParentId`\n" +
                "FROM `tbl_Accounts` `c`\n" +
                "JOIN `name_tree` `p` ON `c`.`account_Id` = `p`.account_ParentId\n" +
                "AND `c`.`account_Id` <> `c`.`account_ParentId`\n" +
                ")\n" +
                "SELECT count(*) FROM `name_tree`"
        val cursor =  db?.rawQuery(query, null)
        if(cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // The count includes the account itself, hence the minus one; if the query gives
                // no rows, level stays 0.
                c = cursor.getInt(0) - 1
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return c
    }

    /**
     * Sums credit minus debit for the account and every descendant, found by a recursive query on
     * account_ParentId. Per-account totals come from a grouped subquery on tbl_Transactions,
     * left-joined so accounts without transactions add nothing, and ifnull turns an empty subtree
     * sum into 0.
     */
    private fun getSumCredit(account: Long): Long {
        var sum: Long = 0
        var query = "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name`" +
                " FROM `tbl_Accounts`" +
                " WHERE `account_Id` = " + account +
                " UNION ALL " +
                "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name`" +
                " FROM `tbl_Accounts` AS `x`" +
                " INNER JOIN `acc` AS `y`" +
                " ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                ") SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc`"
        // The date conditions go inside this subquery, so they filter transactions before grouping
        // and not the account rows.
        var join = " LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` FROM `tbl_Transactions`"
        // The contains check decides between WHERE and AND. With date1 = 100 and date2 = 200 the
        // subquery gets " WHERE trans_Time >= 100 AND trans_Time <= 200"; with only date2 set it
        // gets " WHERE trans_Time <= 200".
        if (date1 > 0) join += if (join.contains("WHERE")) {
            " AND `trans_Time` >= " + date1
        } else {
            " WHERE `trans_Time` >= " + date1
        }
        if (date2 > 0) join += if (join.contains("WHERE")) {
            " AND `trans_Time` <= " + date2
        } else {
            " WHERE `trans_Time` <= " + date2
        }
        query += "$join GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"
        val cursor =  db?.rawQuery(query, null)
        if(cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                sum = cursor.getLong(0)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return sum
    }

    /**
     * Like getSumCredit for the subtree of account 35, but it counts only transactions of the
     * document whose doc_First is 1. Only the upper bound date2 applies; date1 is ignored.
     */
    private fun getSumCreditFirstInventory(): Long {
        var sum: Long = 0

        // The two strings differ only in the trailing trans_Time condition; both end open so the
        // GROUP BY and join below can be appended.
        val join = if(date2 > 0)
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = 35 UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc` LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) AND `trans_Time` <= " + date2
            else
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = 35 UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)) SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc` LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1)"

        val query = "$join GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"

        val cursor =  db?.rawQuery(query, null)
        if(cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                sum = cursor.getLong(0)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return sum
    }


    /**
     * Sums the remaining stock value of every product with product_Type 1 up to date2, counting
     * cart rows with cart_Type 1, 2 or 3 as in and 4, 5 or 6 as out, and only rows whose
     * cart_CartsId is null. Preference values "1" and "2" price the rest layer by layer; any other
     * value uses an average unit price. Negative product values are counted as 0.
     */
    private fun getInventory(): Long {
        var sum: Long = 0

        // Unit prices here are net of the per-unit discount, cast to an integer.
        if(getBaseActivity()!!.helper!!.getPreferences("FinancialWarehouseEvaluationMethod") == "1" || getBaseActivity()!!.helper!!.getPreferences("FinancialWarehouseEvaluationMethod") == "2") {
            // Numbers each product's incoming rows by time then id, ascending for "1" and
            // descending for "2"; rows with a lower number are consumed first by the outgoing
            // amount.
            val select =
                "WITH `OrderedIn` AS (SELECT `cart_ProductId`,\n" +
                        "`cart_Amount`,\n" +
                        "`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER) AS `cart_UnitPrice`,\n" +
                        "row_number()\n" +
                        "OVER (PARTITION BY `cart_ProductId` ORDER BY `cart_Time` " + (if (getBaseActivity()!!.helper!!.getPreferences("FinancialWarehouseEvaluationMethod") == "1") "ASC" else "DESC") + ", `cart_Id` " + (if (getBaseActivity()!!.helper!!.getPreferences("FinancialWarehouseEvaluationMethod") == "1") "ASC" else "DESC") + ") AS `row_num`\n" +
                        "FROM `tbl_Cart`\n" +
                        "WHERE `cart_Type` IN (1, 2, 3)\n" +
                        "AND `cart_CartsId` IS NULL\n" +
                        (if (date2 > 0) " AND `cart_Time` <= $date2\n" else "")

            // RunningTotals walks the numbered rows per product, keeping the cumulative Total and
            // the PrevTotal before each row. Remain keeps rows whose Total exceeds the total out:
            // the whole row if PrevTotal already exceeds it, otherwise only Total minus out.
            // Example: rows 10 at 5 and 10 at 7 with 15 out; the first row has Total 10 and is
            // dropped, the second keeps 20 - 15 = 5 units, so price 35.
            val ordered = select +
                    ")\n" +
                    ", `RunningTotals` AS (SELECT `cart_ProductId`,\n" +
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
                    " `rt`.`row_num` = `oi`.`row_num` - 1)\n" +
                    ", `TotalOut` AS (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) AS `cart_Amount`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (4, 5, 6)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    (if (date2 > 0) " AND `cart_Time` <= $date2\n" else "") +
                            "GROUP BY `cart_ProductId`\n" +
                            "ORDER BY `cart_Time`, `cart_Id`\n" +
                            ")\n" +
                            ", `Remain` AS (SELECT `rt`.`cart_ProductId` AS `id`,\n" +
                            "SUM(CASE\n" +
                            "WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`\n" +
                            "ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END) AS `amount`,\n" +
                            "SUM(CASE\n" +
                            "WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`\n" +
                            "ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END * `cart_UnitPrice`) AS `price`\n" +
                            "FROM `RunningTotals` `rt`\n" +
                            "LEFT JOIN `TotalOut` `out` ON `rt`.`cart_ProductId` = `out`.`cart_ProductId`\n" +
                            "WHERE `rt`.`Total` > coalesce(`out`.`cart_Amount`, 0) GROUP BY `rt`.`cart_ProductId`), `Amount` AS (SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0) AS `amount`\n" +
                            "FROM `tbl_Products` `product`\n" +
                            "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`\n" +
                            "FROM `tbl_Cart`\n" +
                            "WHERE `cart_Type` IN (1, 2, 3)\n" +
                            "AND `cart_CartsId` IS NULL\n" +
                            (if (date2 > 0) " AND `cart_Time` <= $date2\n" else "") +
                                    "GROUP BY `cart_ProductId`) `input`\n" +
                                    "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                                    "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`\n" +
                                    "FROM `tbl_Cart`\n" +
                                    "WHERE `cart_Type` IN (4, 5, 6)\n" +
                                    "AND `cart_CartsId` IS NULL\n" +
                                    (if (date2 > 0) " AND `cart_Time` <= $date2\n" else "") +
                                            "GROUP BY `cart_ProductId`) `output`\n" +
                                            "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                                            ")\n" +
                                            "SELECT `product`.`product_Id`, ifnull(`Remain`.`price`, 0)\n" +
                                            "FROM `tbl_Products` `product`\n" +
                                            "LEFT JOIN `Remain` ON `Remain`.`id` = `product`.`product_Id`\n" +
                                            "LEFT JOIN `Amount` ON `Amount`.`id` = `product`.`product_Id`\n" +
                                            "WHERE `product`.`product_Type` = 1"

            // Each row gives a product id and its remaining value, 0 when the product has no
            // remaining layers.
            val query = "$ordered ORDER BY `product`.`product_Id` DESC;"
            val cursor = db?.rawQuery(query, null)

            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    if (mainJob?.isCancelled == false) {
                        // A negative product value adds nothing, so one product cannot reduce the
                        // total.
                        sum += if (cursor.getLong(1) < 0) 0L else cursor.getLong(1)
                    }
                    cursor.moveToNext()
                }
            }
            cursor?.close()
        }else {
            // Average method: for a product with incoming amount above 0, its value is total
            // incoming value minus average unit price times total outgoing amount; otherwise 0.
            // Example: 10 at 5 and 10 at 7 give total value 120 and average 120 / 20 = 6, so 15
            // out leaves 120 - 90 = 30.
            val join = if (date2 > 0)
                "SELECT `product`.`product_Id`, CASE WHEN `input`.`sum_amount` > 0 THEN ifnull(`input_price`.`total_price`, 0) - (ifnull(`input_avg`.`total_avg`, 0) * ifnull(`output`.`sum_amount`, 0)) ELSE 0 END\n" +
                        "FROM `tbl_Products` `product`\n" +
                        "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                        "ifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *\n" +
                        "`cart_Amount` as INTEGER)), 0) / ifnull(sum(`cart_Amount`), 0) `total_avg`\n" +
                        " FROM `tbl_Cart`\n" +
                        " WHERE `cart_Type` IN (1, 2, 3)\n" +
                        "AND `cart_CartsId` IS NULL\n" +
                        " AND `cart_Time` <= " + date2 + "\n"
            else "SELECT `product`.`product_Id`, CASE WHEN `input`.`sum_amount` > 0 THEN ifnull(`input_price`.`total_price`, 0) - (ifnull(`input_avg`.`total_avg`, 0) * ifnull(`output`.`sum_amount`, 0)) ELSE 0 END\n" +
                        "FROM `tbl_Products` `product`\n" +
                        "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                        "ifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *\n" +
                        "`cart_Amount` as INTEGER)), 0) / ifnull(sum(`cart_Amount`), 0) `total_avg`\n" +
                        " FROM `tbl_Cart`\n" +
                        " WHERE `cart_Type` IN (1, 2, 3)\n" +
                        "AND `cart_CartsId` IS NULL\n"

            // The query is built in pieces that each end inside an open subquery, so the next
            // piece must start with its GROUP BY and ON clause; each piece adds the same date2
            // bound.
            val query = join + " GROUP BY `cart_ProductId`) `input_avg`\n" +
                    "ON `input_avg`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *\n" +
                    "`cart_Amount` as INTEGER)), 0) `total_price`\n" +
                    " FROM `tbl_Cart`\n" +
                    " WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    if (date2 > 0) " AND `cart_Time` <= $date2\n" else ""
            val trans = "$query GROUP BY `cart_ProductId`) `input_price`\n" +
                    "ON `input_price`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(`cart_Amount`), 0) `sum_amount`\n" +
                    " FROM `tbl_Cart`\n" +
                    " WHERE `cart_Type` IN (4, 5, 6)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    if (date2 > 0) " AND `cart_Time` <= $date2\n" else ""
            val query1 = "$trans GROUP BY `cart_ProductId`) `output`\n" +
                    "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(`cart_Amount`), 0) `sum_amount`\n" +
                    " FROM `tbl_Cart`\n" +
                    " WHERE `cart_Type` IN (1,2,3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    if (date2 > 0) " AND `cart_Time` <= $date2\n" else ""

            val query2 = "$query1 GROUP BY `cart_ProductId`) `input`\n" +
                    "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN(SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0) AS `amount`\n" +
                    "FROM `tbl_Products` `product`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    if (date2 > 0) " AND `cart_Time` <= $date2\n" else ""

            val query3 = query2 + "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `input`\n" +
                    "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (4, 5, 6)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    if (date2 > 0) " AND `cart_Time` <= $date2\n" else ""

            val query4 = query3 + "GROUP BY `cart_ProductId`) `output`\n" +
                    "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                    ") `total_amount` ON `total_amount`.`id` = `product`.`product_Id`\n" +
                    "WHere `product`.`product_Type` = 1\n"

            // Read below exactly as in the other branch, with negative values counted as 0.
            val query5 = "$query4 ORDER BY `product`.`product_Id` DESC;"
            val cursor = db?.rawQuery(query5, null)

            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    if (mainJob?.isCancelled == false) {
                        sum += if (cursor.getLong(1) < 0) 0L else cursor.getLong(1)
                    }
                    cursor.moveToNext()
                }
            }
            cursor?.close()
        }

        return sum
    }


    /**
     * Cancelling here makes the fill stop processing rows and skip the UI update when it returns.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_filter, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The filter item reloads the pending dates from the applied ones, so picks from a dialog
     * closed without done are dropped, sets the labels to the dates or their placeholder text, and
     * shows the dialog. Home pops this fragment and returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                // Copying here is what makes the pickers open on the applied range.
                date1temp = date1
                date2temp = date2

                if (date1temp > 0)
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date).text =
                        getBaseActivity()!!.getSolarDateTextShort(date1)
                else
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = "از تاریخ"

                if (date2 > 0)
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text =
                        getBaseActivity()!!.getSolarDateTextShort(date2)
                else
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = "تا تاریخ"

                dialogFilter.show()
            }
            android.R.id.home -> {
                getMFragmentNavigation()!!.popFragment()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }
}
