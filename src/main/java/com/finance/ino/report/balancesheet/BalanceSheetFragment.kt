/*
 * Shows three account trees, for accounts 1, 2 and 3 and all their descendants, each in its own
 * TreeView, with every node's balance computed by SQL over tbl_Accounts and tbl_Transactions and
 * optionally limited to a date range picked in a filter dialog. onAttach builds the dialog and the
 * three trees once, and onViewCreated moves the tree views into their containers and wires the
 * dialog buttons. getData launches a coroutine that runs the three fill methods one after another
 * under a mutex on Dispatchers.Default. It then refreshes the trees, re-expands the ids kept in
 * expended, and writes the two totals. Every sum query reads the shared date1 and date2, where 0
 * means no bound, and the fills write the shared node maps, totals and expended list, so they must
 * not overlap.
 */
package com.finance.ino.report.balancesheet

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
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

/**
 * Fragment whose tree state (roots, node maps, totals, expansion ids) lives in fields that each
 * load clears and rebuilds rather than in locals.
 */
class BalanceSheetFragment : BaseFragment() {

    /**
     * Inflated once in onAttach and reused for every showing of the filter dialog;
     * onOptionsItemSelected rewrites its two date labels before each show.
     */
    internal lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    private lateinit var treeViewAsset: TreeView
    private lateinit var treeViewLiability: TreeView
    private lateinit var treeViewCapital: TreeView
    /**
     * Root nodes live as long as the fragment; each fill clears their children and attaches
     * freshly built top-level nodes.
     */
    private lateinit var rootAsset: TreeNode
    private lateinit var rootLiability: TreeNode
    private lateinit var rootCapital: TreeNode
    /**
     * Maps account id to the node built for it in the current load, so a later row can find its
     * parent node by parent id; replaced by a new map at the start of each fill.
     */
    private lateinit var nodeAsset: LinkedHashMap<Long, TreeNode>
    private lateinit var nodeLiability: LinkedHashMap<Long, TreeNode>
    private lateinit var nodeCapital: LinkedHashMap<Long, TreeNode>
    /**
     * Set from the top-level row of each fill; the liabilities and capital totals are shown added
     * together beside the assets total.
     */
    private var totalAssets: Long = 0
    private var totalLiabilities: Long = 0
    private var totalCapital: Long = 0

    /**
     * Cancelled at the start of each getData and in onPause; the fill loops and getInventory poll
     * isCancelled per row and skip the rest of the rows once it is true.
     */
    private var mainJob: Job? = null
    private val loadMutex = Mutex()

    /**
     * Account ids to expand after each load; the fills add top-level accounts and their direct
     * children, and the same list is replayed against all three node maps.
     */
    val expended: ArrayList<Long> = ArrayList()
    /**
     * Ids that fillAssetData must not add to expended on its own; no other method here reads it.
     */
    val remove: ArrayList<Long> = ArrayList()

    /**
     * Active date bounds used by every sum query: date1 is the lower bound and date2 the upper
     * one, and 0 leaves that side open.
     */
    private var date1: Long = 0
    private var date2: Long = 0
    /**
     * Working copies edited while the filter dialog is open; only btn_done copies them into date1
     * and date2, so dismissing the dialog any other way leaves the active filter unchanged.
     */
    var date1temp: Long = 0
    var date2temp: Long = 0

