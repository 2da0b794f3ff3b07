/*
 * Builds a trial balance screen: a tree of accounts read from the shared SQLite database, where
 * each row carries a balance split into debit or credit plus total debit and credit columns,
 * followed by a totals row. onAttach creates the filter dialog, the tree and its layout manager
 * once. onViewCreated wires the toolbar, the header elevation and the date filter dialog. Each
 * load goes through getData, which holds a mutex around fillAccountData on a background
 * dispatcher, then refreshes the tree and re-expands remembered nodes on the main thread.
 * fillAccountData rebuilds root and node from scratch, asking getLevel and the three sum helpers
 * about each account. The applied bounds date1 and date2 narrow every sum, while date1temp and
 * date2temp hold dialog picks until the done button copies them over.
 */
package com.finance.ino.report.trialbalance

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
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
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

import kotlin.math.abs

class TrialBalanceFragment : BaseFragment() {
    /**
     * Created once in onAttach and kept across view recreation; every fillAccountData run clears
     * root's children and refills them.
     */
    private lateinit var treeView: TreeView
    /**
     * Maps each account id to its tree node; replaced with a fresh map at the start of each
     * fillAccountData and read afterwards by getData to re-expand nodes.
     */
    private lateinit var node: LinkedHashMap<Long, TreeNode>
    private lateinit var root: TreeNode
    private lateinit var dialogFilter: AlertDialog
    private lateinit var dialogViewFilter: View
    /**
     * Applied lower bound on trans_Time for all three sum queries; 0 means no lower bound.
     */
    private var date1: Long = 0
    /**
     * Lower bound picked in the dialog but not yet applied; only the done button copies it into
     * date1.
     */
    var date1temp: Long = 0
    /**
     * Applied upper bound on trans_Time, inclusive; 0 means no upper bound.
     */
    private var date2: Long = 0
    var date2temp: Long = 0
    /**
     * Nullable but set in onAttach before any view exists; the code below dereferences it with !!.
     */
    var manager : LinearLayoutManager? = null

    /**
     * Ids of accounts whose nodes getData re-expands after each refresh; fillAccountData appends
     * every account id found in neither list, so by default each loaded account ends up here.
     */
    val expended: ArrayList<Long> = arrayListOf()
    /**
     * Ids that fillAccountData keeps out of expended; this class only reads it.
     */
    val remove: ArrayList<Long> = arrayListOf()

