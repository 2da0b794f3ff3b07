/*
 * Shows the account chart as an expandable tree that is rebuilt from the local accounts table on
 * every load. onAttach creates the root node and TreeView once, and onViewCreated moves the tree's
 * view into the fresh layout, sets up the toolbar, and wires the add button, which opens an
 * account editor and hides while the list scrolls down. getData cancels any earlier load and
 * builds the nodes off the main thread in fillAccountData. Back on the main thread it refreshes
 * the tree, re-expands the remembered ids and switches between the tree and the empty view.
 */
package com.finance.ino.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.treeview.TreeNode
import com.finance.treeview.TreeView
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.AppBarLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountFragment : BaseFragment() {

    /**
     * Handle of the running load. It is cancelled before each new load and on pause, so at most
     * one rebuild is in progress.
     */
    private var mainJob: Job? = null
    private lateinit var root: TreeNode
    private lateinit var treeView: TreeView
    /**
     * Maps each account id to its node for the latest load. fillAccountData replaces it wholesale,
     * and getData reads it to re-expand nodes by id.
     */
    private lateinit var node: LinkedHashMap<Long, TreeNode>

    /**
     * Ids to expand after every reload; it survives reloads. fillAccountData adds each top-level
     * id not already present and not in remove, so top-level accounts open expanded unless listed
     * in remove.
     */
    val expended: ArrayList<Long> = arrayListOf()
    val remove: ArrayList<Long> = arrayListOf()


    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        // The root and TreeView outlive the fragment's view, so the same tree view is reused
        // across view recreation.
        root = TreeNode.root()
        treeView = TreeView(root, context, AccountNodeViewFactory(context, this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_accounts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.statusBarHeight, 0, 0)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        val actionBar = getBaseActivity()!!.supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "حساب ها"

        // A reused tree view may still sit in the previous container, and a view can have only one
        // parent, so it is detached before being added.
        if (treeView.view.parent != null)
            (treeView.view.parent as ViewGroup).removeView(treeView.view)
        treeView.view.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        view.findViewById<RelativeLayout>(R.id.container).addView(treeView.view)

        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val i = Intent(context, FragmentActivity::class.java)
                i.putExtra("FragmentName", "OperationAccountFragment")
                i.putExtra("edit_id", 0)
                requireActivity().startActivity(i)
            }
        })

        (treeView.view as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A positive dy means the list scrolled toward its end. The isShown and isHidden
                // checks avoid restarting the animation on every scroll event.
                if (dy > 0) {
                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown)
                        view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                } else if (dy < 0) {
                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden)
                        view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // getData reaches the view through requireView, so loading is skipped while no view
        // exists.
        if (view == null) return
        getData(progress)
    }

    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        mainJob?.cancel()
        mainJob = MainScope().launch {
            fillAccountData()
            // The view may have been destroyed while fillAccountData was suspended.
            if (view == null) return@launch
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            treeView.refreshTreeView()
            // Only ids that have a node in this load are expanded. The isExpanded check keeps an
            // already open node from being toggled again.
            for (i in 0 until expended.size) {
                if (node[expended[i]] != null)
                    if (!node[expended[i]]!!.isExpanded)
                        treeView.expandNode(node[expended[i]]!!)
            }
            if (root.children.size == 0) {
                requireView().findViewById<RelativeLayout>(R.id.container).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.container).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            onLoadFromServer(progress)
        }
    }

    /**
     * Runs on Dispatchers.Default and clears the root before rebuilding. Each node carries an
     * array of id, name and detail type.
     */
    suspend fun fillAccountData() = withContext(Dispatchers.Default) {
        root.children.clear()
        node = LinkedHashMap()
        val cursor = BaseActivity.db?.rawQuery("SELECT `account_Id`, `account_Name`, `account_ParentId`, `account_DetailType` FROM `tbl_Accounts` ORDER BY `account_ParentId` ASC, `account_Id` ASC;", null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
            while (!cursor.isAfterLast) {
                // Once the job is cancelled, the remaining rows are still stepped over but build
                // no nodes, so the loop ends quickly.
                if (isActive)
                    // A parent id above zero marks a child row. Attaching it needs the parent's
                    // node from an earlier row, and the safe call skips the attach when that node
                    // is absent. Other rows go under the root at level 0.
                    if (cursor.getLong(2) > 0) {
                        val n: TreeNode = TreeNode(arrayOf(cursor.getLong(0), cursor.getString(1), cursor.getInt(3)), getLevel(cursor.getLong(0)))
                        node[cursor.getLong(0)] = n
                        node[cursor.getLong(2)]?.addChild(node[cursor.getLong(0)]!!)
                    } else {
                        if (!expended.contains(cursor.getLong(0)) && !remove.contains(cursor.getLong(0)))
                            expended.add(cursor.getLong(0))
                        node[cursor.getLong(0)] = TreeNode(arrayOf(cursor.getLong(0), cursor.getString(1), cursor.getInt(3)), 0)
                        if (node[cursor.getLong(0)] != null)
                            root.addChild(node[cursor.getLong(0)]!!)
                    }
                cursor.moveToNext()
            }
        cursor?.close()
    }

    // Depth of the account, counted by walking up its parent chain with a recursive query
    private fun getLevel(accountId: Long): Int {
        val query = "WITH `name_tree` AS\n" +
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
        val cursor = BaseActivity.db?.rawQuery(query, null)
        var count = 0
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
            while (!cursor.isAfterLast) {
                // The recursive query returns the account plus one row per ancestor, so
                // subtracting one gives the depth. For example, account 9 with parent 4, whose
                // parent is 0, yields rows for 9 and 4, a count of 2 and a level of 1. The
                // inequality in the join stops an account that is its own parent from recursing
                // forever.
                count = cursor.getInt(0) - 1
                cursor.moveToNext()
            }
        cursor?.close()
        return count
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here stops a pending load from touching the view while the fragment is
        // paused.
        mainJob?.cancel()
    }

    /**
     * The home (up) button pops this fragment through the fragment navigation, and other items go
     * to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        getMFragmentNavigation()!!.popFragment()
        true
    } else
        super.onOptionsItemSelected(item)

    companion object {

        // Gives the fragment an empty arguments bundle.
        fun newInstance(): AccountFragment = AccountFragment().apply { arguments = Bundle() }
    }
}