    /**
     * Creates the filter dialog and the three TreeViews here rather than in onCreateView, so they
     * survive view recreation; each tree gets its own BalanceSheetNodeViewFactory holding this
     * fragment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Needed for onCreateOptionsMenu to be called, which adds the filter action.
        setHasOptionsMenu(true)

        var builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)

        dialogFilter = builder.create()

        rootAsset = TreeNode.root()
        treeViewAsset = TreeView(rootAsset, context, BalanceSheetNodeViewFactory(context, this@BalanceSheetFragment))
        rootLiability = TreeNode.root()
        treeViewLiability = TreeView(rootLiability, context, BalanceSheetNodeViewFactory(context, this@BalanceSheetFragment))
        rootCapital = TreeNode.root()
        treeViewCapital = TreeView(rootCapital, context, BalanceSheetNodeViewFactory(context, this@BalanceSheetFragment))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_balance_sheet, container, false);
    }

    /**
     * Sets up the toolbar, then places the long-lived tree views into this view's containers and
     * hooks the dialog's buttons to this fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pushes the app bar down by the status bar height so the toolbar sits below it.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.getStatusBarHeight(), 0, 0)

        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "ترازنامه (بیلان)"

        // The tree views outlive the view hierarchy, so on a recreated view they may still belong
        // to the old container; Android's addView throws if a child already has a parent, hence
        // the removal first.
        if (treeViewAsset.view.parent != null) {
            val parent = treeViewAsset.view.parent as ViewGroup
            parent.removeView(treeViewAsset.view)
        }
        if (treeViewLiability.view.parent != null) {
            val parent = treeViewLiability.view.parent as ViewGroup
            parent.removeView(treeViewLiability.view)
        }
        if (treeViewCapital.view.parent != null) {
            val parent = treeViewCapital.view.parent as ViewGroup
            parent.removeView(treeViewCapital.view)
        }

        treeViewAsset.view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.findViewById<RelativeLayout>(R.id.container_asset)
            .addView(treeViewAsset.view)
        treeViewLiability.view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.findViewById<RelativeLayout>(R.id.container_liability)
            .addView(treeViewLiability.view)
        treeViewCapital.view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // After this, nested scrolling is switched off on each tree's view, which is cast to
        // RecyclerView, so TreeView.view must stay a RecyclerView.
        view.findViewById<RelativeLayout>(R.id.container_capital)
            .addView(treeViewCapital.view)

        (treeViewAsset.view as RecyclerView).isNestedScrollingEnabled = false
        (treeViewLiability.view as RecyclerView).isNestedScrollingEnabled = false
        (treeViewCapital.view as RecyclerView).isNestedScrollingEnabled = false

        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2)
            .setOnClickListener(DateTwoClickListener(this@BalanceSheetFragment))
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date)
            .setOnClickListener(DateOneClickListener(this@BalanceSheetFragment))
        // Commits the dates picked in the dialog and reloads with the progress bars shown.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    date1 = date1temp
                    date2 = date2temp

                    getData(true)
                    dialogFilter.dismiss()
                }
            })
        // Clears both bounds to 0, which drops every date condition from the sum queries, then
        // reloads.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    date1 = 0
                    date2 = 0

                    getData(true)
                    dialogFilter.dismiss()
                }
            })
    }

    override fun onResume() {
        super.onResume()

        // Each resume triggers a reload; onLoadData below is this fragment's path into getData.
        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // getData calls requireView, which throws when there is no view, so loads that arrive
        // without a view are dropped.
        if (view == null)
            return

        getData(progress)
    }

    /**
     * Starts a full reload of all three trees; progress only controls whether the bars are shown
     * at the start, since they are hidden again after every load.
     */
    fun getData(progress: Boolean) {

        if (progress) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar_asset).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progress_bar_liability).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progress_bar_capital).visibility = View.VISIBLE
        }
        // The three fills run one after another on Dispatchers.Default. They all write into
        // expended and the totals, so they must not overlap with each other, nor with an earlier
        // load's fills, which the lock lets finish first.
        mainJob?.cancel()
        // A new MainScope per call, so the body runs on the main thread and only the fills switch
        // to Dispatchers.Default; withLock releases the mutex even when the job is cancelled.
        mainJob = MainScope().launch {
            loadMutex.withLock {
                fillAssetData()
                fillLiabilityData()
                fillCapitalData()
            }

            // The fills can finish after the view is destroyed; without this check, requireView
            // below would throw.
            if (view == null)
                return@launch

            requireView().findViewById<ProgressBar>(R.id.progress_bar_asset).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progress_bar_liability).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progress_bar_capital).visibility = View.GONE

            // New TreeNode objects are built on every load, so expansion has to be applied again
            // by id after the refresh.
            treeViewAsset.refreshTreeView()
            treeViewLiability.refreshTreeView()
            treeViewCapital.refreshTreeView()

            // Each id is looked up in this tree's map and skipped if absent or already expanded,
            // so one shared list can drive all three trees.
            for (i in 0 until expended.size) {
                val parentId = expended[i]
                if (nodeAsset[parentId] != null && !nodeAsset[parentId]!!.isExpanded)
                    treeViewAsset.expandNode(nodeAsset[parentId]!!)
            }
            for (i in 0 until expended.size) {
                val parentId = expended[i]
                if (nodeLiability[parentId] != null && !nodeLiability[parentId]!!.isExpanded)
                    treeViewLiability.expandNode(nodeLiability[parentId]!!)
            }
            for (i in 0 until expended.size) {
                val parentId = expended[i]
                if (nodeCapital[parentId] != null && !nodeCapital[parentId]!!.isExpanded)
                    treeViewCapital.expandNode(nodeCapital[parentId]!!)
            }

            // Assets are shown alone, while the second label shows liabilities and capital added
            // together, e.g. 4000 + 6200 = 10200.
            requireView().findViewById<TextView>(R.id.tv_end_total_assets).text =
                baseActivity!!.currency!!.getMoneyText(totalAssets, true, true, false)
            requireView().findViewById<TextView>(R.id.tv_end_total_liabilities_capital).text =
                baseActivity!!.currency!!.getMoneyText(totalLiabilities + totalCapital, true, true, false)

            onLoadFromServer(progress)
        }
    }

    /**
     * Builds the asset tree from account 1 and its descendants, each node showing debit minus
     * credit over its whole subtree for the active dates. When FinancialWarehouseType is "2",
     * account 35 shows the computed inventory instead, and account 1 swaps 35's ledger balance for
     * it: with getSumDebit(1) = 1000, getSumDebit(35) = 200 and inventory = 350, account 1 shows
     * 1150 and account 35 shows 350; no other node is adjusted.
     */
    private suspend fun fillAssetData() = withContext(Dispatchers.Default) {
        val preferenceType = baseActivity!!.helper!!.getPreferences("FinancialWarehouseType")
        // Evaluated once before the loop; this runs the whole inventory query whatever the
        // preference, even though only the "2" branch uses it.
        val inventory = getInventory
        rootAsset.children.clear()
        nodeAsset = LinkedHashMap()
        // The recursive CTE walks down from account 1 through parent ids; ORDER BY groups the rows
        // by parent id, so a child is linked only if its parent's node already exists when the
        // child's row is read.
        var account: Cursor? =
            BaseActivity.db?.rawQuery("WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                    "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` " +
                    "WHERE `account_Id` = 1 " +
                    "UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` " +
                    "FROM `tbl_Accounts` AS `x` " +
                    "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                    ")\n" +
                    "SELECT `account_Id`, `account_Name`, `account_ParentId` FROM `acc` " +
                    "ORDER BY `account_ParentId` ASC, `account_Id` ASC;", null)

        if (account != null && account.count > 0) {
            if (account.moveToFirst()) {
                while (!account.isAfterLast) {
                    // A cancelled job still advances the cursor to the end but builds no further
                    // nodes.
                    if (mainJob?.isCancelled == false) {
                        var sum: Long = getSumDebit(account.getLong(0))
                        if (preferenceType == "2") {
                            if (account.getLong(0) == 1L)
                                sum += inventory - getSumDebit(35)
                            else if (account.getLong(0) == 35L)
                                sum = inventory
                        }

                        // Rows with a positive parent id become inner nodes; the else branch
                        // handles the starting row, whose parent id is not positive.
                        if (account.getLong(2) > 0) {
                            // Direct children of account 1 are expanded by default unless listed
                            // in remove; contains keeps repeated loads from adding the same id
                            // twice.
                            if (account.getLong(2) == 1L) {
                                if (!expended.contains(account.getLong(0)) && !remove.contains(account.getLong(0)))
                                    expended.add(account.getLong(0))
                            }

                            // One extra query per row to find the node's depth.
                            val level = getLevel(account.getLong(0))

                            // Node content is the triple account id, name and balance, plus the
                            // depth from getLevel.
                            nodeAsset[account.getLong(0)] = TreeNode(
                                arrayOf(
                                    account.getLong(0),
                                    account.getString(1),
                                    sum
                                ), level
                            )
                            // The safe call leaves the node unattached when its parent's node has
                            // not been built yet.
                            nodeAsset[account.getLong(2)]?.addChild(nodeAsset[account.getLong(0)]!!)
                        } else {
                            if (!expended.contains(account.getLong(0)) && !remove.contains(account.getLong(0)))
                                expended.add(account.getLong(0))

                            // The total is the top row's subtree balance, so it already includes
                            // the inventory adjustment above.
                            totalAssets = sum

                            nodeAsset[account.getLong(0)] = TreeNode(
                                arrayOf(
                                    account.getLong(0),
                                    account.getString(1),
                                    sum
                                ), 0
                            )
                            if (nodeAsset[account.getLong(0)] != null)
                                rootAsset.addChild(nodeAsset[account.getLong(0)]!!)
                        }
                    }

                    account.moveToNext()
                }
            }
        }
        account?.close()
    }

    /**
     * Same walk as fillAssetData but starting from account 2, using credit minus debit and no
     * inventory handling.
     */
    private suspend fun fillLiabilityData() = withContext(Dispatchers.Default) {
        rootLiability.children.clear()
        nodeLiability = LinkedHashMap()
        var account: Cursor? =
            BaseActivity.db?.rawQuery("WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                    "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` " +
                    "WHERE `account_Id` = 2 " +
                    "UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` " +
                    "FROM `tbl_Accounts` AS `x` " +
                    "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                    ")\n" +
                    "SELECT `account_Id`, `account_Name`, `account_ParentId` FROM `acc` " +
                    "ORDER BY `account_ParentId` ASC, `account_Id` ASC;", null)

        if (account != null && account.count > 0) {
            if (account.moveToFirst()) {
                while (!account.isAfterLast) {
                    if (mainJob?.isCancelled == false) {
                        val sum: Long = getSumCredit(account.getLong(0))

                        if (account.getLong(2) > 0) {
                            if (account.getLong(2) == 2L) {
                                // Adds account 2's direct children and account 2 itself to
                                // expended without the contains and remove checks that
                                // fillAssetData applies.
                                expended.add(account.getLong(0))
                            }

                            val level = getLevel(account.getLong(0))

                            nodeLiability[account.getLong(0)] = TreeNode(
                                arrayOf(
                                    account.getLong(0),
                                    account.getString(1),
                                    sum
                                ), level
                            )
                            nodeLiability[account.getLong(2)]?.addChild(nodeLiability[account.getLong(0)]!!)
                        } else {
                            expended.add(account.getLong(0))

                            totalLiabilities = sum

                            nodeLiability[account.getLong(0)] = TreeNode(
                                arrayOf(
                                    account.getLong(0),
                                    account.getString(1),
                                    sum
                                ), 0
                            )
                            if (nodeLiability[account.getLong(0)] != null)
                                rootLiability.addChild(nodeLiability[account.getLong(0)]!!)
                        }
                    }

                    account.moveToNext()
                }
            }
        }
        account?.close()
    }

    /**
     * Same walk starting from account 3 with credit minus debit, except that the top node and
     * totalCapital also include income. E.g. getSumCredit(3) = 5000 and income = 1200 give a top
     * node and total of 6200.
     */
    private suspend fun fillCapitalData() = withContext(Dispatchers.Default) {
        // Computed before the roots are touched; it runs its own queries, plus inventory queries
        // when the preference is "2".
        val income = getIncome
        rootCapital.children.clear()
        nodeCapital = LinkedHashMap()
        var account: Cursor? =
            BaseActivity.db?.rawQuery("WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                    "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` " +
                    "WHERE `account_Id` = 3 " +
                    "UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` " +
                    "FROM `tbl_Accounts` AS `x` " +
                    "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                    ")\n" +
                    "SELECT `account_Id`, `account_Name`, `account_ParentId` FROM `acc` " +
                    "ORDER BY `account_ParentId` ASC, `account_Id` ASC;", null)

        if (account != null && account.count > 0) {
            if (account.moveToFirst()) {
                while (!account.isAfterLast) {
                    if (mainJob?.isCancelled == false) {
                        val sum: Long = getSumCredit(account.getLong(0))

                        if (account.getLong(2) > 0) {
                            if (account.getLong(2) == 3L) {
                                expended.add(account.getLong(0))
                            }

                            val level = getLevel(account.getLong(0))

                            nodeCapital[account.getLong(0)] = TreeNode(
                                arrayOf(
                                    account.getLong(0),
                                    account.getString(1),
                                    sum
                                ), level
                            )
                            nodeCapital[account.getLong(2)]?.addChild(nodeCapital[account.getLong(0)]!!)
                        } else {
                            expended.add(account.getLong(0))

                            // Only the top node gets income added; its children keep their plain
                            // ledger balances, and the extra node appended below shows the
                            // difference.
                            totalCapital = sum + income

                            nodeCapital[account.getLong(0)] = TreeNode(
                                arrayOf(
                                    account.getLong(0),
                                    account.getString(1),
                                    totalCapital
                                ), 0
                            )
                            if (nodeCapital[account.getLong(0)] != null)
                                rootCapital.addChild(nodeCapital[account.getLong(0)]!!)
                        }
                    }

                    account.moveToNext()
                }
            }
        }
        account?.close()
        // After all real children, appends a synthetic level-1 node with id -1 carrying the income
        // amount; the safe call skips it when node 3 was never built, e.g. on a cancelled load.
        nodeCapital[3]?.addChild(
            TreeNode(
                arrayOf(
                    -1,
                    "سود یا زیان",
                    income
                ), 1
            )
        )
    }

    /**
     * Credit minus debit over account 35's subtree, counting only transactions of the document
     * flagged doc_First = 1 and, when set, up to date2; date1 is not applied. It returns 0 when
     * nothing matches, through ifnull.
     */
    private fun getSumCreditFirstInventory(): Long {
        var select: String =
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                    "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` " +
                    "WHERE `account_Id` = 35 " +
                    "UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` " +
                    "FROM `tbl_Accounts` AS `x` " +
                    "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                    ") SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc` " +
                    "LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` FROM `tbl_Transactions` " +
                    "WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1)"

        // Appended inside the subquery's WHERE, which already holds the document condition, so AND
        // is right here.
        if (date2 > 0) {
            select += " AND `trans_Time` <= ${this.date2}"
        }

        select += " GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"

        var account: Cursor? = BaseActivity.db?.rawQuery(select, null)

        var sum: Long = 0
        if (account != null && account.count > 0) {
            if (account.moveToFirst()) {
                while (!account.isAfterLast) {
                    // The aggregate yields a single row, so the loop just reads that one value.
                    sum = account.getLong(0)

                    account.moveToNext()
                }
            }
        }
        account?.close()

        return sum
    }

    // Stock value: layered by purchase order for methods "1" (ascending) and "2" (descending), averaged otherwise
    private val getInventory: Long
        get() {
            // For methods "1" and "2", each inward cart row (types 1–3, not part of a cart group,
            // up to date2) forms a layer priced at unit price minus per-unit discount, numbered
            // per product by time and id, ascending for "1" and descending for "2". RunningTotals
            // accumulates quantity per product, and TotalOut is the outward quantity (types 4–6)
            // consumed from the first layers in that order. For example, layers 10@5 then 10@7
            // with 12 out leave 8 of the second layer, worth 56, under "1"; under "2" the order
            // flips and 8@5 = 40 remains.
            var select: String

            val preferenceOutwardEvaluationMethod =
                baseActivity!!.helper!!.getPreferences("FinancialWarehouseEvaluationMethod")
            // Any other value, including an empty or missing preference, takes the averaging
            // branch below.
            if (preferenceOutwardEvaluationMethod == "1" || preferenceOutwardEvaluationMethod == "2") {
                select = "WITH `OrderedIn` AS (SELECT `cart_ProductId`," +
                        "`cart_Amount`," +
                        "`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER) AS `cart_UnitPrice`," +
                        "row_number() " +
                        "OVER (PARTITION BY `cart_ProductId` ORDER BY `cart_Time` " + (if (preferenceOutwardEvaluationMethod == "1") "ASC" else "DESC") +
                        ", `cart_Id` " + (if (preferenceOutwardEvaluationMethod == "1") "ASC" else "DESC") + ") AS `row_num`\n" +
                        "FROM `tbl_Cart`\n" +
                        "WHERE `cart_Type` IN (1, 2, 3)\n" +
                        "AND `cart_CartsId` IS NULL\n"
                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += ")\n" +
                        ", `RunningTotals` AS (SELECT `cart_ProductId`," +
                        "`cart_Amount`," +
                        "`cart_UnitPrice`," +
                        "`cart_Amount` AS `Total`," +
                        "0 AS `PrevTotal`," +
                        "`row_num`\n" +
                        " FROM `OrderedIn`\n" +
                        " WHERE `row_num` = 1\n" +
                        " UNION ALL\n" +
                        " SELECT `rt`.`cart_ProductId`," +
                        "`oi`.`cart_Amount`," +
                        "`oi`.`cart_UnitPrice`," +
                        "`rt`.`Total` + `oi`.`cart_Amount`," +
                        "`rt`.`Total`," +
                        "`oi`.`row_num`\n" +
                        " FROM `RunningTotals` `rt`\n" +
                        "INNER JOIN `OrderedIn` `oi` ON `rt`.`cart_ProductId` = `oi`.`cart_ProductId` AND\n" +
                        " `rt`.`row_num` = `oi`.`row_num` - 1)\n" +
                        ", `TotalOut` AS (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) AS `cart_Amount`\n" +
                        "FROM `tbl_Cart`\n" +
                        "WHERE `cart_Type` IN (4, 5, 6)\n" +
                        "AND `cart_CartsId` IS NULL\n"

                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += "GROUP BY `cart_ProductId`\n" +
                        "ORDER BY `cart_Time`, `cart_Id`\n" +
                        ")\n" +
                        ", `Remain` AS (SELECT `rt`.`cart_ProductId` AS `id`," +
                        "\nSUM(CASE\n" +
                        "WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`\n" +
                        "ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END) AS `amount`," +
                        "\nSUM(CASE\n" +
                        "WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`\n" +
                        "ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END * `cart_UnitPrice`) AS `price`\n" +
                        "FROM `RunningTotals` `rt`\n" +
                        "LEFT JOIN `TotalOut` `out` ON `rt`.`cart_ProductId` = `out`.`cart_ProductId`\n" +
                        "WHERE `rt`.`Total` > coalesce(`out`.`cart_Amount`, 0) " +
                        "GROUP BY `rt`.`cart_ProductId`), " +
                        "`Amount` AS (SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0) AS `amount`\n" +
                        "FROM `tbl_Products` `product`\n" +
                        "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`\n" +
                        "FROM `tbl_Cart`\n" +
                        "WHERE `cart_Type` IN (1, 2, 3)\n" +
                        "AND `cart_CartsId` IS NULL\n"

                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += "GROUP BY `cart_ProductId`) `input`\n" +
                        "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                        "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`\n" +
                        "FROM `tbl_Cart`\n" +
                        "WHERE `cart_Type` IN (4, 5, 6)\n" +
                        "AND `cart_CartsId` IS NULL\n"

                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += "GROUP BY `cart_ProductId`) `output`\n" +
                        "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                        ")\n" +
                        "SELECT `product`.`product_Id`, ifnull(`Remain`.`price`, 0)\n" +
                        "FROM `tbl_Products` `product`\n" +
                        "LEFT JOIN `Remain` ON `Remain`.`id` = `product`.`product_Id`\n" +
                        "LEFT JOIN `Amount` ON `Amount`.`id` = `product`.`product_Id`\n" +
                        "WHERE `product`.`product_Type` = 1"
            } else {
                // Averaging branch: total inward cost minus average unit cost times outward
                // quantity, and 0 for products with no inward quantity. The average is an integer
                // division, e.g. inward 10@5 and 10@7 give 120 / 20 = 6, so 12 out leaves 120 − 72
                // = 48.
                select = "SELECT `product`.`product_Id`, CASE WHEN `input`.`sum_amount` > 0 THEN ifnull(`input_price`.`total_price`, 0) - (ifnull(`input_avg`.`total_avg`, 0) * ifnull(`output`.`sum_amount`, 0)) ELSE 0 END\n" +
                        "FROM `tbl_Products` `product`\n" +
                        "LEFT JOIN (SELECT `cart_ProductId`," +
                        "\nifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *" +
                        "\n`cart_Amount` as INTEGER)), 0) / ifnull(sum(`cart_Amount`), 0) `total_avg`\n" +
                        " FROM `tbl_Cart`\n" +
                        " WHERE `cart_Type` IN (1, 2, 3)" +
                        "\nAND `cart_CartsId` IS NULL\n"

                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += " GROUP BY `cart_ProductId`) `input_avg`" +
                        "\nON `input_avg`.`cart_ProductId` = `product`.`product_Id`" +
                        "\nLEFT JOIN (SELECT `cart_ProductId`," +
                        "\nifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *" +
                        "\n`cart_Amount` as INTEGER)), 0) `total_price`\n" +
                        " FROM `tbl_Cart`\n" +
                        " WHERE `cart_Type` IN (1, 2, 3)" +
                        "\nAND `cart_CartsId` IS NULL\n"

                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += " GROUP BY `cart_ProductId`) `input_price`" +
                        "\nON `input_price`.`cart_ProductId` = `product`.`product_Id`" +
                        "\nLEFT JOIN (SELECT `cart_ProductId`," +
                        "\nifnull(sum(`cart_Amount`), 0) `sum_amount`\n" +
                        " FROM `tbl_Cart`\n" +
                        " WHERE `cart_Type` IN (4, 5, 6)\n" +
                        "AND `cart_CartsId` IS NULL\n"

                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += " GROUP BY `cart_ProductId`) `output`" +
                        "\nON `output`.`cart_ProductId` = `product`.`product_Id`" +
                        "\nLEFT JOIN (SELECT `cart_ProductId`," +
                        "\nifnull(sum(`cart_Amount`), 0) `sum_amount`\n" +
                        " FROM `tbl_Cart`\n" +
                        " WHERE `cart_Type` IN (1,2,3)\n" +
                        "AND `cart_CartsId` IS NULL\n"

                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += " GROUP BY `cart_ProductId`) `input`" +
                        "\nON `input`.`cart_ProductId` = `product`.`product_Id`" +
                        "\nLEFT JOIN(SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0) AS `amount`\n" +
                        "FROM `tbl_Products` `product`\n" +
                        "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`\n" +
                        "FROM `tbl_Cart`\n" +
                        "WHERE `cart_Type` IN (1, 2, 3)\n" +
                        "AND `cart_CartsId` IS NULL\n"

                // Only date2 is applied throughout, so inventory is valued as of the end date and
                // never from a start date.
                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += "AND `cart_CartsId` IS NULL\n" +
                        "GROUP BY `cart_ProductId`) `input`\n" +
                        "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                        "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`\n" +
                        "FROM `tbl_Cart`\n" +
                        "WHERE `cart_Type` IN (4, 5, 6)\n" +
                        "AND `cart_CartsId` IS NULL\n"

                if (date2 > 0) {
                    select += " AND `cart_Time` <= $date2\n"
                }

                select += "GROUP BY `cart_ProductId`) `output`\n" +
                        "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                        ") `total_amount` ON `total_amount`.`id` = `product`.`product_Id`\n" +
                        "WHere `product`.`product_Type` = 1\n"
            }

            select += " ORDER BY `product`.`product_Id` DESC;"

            // Only rows for products with product_Type = 1 are returned, one value per product.
            var account: Cursor? =
                BaseActivity.db?.rawQuery(select, null)

            var sumInventory: Long = 0
            if (account != null && account.count > 0) {
                if (account.moveToFirst()) {
                    while (!account.isAfterLast) {
                        if (mainJob?.isCancelled == false) {
                            var sum = account.getLong(1)

                            // A negative product value counts as 0, e.g. averaging with 10 in at 6
                            // and 15 out gives 60 − 90 = −30, which adds nothing.
                            if (sum < 0)
                                sum = 0

                            sumInventory += sum
                        }

                        account.moveToNext()
                    }
                }
            }
            account?.close()

            return sumInventory
        }

    /**
     * Adds getSumCredit over every top-level account (parent id 0) other than 1, 2, 3 and 8. Each
     * call already covers the whole subtree, which is why child rows, though still queried, are
     * not added. With FinancialWarehouseType "2" it further adds the opening-document credit of
     * account 35, the inventory value and getSumCredit(85), e.g. 800 − 200 + 350 + 50 = 1000.
     */
    private val getIncome: Long
        get() {
            var account: Cursor? =
                BaseActivity.db?.rawQuery(
                    "SELECT `account_Id`, `account_Name`, `account_ParentId` FROM `tbl_Accounts` " +
                            "WHERE `account_Id` NOT IN (1, 2, 3, 8) " +
                            "ORDER BY `account_ParentId` ASC, `account_Id` ASC;", null)

            var totalInventoryInit: Long = 0
            if (account != null && account.count > 0) {
                if (account.moveToFirst()) {
                    while (!account.isAfterLast) {
                        if (mainJob?.isCancelled == false) {
                            // Runs for every row, but the result is kept only for rows whose
                            // parent id is 0.
                            val sum: Long = getSumCredit(account.getLong(0))

                            if (account.getLong(2) == 0L) {
                                totalInventoryInit += sum
                            }
                        }

                        account.moveToNext()
                    }
                }
            }
            account?.close()

            val preferenceType =
                baseActivity!!.helper!!.getPreferences("FinancialWarehouseType")
            if (preferenceType == "2") {
                // getInventory here runs the full inventory query again, separately from the call
                // in fillAssetData.
                return totalInventoryInit + getSumCreditFirstInventory() + getInventory + getSumCredit(85)
            }
            return totalInventoryInit
        }

    /**
     * Walks upward from the account through parent ids and counts the rows. Depth is that count
     * minus one, e.g. 40 → 5 → 1 with no parent row for 1 gives 3 rows and level 2. A missing
     * account gives −1, and a row that is its own parent ends the walk.
     */
    private fun getLevel(accountId: Long): Int {
        val strSQL = "WITH `name_tree` AS\n" +
                "(\n" +
                "SELECT `account_Id`, `account_ParentId`\n" +
                "FROM `tbl_Accounts`\n" +
                "WHERE `account_Id` = $accountId\n" +
                "UNION ALL\n" +
                "SELECT `c`.`account_Id`, `c`.`account_ParentId`\n" +
                "FROM `tbl_Accounts` `c`\n" +
                "JOIN `name_tree` `p` ON `c`.`account_Id` = `p`.account_ParentId\n" +
                "AND `c`.`account_Id` <> `c`.`account_ParentId`\n" +
                ")\n" +
                "SELECT count(*) FROM `name_tree`"

        val cursor: Cursor? = BaseActivity.db?.rawQuery(strSQL, null)
        var level = 0
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                level = cursor.getInt(0) - 1

                cursor.moveToNext()
            }
        }

        cursor?.close()

        return level
    }

    /**
     * Debit minus credit summed over the account and all its descendants, for transactions within
     * the active date bounds; accounts without transactions contribute 0 via the LEFT JOIN and
     * ifnull.
     */
    private fun getSumDebit(account: Long): Long {
        var select: String =
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                    "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` " +
                    "WHERE `account_Id` = $account " +
                    "UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` " +
                    "FROM `tbl_Accounts` AS `x` " +
                    "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                    ") SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc`"

        var join: String =
            " LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) AS `sum` FROM `tbl_Transactions`"

        // The base join text has no WHERE, so the first bound present opens the clause and the
        // second adds AND, e.g. both set give WHERE trans_Time >= date1 AND trans_Time <= date2.
        if (date1 > 0) {
            join += (if (join.contains("WHERE")) " AND `trans_Time` >= ${this.date1}" else " WHERE `trans_Time` >= ${this.date1}")
        }

        if (date2 > 0) {
            join += (if (join.contains("WHERE")) " AND `trans_Time` <= ${this.date2}" else " WHERE `trans_Time` <= ${this.date2}")
        }

        select += join
        // Grouping per account happens inside the subquery; the outer sum then adds those
        // per-account results across the subtree.
        select += " GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"

        var account: Cursor? = BaseActivity.db?.rawQuery(select, null)

        var sum: Long = 0
        if (account != null && account.count > 0) {
            if (account.moveToFirst()) {
                while (!account.isAfterLast) {
                    sum = account.getLong(0)

                    account.moveToNext()
                }
            }
        }
        account?.close()

        return sum
    }

    /**
     * Mirror of getSumDebit with credit minus debit, the sign used for liabilities, capital and
     * income.
     */
    private fun getSumCredit(account: Long): Long {
        var select: String =
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`) AS (" +
                    "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` " +
                    "WHERE `account_Id` = $account " +
                    "UNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` " +
                    "FROM `tbl_Accounts` AS `x` " +
                    "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                    ") SELECT ifnull(sum(`trans`.`sum`), 0) FROM `acc`"

        var join: String =
            " LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Credit`), 0) - ifnull(sum(`trans_Debit`), 0)) AS `sum` FROM `tbl_Transactions`"

        if (date1 > 0) {
            join += (if (join.contains("WHERE")) " AND `trans_Time` >= ${this.date1}" else " WHERE `trans_Time` >= ${this.date1}")
        }

        if (date2 > 0) {
            join += (if (join.contains("WHERE")) " AND `trans_Time` <= ${this.date2}" else " WHERE `trans_Time` <= ${this.date2}")
        }

        select += join
        select += " GROUP BY `trans_AccountId`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"

        var account: Cursor? = BaseActivity.db?.rawQuery(select, null)

        var sum: Long = 0
        if (account != null && account.count > 0) {
            if (account.moveToFirst()) {
                while (!account.isAfterLast) {
                    sum = account.getLong(0)

                    account.moveToNext()
                }
            }
        }
        account?.close()

        return sum
    }

    /**
     * Stops an in-flight load when the fragment pauses; onResume starts a new one.
     */
    override fun onPause() {
        super.onPause()

        mainJob?.cancel()
    }

    /**
     * Adds the filter action handled in onOptionsItemSelected; requires the setHasOptionsMenu call
     * in onAttach.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_filter, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow enabled in onViewCreated pops this fragment through the navigation
                // helper.
                mFragmentNavigation!!.popFragment()
                return true
            }
            R.id.action_filter -> {
                // Starts the dialog from the active filter, so reopening it shows the current
                // bounds and a cancelled edit leaves no trace.
                date1temp = date1
                date2temp = date2

                // A bound of 0 shows the placeholder label instead of a formatted date.
                if (date1temp > 0) {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date).text =
                        baseActivity!!.getSolarDateTextShort(date1)
                } else {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date).text =
                        "از تاریخ"
                }
                if (date2 > 0) {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text =
                        baseActivity!!.getSolarDateTextShort(date2)
                } else {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text =
                        "تا تاریخ"
                }

                dialogFilter.show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Returns a fragment with an empty argument bundle; all state is built in onAttach and
         * loaded on resume.
         */
        fun newInstance(): BalanceSheetFragment {
            val args = Bundle()

            val fragment = BalanceSheetFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