    companion object {
        // Returns a fragment with an empty argument bundle; no argument is read anywhere in this
        // class.
        fun newInstance(): TrialBalanceFragment {
            val args = Bundle()
            val fragment = TrialBalanceFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The dialog, tree and layout manager are built here rather than in onCreateView, so they
     * outlive the fragment's view and onViewCreated must re-parent the tree's view.
     * setHasOptionsMenu is needed for onCreateOptionsMenu to be called.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            context,
            R.style.MyDialogTheme
        )
        dialogViewFilter =
            View.inflate(context, R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()
        root = TreeNode.root()
        treeView = TreeView(root, context, TrialBalanceNodeViewFactory(context, this))
        manager = LinearLayoutManager(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trial_balance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equal to the status bar height keeps the toolbar below it; baseActivity must
        // be non-null here and in the listeners below.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (view.findViewById<TextView>(R.id.toolbar_title)).text = "تراز آزمایشی"
        // The tree view survives from an earlier view instance, and a view can have only one
        // parent, so it is detached from the old container first; without this addView would throw
        // IllegalStateException.
        if (treeView.view.parent != null) {
            (treeView.view.parent as ViewGroup).removeView(treeView.view)
        }
        // -1 is MATCH_PARENT for both width and height.
        treeView.view.layoutParams = ViewGroup.LayoutParams(-1, -1)
        (view.findViewById<RelativeLayout>(R.id.container)).addView(treeView.view)
        (treeView.view as RecyclerView).isNestedScrollingEnabled = false
        (treeView.view as RecyclerView).layoutManager = manager
        // The header card is flat while the first item is fully visible and raised by 3 dp
        // otherwise; the scroll listener below repeats the same test on every scroll.
        if(manager!!.findFirstCompletelyVisibleItemPosition() == 0)
            view.findViewById<CardView>(R.id.card_header).cardElevation = 0f
        else
            view.findViewById<CardView>(R.id.card_header).cardElevation = baseActivity!!.dpToPx(3).toFloat()
        (treeView.view as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if(manager!!.findFirstCompletelyVisibleItemPosition() == 0)
                    view.findViewById<CardView>(R.id.card_header).cardElevation = 0f
                else
                    view.findViewById<CardView>(R.id.card_header).cardElevation = baseActivity!!.dpToPx(3).toFloat()
            }
        })
        // End-date picker: it writes only date2temp and its label, so a pick leaves the report
        // unchanged until the done button is pressed.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val typeFace = Typeface.createFromAsset(
                    requireContext().assets,
                    "fonts/IRANSansMobileFa.ttf"
                )
                // Years are limited to 1300 through 1450 of the Persian calendar the picker shows.
                val picker = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز")
                    .setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300)
                    .setMaxYear(1450)
                    .setTypeFace(typeFace)
                    .setTitleColor(Color.WHITE)
                    .setTitleType(2)
                    .setListener(object : Listener {
                        // Converts the picked Persian day into a PersianDate and keeps its time as
                        // the pending upper bound; the !! on persianCalendar and on time assumes
                        // both are present.
                        override fun onDateSelected(persianCalendar: PersianCalendar?) {
                            val date = PersianDate()
                            date.initJalaliDate(
                                persianCalendar!!.persianYear,
                                persianCalendar.persianMonth,
                                persianCalendar.persianDay
                            )
                            date2temp = date.time!!
                            dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = baseActivity!!.getSolarDateTextShort(date2temp)
                        }
                        override fun onDismissed() {

                        }
                    })
                // Opens the picker on the pending date when one exists, otherwise on the picker's
                // default.
                if (date2temp > 0) {
                    val pDate = PersianDate(date2temp)
                    val pCal = PersianCalendar()
                    pCal.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
                    picker.setInitDate(pCal)
                }
                picker.show()
            }
        })
        // Start-date picker, the same as the one above but writing date1temp and tv_date.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val typeFace = Typeface.createFromAsset(
                    requireContext().assets,
                    "fonts/IRANSansMobileFa.ttf"
                )
                val picker = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز")
                    .setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300)
                    .setMaxYear(1450)
                    .setTypeFace(typeFace)
                    .setTitleColor(Color.WHITE)
                    .setTitleType(2)
                    .setListener(object : Listener {
                        override fun onDateSelected(persianCalendar: PersianCalendar?) {
                            val date = PersianDate()
                            date.initJalaliDate(
                                persianCalendar!!.persianYear,
                                persianCalendar.persianMonth,
                                persianCalendar.persianDay
                            )
                            date1temp = date.time!!
                            dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateTextShort(date1temp)
                        }
                        override fun onDismissed() {

                        }
                    })
                if (date1temp > 0) {
                    val pDate = PersianDate(date1temp)
                    val pCal = PersianCalendar()
                    pCal.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
                    picker.setInitDate(pCal)
                }
                picker.show()
            }
        })
        // Applies the pending bounds and reloads with the loading view shown; dismiss can follow
        // directly because getData only launches the work and returns.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                date1 = date1temp
                date2 = date2temp
                getData(true)
                dialogFilter.dismiss()
            }
        })
        // Clears both applied bounds so every sum covers all transactions; date1temp and date2temp
        // are left alone, since the next filter tap resets them from date1 and date2.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                date1 = 0
                date2 = 0
                getData(true)
                dialogFilter.dismiss()
            }
        })
    }

    /**
     * Every resume asks the base class to load, which reaches getData through onLoadData.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    /**
     * Skips loading when the fragment has no view, because getData calls requireView, which throws
     * without one.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if (view == null) {
            return
        }
        getData(progress)
    }

    /**
     * Job of the latest getData call; fillAccountData reads it to stop building rows once it has
     * been cancelled.
     */
    private var mainJob: Job? = null
    /**
     * Serializes fillAccountData runs, which all clear and refill the same root and node.
     */
    private val loadMutex = Mutex()

    /**
     * Starts a reload: shows the loading view when progress is true, cancels the previous job,
     * then rebuilds the tree and restores expansion. Each call creates its own MainScope, so the
     * job is tracked only through mainJob.
     */
    fun getData(progress: Boolean) {
        if(progress) requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        // The work runs on the main scope, and only fillAccountData moves to a background
        // dispatcher. Its result is touched on the main thread after it returns.
        // An earlier load's fill shares the tree, so the lock lets it finish first.
        mainJob?.cancel()
        mainJob = MainScope().launch {
            // If the job is cancelled while waiting for the lock or while filling, withLock or
            // withContext throws CancellationException and the UI steps below do not run.
            loadMutex.withLock { fillAccountData() }
            // The fragment's view can be destroyed while the background work runs, so the UI steps
            // are skipped then.
            if (view == null) {
                return@launch
            } else {
                requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
                treeView.refreshTreeView()
                // Re-open every node that is remembered as expanded
                for (i in 0 until expended.size){
                    // Looks up the current node for each remembered id; ids with no node after
                    // this fill are passed over, and nodes already open are left as they are.
                    if(node[expended[i]] != null && !node[expended[i]]!!.isExpanded){
                        treeView.expandNode(node[expended[i]]!!)
                    }
                }
                // Passes the progress flag on to the base class once the tree is shown.
                onLoadFromServer(progress)
            }
        }
    }

    /**
     * Runs on Dispatchers.Default and issues one account query plus three sum queries per account,
     * and a getLevel query for each account that has a parent. Rows are read in parent id, then
     * account id, order. A child is attached only if an earlier row already built its parent's
     * node; otherwise it stays in node but not in the tree.
     */
    suspend fun fillAccountData() {
        withContext(Dispatchers.Default) {
            // Clearing root and replacing node makes each run start from an empty tree, so
            // repeated loads do not duplicate rows.
            root.children.clear()
            node = LinkedHashMap()

            var query =
                "SELECT `account_Id`, `account_Name`, `account_ParentId` FROM `tbl_Accounts` ORDER BY `account_ParentId` ASC, `account_Id` ASC;"
            var cursor = BaseActivity.db?.rawQuery(query, null)

            // Running totals over top-level accounts only; each top-level figure already covers
            // its whole subtree through the recursive sum queries, so adding children too would
            // count them twice.
            var groupDebit = 0L
            var groupGredit = 0L
            var groupPBDebit = 0L
            var groupPBGredit = 0L

            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // Once the job is cancelled, rows are skipped but the cursor is still walked
                    // to its end; a null mainJob also skips every row.
                    if (mainJob != null && !mainJob!!.isCancelled) {
                        // A positive balance is shown as debit, a negative one as credit
                        var mahalDebit = getSumDebit(cursor.getLong(0))
                        var mahalGredit = 0L
                        // For example a subtree balance of -500 becomes debit 0 and credit 500,
                        // 700 becomes debit 700 and credit 0, and 0 gives 0 on both sides.
                        if(mahalDebit > 0)
                            mahalGredit = 0
                        else if(mahalDebit < 0){
                            mahalGredit = abs(mahalDebit)
                            mahalDebit = 0
                        }
                        else {
                            mahalDebit = 0
                            mahalGredit = 0
                        }
                        // Total debit and total credit of the account and its descendants, each
                        // kept separately rather than netted against the other.
                        var debit = getSumDebitCol(cursor.getLong(0))
                        var gredit = getSumCreditCol(cursor.getLong(0))
                        // Every account not listed in remove is remembered as expanded, so new
                        // accounts open on their first load; contains on an ArrayList scans the
                        // whole list for each row.
                        if(!expended.contains(cursor.getLong(0)) && !remove.contains(cursor.getLong(0)))
                            expended.add(cursor.getLong(0))
                        // A parent id above zero marks a child account; any other value makes the
                        // account top-level, added under root at level 0.
                        if(cursor.getLong(2) > 0) {
                            val level = getLevel(cursor.getLong(0))
                            // Node data is id, name, balance debit, balance credit, debit column,
                            // credit column, and a flag that is 0 for account rows and 1 for the
                            // totals row.
                            node[cursor.getLong(0)] = TreeNode(
                                arrayOf(
                                    cursor.getLong(0),
                                    cursor.getString(1),
                                    mahalDebit,
                                    mahalGredit,
                                    debit,
                                    gredit,
                                    0
                                ),
                                level
                            )
                            // If the parent has no node yet, this child stays out of the tree.
                            if (node[cursor.getLong(2)] != null)
                                node[cursor.getLong(2)]!!.addChild(node[cursor.getLong(0)]!!)
                        }
                        else {
                            groupDebit += debit
                            groupGredit += gredit
                            groupPBDebit += mahalDebit
                            groupPBGredit += mahalGredit
                            node[cursor.getLong(0)] = TreeNode(
                                arrayOf(
                                    cursor.getLong(0),
                                    cursor.getString(1),
                                    mahalDebit,
                                    mahalGredit,
                                    debit,
                                    gredit,
                                    0
                                ),
                                0
                            )
                            if (node[cursor.getLong(0)] != null)
                                root.addChild(node[cursor.getLong(0)]!!)
                        }
                    }
                    cursor.moveToNext()
                }
            }
            cursor?.close()
            // Totals row over the top-level accounts
            root.addChild(
                TreeNode(
                    arrayOf(-1, "مجموع", groupPBDebit, groupPBGredit, groupDebit, groupGredit, 1),
                    0
                )
            )
        }
    }

    // Depth of the account in the tree, counted through its ancestors
    private fun getLevel(accountId: Long): Int {
        // The CTE walks upward from the account through its ancestors, one row per account on the
        // path, and count minus one is the depth. For example if C's parent is B and B's parent is
        // A, a top-level account whose parent id matches no account, the rows are C, B and A, so
        // the level is 2. The <> condition stops an account that names itself as parent from
        // looping. SQLite lets a plain WITH recurse.
        val query =
        "WITH `name_tree` AS\n" +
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
        var cursor = BaseActivity.db?.rawQuery(query, null)
        var count = 0
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // count(*) always yields exactly one row, so the loop body runs once.
                count = cursor.getInt(0) - 1
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return count
    }

    /**
     * Returns debit minus credit summed over the account and all its descendants, within the
     * applied date bounds. The recursive CTE collects the subtree by following account_ParentId
     * downward, and the left join adds each account's own net, with ifnull giving 0 when no
     * account has any matching transaction. For example, if accounts 11 and 12 are children of 10,
     * with a debit of 300 on 11 and a credit of 100 on 12, account 10 gets 200.
     */
    private fun getSumDebit(
        account: Long
    ): Long {
        var sumAccountsQuery = "WITH RECURSIVE " +
                "`acc` (" +
                "`account_Id`, " +
                "`account_ParentId`, " +
                "`account_Name`" +
                ") " +
                "AS " +
                "(" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = $account " +
                "UNION ALL " +
                "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` AS `x` " +
                "INNER JOIN `acc` AS `y` " +
                "ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                ") " +
                "SELECT ifnull(sum(`trans`.`sum`), 0) " +
                "FROM `acc`"

        var sumAccountsQueryWhere =
            " LEFT JOIN (SELECT `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) AS `sum` FROM `tbl_Transactions`"
        // The string starts without WHERE, so the first bound present opens the clause and the
        // second joins with AND; with both set the filter reads WHERE trans_Time >= date1 AND
        // trans_Time <= date2, inclusive at both ends.
        if(date1 > 0) {
            if (sumAccountsQueryWhere.contains("WHERE"))
                sumAccountsQueryWhere += " AND `trans_Time` >= $date1"
            else
                sumAccountsQueryWhere += " WHERE `trans_Time` >= $date1"
        }
        if(date2 > 0) {
            if (sumAccountsQueryWhere.contains("WHERE"))
                sumAccountsQueryWhere += " AND `trans_Time` <= $date2"
            else
                sumAccountsQueryWhere += " WHERE `trans_Time` <= $date2"
        }
        sumAccountsQuery += sumAccountsQueryWhere
        // Grouping by account inside the subquery gives one net per account, so the join matches
        // at most one row for each account in the subtree.
        sumAccountsQuery += " GROUP BY `trans_AccountId`)" +
                " `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"
        val cursor = BaseActivity.db?.rawQuery(sumAccountsQuery, null)
        var sum: Long = 0
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // The aggregate returns a single row, so the last value read is the result.
                sum = cursor.getLong(0)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return sum
    }

    /**
     * Same subtree walk and date bounds as getSumDebit, but sums only trans_Debit; account 10 in
     * that example gets 300.
     */
    private fun getSumDebitCol(
        account: Long
    ): Long {
        var sumAccountsQuery = "WITH RECURSIVE " +
                "`acc` (" +
                "`account_Id`, " +
                "`account_ParentId`, " +
                "`account_Name`" +
                ") " +
                "AS " +
                "(" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = $account " +
                "UNION ALL " +
                "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` AS `x` " +
                "INNER JOIN `acc` AS `y` " +
                "ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                ") " +
                "SELECT ifnull(sum(`trans`.`sum`), 0) " +
                "FROM `acc`"

        var sumAccountsQueryWhere =
            " LEFT JOIN (SELECT `trans_AccountId`, ifnull(sum(`trans_Debit`), 0) AS `sum` FROM `tbl_Transactions`"
        if(date1 > 0) {
            if (sumAccountsQueryWhere.contains("WHERE"))
                sumAccountsQueryWhere += " AND `trans_Time` >= $date1"
            else
                sumAccountsQueryWhere += " WHERE `trans_Time` >= $date1"
        }
        if(date2 > 0) {
            if (sumAccountsQueryWhere.contains("WHERE"))
                sumAccountsQueryWhere += " AND `trans_Time` <= $date2"
            else
                sumAccountsQueryWhere += " WHERE `trans_Time` <= $date2"
        }
        sumAccountsQuery += sumAccountsQueryWhere
        sumAccountsQuery += " GROUP BY `trans_AccountId`)" +
                " `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"
        val cursor = BaseActivity.db?.rawQuery(sumAccountsQuery, null)
        var sum: Long = 0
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
     * Same as getSumDebitCol but sums trans_Credit; account 10 in the example gets 100.
     */
    private fun getSumCreditCol(
        account: Long
    ): Long {
        var sumAccountsQuery = "WITH RECURSIVE " +
                "`acc` (" +
                "`account_Id`, " +
                "`account_ParentId`, " +
                "`account_Name`" +
                ") " +
                "AS " +
                "(" +
                "SELECT `account_Id`, `account_ParentId`, `account_Name` FROM `tbl_Accounts` WHERE `account_Id` = $account " +
                "UNION ALL " +
                "SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name` FROM `tbl_Accounts` AS `x` " +
                "INNER JOIN `acc` AS `y` " +
                "ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                ") " +
                "SELECT ifnull(sum(`trans`.`sum`), 0) " +
                "FROM `acc`"

        var sumAccountsQueryWhere =
            " LEFT JOIN (SELECT `trans_AccountId`, ifnull(sum(`trans_Credit`), 0) AS `sum` FROM `tbl_Transactions`"
        if(date1 > 0) {
            if (sumAccountsQueryWhere.contains("WHERE"))
                sumAccountsQueryWhere += " AND `trans_Time` >= $date1"
            else
                sumAccountsQueryWhere += " WHERE `trans_Time` >= $date1"
        }
        if(date2 > 0) {
            if (sumAccountsQueryWhere.contains("WHERE"))
                sumAccountsQueryWhere += " AND `trans_Time` <= $date2"
            else
                sumAccountsQueryWhere += " WHERE `trans_Time` <= $date2"
        }
        sumAccountsQuery += sumAccountsQueryWhere
        sumAccountsQuery += " GROUP BY `trans_AccountId`)" +
                " `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`;"
        val cursor = BaseActivity.db?.rawQuery(sumAccountsQuery, null)
        var sum: Long = 0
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
     * Cancelling here stops a running load while the fragment is not in front; the next onResume
     * starts a fresh one.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_filter, menu)
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Home pops this fragment through the fragment navigation; the filter action shows the dialog
     * and then falls through to the base call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
            R.id.action_filter -> {
                // Resetting the pending bounds to the applied ones drops picks made in an earlier
                // dialog that was closed without the done button.
                date1temp = date1
                date2temp = date2
                // A zero bound shows the placeholder label instead of a date.
                if(date1 > 0)
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateTextShort(date1)
                else dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = "از تاریخ"
                if(date2 > 0)
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = baseActivity!!.getSolarDateTextShort(date2)
                else dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = "تا تاریخ"
                dialogFilter.show()
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
