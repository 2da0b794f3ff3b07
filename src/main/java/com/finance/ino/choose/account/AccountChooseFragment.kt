/*
 * Shows a full-screen dialog with a tree of accounts read from `tbl_Accounts` and narrowed by a
 * `type` argument. `onAttach` builds the `root` node and the `TreeView`, and `onViewCreated`
 * attaches that view and records which nodes should open. Each time the fragment resumes,
 * `getData` launches a coroutine that rebuilds `root` and the `node` map off the main thread. It
 * then refreshes the view, expands every id in `expended`, and switches between the tree and the
 * empty view. `expended`, `remove`, `root` and `node` hold the state shared by these steps, and
 * `mainJob` keeps at most one load running.
 */
package com.finance.ino.choose.account

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseDialogFragment
import com.finance.treeview.TreeNode
import com.finance.treeview.TreeView
import com.finance.treeview.base.BaseNodeViewFactory
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountChooseFragment : BaseDialogFragment() {

    /**
     * Account to preselect, read from the arguments. Only a value above 0 triggers the ancestor
     * query that pre-opens its branch.
     */
    private var accountChooseId: Long = 0
    /**
     * Invisible top of the tree. Its children are cleared and rebuilt on every load.
     */
    private lateinit var root: TreeNode
    /**
     * Maps account id to its tree node, rebuilt on every load in query order. It is used to find a
     * row's parent when attaching it, and to look up the ids in `expended` afterwards.
     */
    private lateinit var node: LinkedHashMap<Long, TreeNode>
    private lateinit var treeView: TreeView
    /**
     * Current loading coroutine. It is cancelled before a new load starts and in `onPause`.
     */
    private var mainJob: Job? = null
    /**
     * Filter key from the arguments. "other", "assets", "income", "cost" and "liabilities" each
     * narrow the query or the rows kept, and any other value shows every account.
     */
    var type: String = ""
    /**
     * Ids of nodes to expand after each load. It is filled with the preselected account's
     * ancestors and with top-level accounts not listed in `remove`.
     */
    val expended = arrayListOf<Long>()
    /**
     * Top-level ids listed here are not added to `expended` automatically. Ancestors of the
     * preselected account are taken out of it in `onViewCreated`.
     */
    val remove = arrayListOf<Long>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragment)
        // `root` and `treeView` are created per attach, not per view, so the same tree view
        // outlives a destroyed and recreated fragment view. The node view factory receives this
        // fragment.
        root = TreeNode.root()
        val nodeViewFactory: BaseNodeViewFactory = AccountNodeViewFactory(context, this)
        treeView = TreeView(root, context, nodeViewFactory)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_account_choose, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pushes the app bar below the status bar. This requires the hosting activity to be a
        // `BaseActivity` that is present.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0,baseActivity!!.statusBarHeight,0,0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_toolbar_arrow_back)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.toolbar_title).text = "انتخاب حساب"

        // These keys and defaults must match those written by `newInstance`.
        type = requireArguments().getString("type", "")
        accountChooseId = requireArguments().getLong("account_choose_id", 0)

        // Because `treeView` outlives the fragment view, its view may still be attached to the
        // previous container. It is detached first, since Android refuses to add a view that
        // already has a parent.
        if (treeView.view.parent != null) {
            val temp = treeView.view.parent as ViewGroup
            temp.removeView(treeView.view)
        }

        treeView.view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.findViewById<RelativeLayout>(R.id.container).addView(treeView.view)

        // Walks from the preselected account up through its parents and collects each row's parent
        // id. For example, with 12→5, 5→1 and 1→0 the rows give 5, 1 and 0. Id 0 has no node and
        // is skipped when expanding. The `<>` condition stops the walk at an account that is its
        // own parent.
        if (accountChooseId > 0) {
            val sqlSTR =
                "WITH `name_tree` AS\n" +
                "(SELECT `account_Id`, `account_ParentId`\n" +
                "FROM `tbl_Accounts`\n" +
                "WHERE `account_Id` = $accountChooseId\n" +
                "UNION ALL\n" +
                "SELECT `c`.`account_Id`, `c`.`account_ParentId`\n" +
                "FROM `tbl_Accounts` `c`\n" +
                "JOIN `name_tree` `p` ON `c`.`account_Id` = `p`.account_ParentId\n" +
                "AND `c`.`account_Id` <> `c`.`account_ParentId`\n" +
                ")\n" +
                "SELECT `account_ParentId` FROM `name_tree`"

            val cursor = BaseActivity.db?.rawQuery(sqlSTR, null)

            // The loop runs only when the query returned rows and the cursor could be positioned
            // on the first one.
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    expended.add(cursor.getLong(0))
                    remove.remove(cursor.getLong(0))
                    cursor.moveToNext()
                }
            }
            cursor?.close()
        }
    }

    override fun onResume() {
        super.onResume()

        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        if (view == null) {
            return
        }

        getData(progress)
    }

    fun getData(progress: Boolean) {
        // The loading overlay is shown only when asked for. It is always hidden once a load
        // finishes with a live view.
        if (progress) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }

        // Cancels any running load so two coroutines never rebuild `root` and `node` at the same
        // time.
        mainJob?.cancel()
        mainJob = MainScope().launch {
            fillAccountData()

            // The view may have been destroyed while the tree was being filled off the main
            // thread, so the UI steps are skipped in that case.
            if (view == null) {
                return@launch
            }

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            //refresh
            treeView.refreshTreeView()

            // Nodes missing from this load, such as filtered-out accounts or id 0, are skipped, as
            // are nodes already open.
            for (i in expended.indices) {
                val nodeTemp = node[expended[i]]
                if (nodeTemp != null && !nodeTemp.isExpanded) {
                    treeView.expandNode(nodeTemp)
                }
            }

            // An empty result hides the tree container and shows the empty view instead.
            if (root.children.size == 0) {
                requireView().findViewById<RelativeLayout>(R.id.container).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.container).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            // Runs only after the local tree is on screen, and receives the same `progress` flag.
            onLoadFromServer(progress)
        }
    }

    private suspend fun fillAccountData() {
        // The query and tree building run on the Default dispatcher. Control returns to the main
        // thread when this block ends.
        withContext(Dispatchers.Default) {
            // This default query is used for every unrecognised `type`. Rows are ordered by parent
            // id, then id.
            var sql = "SELECT `account_Id`, `account_Name`, `account_ParentId`, `account_DetailType`, `account_Selection` FROM " +
                    "`tbl_Accounts` ORDER BY `account_ParentId` ASC, `account_Id` ASC;"

            root.children.clear()
            node = LinkedHashMap()

            when (type) {
                "other" -> {
                    // Excludes only accounts 4, 5 and 8 themselves. Their descendants are still
                    // returned but find no parent in `node`, so they are not attached.
                    sql = "SELECT `account_Id`, `account_Name`, `account_ParentId`, `account_DetailType`, `account_Selection` FROM " +
                            "`tbl_Accounts` WHERE `account_Id` NOT IN (4, 5, 8) ORDER BY `account_ParentId` ASC, `account_Id` ASC;"
                }
                "assets", "income", "cost", "liabilities" -> {
                    // Picks the account at the top of the subtree for each type. The recursive
                    // query below then returns that account plus all of its descendants.
                    val defaultId = when(type) {
                        "assets" -> 1
                        "income" -> 6
                        "cost" -> 7
                        "liabilities" -> 2
                        else -> 0
                    }

                    sql = "WITH RECURSIVE `acc` (`account_Id`, `account_Name`, `account_ParentId`, `account_DetailType`, `account_Selection`)" +
                            "\nAS (SELECT `account_Id`, `account_Name`, `account_ParentId`, `account_DetailType`, `account_Selection` " +
                            "FROM `tbl_Accounts` WHERE `account_Id` = $defaultId" +
                            "\nUNION ALL SELECT `x`.`account_Id`, `x`.`account_Name`, `x`.`account_ParentId`, `x`.`account_DetailType`, " +
                            "`x`.`account_Selection` FROM `tbl_Accounts` AS `x` " +
                            "INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`))" +
                            "\nSELECT `acc`.`account_Id`, `acc`.`account_Name`, `acc`.`account_ParentId`, `acc`.`account_DetailType`, " +
                            "`acc`.`account_Selection` " +
                            "FROM `acc` " +
                            "ORDER BY `acc`.`account_ParentId` ASC, `acc`.`account_Id` ASC;"
                }
            }

            val cursor = BaseActivity.db?.rawQuery(sql, null)

            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // rows are only added while the loading job is alive
                    if (isActive) {
                        // Rows are filtered by detail type (column 3). A dropped row's children
                        // later find no parent in `node` and are left out with it.
                        when (type) {
                            "income", "cost", "other" -> {
                                // only accounts with detail type 0, 1, 2 or 8
                                if (cursor.getInt(3) == 0
                                    || cursor.getInt(3) == 1
                                    || cursor.getInt(3) == 2
                                    || cursor.getInt(3) == 8) {

                                    // A positive parent id makes the row a child node, and
                                    // anything else makes it top-level. The level comes from
                                    // `getLevel`, which costs one extra query per child row.
                                    if (cursor.getLong(2) > 0) {
                                        val level = getLevel(cursor.getLong(0))

                                        node[cursor.getLong(0)] =
                                            TreeNode(
                                                arrayOf(
                                                    cursor.getLong(0), cursor.getString(1),
                                                    cursor.getInt(3), cursor.getInt(4)
                                                ), level
                                            )
                                        // The child is attached only if its parent was read
                                        // earlier. Ordering by parent id does not guarantee this:
                                        // an account with parent 3 is read before account 3 if
                                        // account 3's own parent id is larger. Such a child stays
                                        // in `node` but off the tree.
                                        node[cursor.getLong(2)]?.addChild(node[cursor.getLong(0)]!!)
                                    } else {
                                        // Top-level accounts open by default unless already listed
                                        // or listed in `remove`. This check keeps repeated loads
                                        // from adding duplicates.
                                        if (!expended.contains(cursor.getLong(0)) && !remove.contains(cursor.getLong(0))) {
                                            expended.add(cursor.getLong(0))
                                        }

                                        node[cursor.getLong(0)] =
                                            TreeNode(
                                                arrayOf(
                                                    cursor.getLong(0), cursor.getString(1),
                                                    cursor.getInt(3), cursor.getInt(4)
                                                ), 0
                                            )
                                        // Top-level rows get level 0 and hang directly from
                                        // `root`.
                                        root.addChild(node[cursor.getLong(0)]!!)
                                    }
                                }
                            }
                            "assets", "liabilities" -> {
                                // only accounts with detail type 1, under their headings (type 0)
                                if (cursor.getInt(3) == 0 || cursor.getInt(3) == 1) {
                                    if (cursor.getLong(2) > 0) {
                                        val level = getLevel(cursor.getLong(0))

                                        node[cursor.getLong(0)] =
                                            TreeNode(
                                                arrayOf(
                                                    cursor.getLong(0), cursor.getString(1),
                                                    cursor.getInt(3), cursor.getInt(4)
                                                ), level
                                            )
                                        node[cursor.getLong(2)]?.addChild(node[cursor.getLong(0)]!!)
                                    } else {
                                        if (!expended.contains(cursor.getLong(0)) && !remove.contains(cursor.getLong(0))) {
                                            expended.add(cursor.getLong(0))
                                        }

                                        node[cursor.getLong(0)] =
                                            TreeNode(
                                                arrayOf(
                                                    cursor.getLong(0), cursor.getString(1),
                                                    cursor.getInt(3), cursor.getInt(4)
                                                ), 0
                                            )
                                        root.addChild(node[cursor.getLong(0)]!!)
                                    }
                                }
                            }
                            else -> {
                                // The unfiltered branch applies the same child and top-level rules
                                // to every row.
                                if (cursor.getLong(2) > 0) {
                                    val level = getLevel(cursor.getLong(0))

                                    node[cursor.getLong(0)] =
                                        TreeNode(
                                            arrayOf(
                                                cursor.getLong(0), cursor.getString(1),
                                                cursor.getInt(3), cursor.getInt(4)
                                            ), level
                                        )
                                    node[cursor.getLong(2)]?.addChild(node[cursor.getLong(0)]!!)
                                } else {
                                    if (!expended.contains(cursor.getLong(0)) && !remove.contains(cursor.getLong(0))) {
                                        expended.add(cursor.getLong(0))
                                    }

                                    node[cursor.getLong(0)] =
                                        TreeNode(
                                            arrayOf(
                                                cursor.getLong(0), cursor.getString(1),
                                                cursor.getInt(3), cursor.getInt(4)
                                            ), 0
                                        )
                                    root.addChild(node[cursor.getLong(0)]!!)
                                }
                            }
                        }
                    }

                    cursor.moveToNext()
                }
            }

            cursor?.close()
        }
    }

    /**
     * Returns the number of ancestors the account has in the whole table, whatever the current
     * filter. For 12→5→1→0 the chain holds rows 12, 5 and 1, so the count is 3 and the level is 2.
     * An id missing from the table yields −1, and a missing database yields 0.
     */
    private fun getLevel(id: Long): Int {
        var level = 0
        val sql =
            "WITH `name_tree` AS\n" +
            "(\n" +
            "SELECT `account_Id`, `account_ParentId`\n" +
            "FROM `tbl_Accounts`\n" +
            "WHERE `account_Id` = $id\n" +
            "UNION ALL\n" +
            "SELECT `c`.`account_Id`, `c`.`account_ParentId`\n" +
            "FROM `tbl_Accounts` `c`\n" +
            "JOIN `name_tree` `p` ON `c`.`account_Id` = `p`.account_ParentId\n" +
            "AND `c`.`account_Id` <> `c`.`account_ParentId`\n" +
            ")\n" +
            "SELECT count(*) FROM `name_tree`"

        val cursor = BaseActivity.db?.rawQuery(sql, null)

        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // The count query returns a single row, so the loop sets the level once.
                level = cursor.getInt(0) - 1
                cursor.moveToNext()
            }
        }

        cursor?.close()

        return level
    }

    override fun onPause() {
        super.onPause()
        // Stops the load while the fragment is not visible. `onResume` starts a fresh one.
        mainJob?.cancel()
    }

    companion object {
        /**
         * Stores `type` and `accountChooseId` under the keys that `onViewCreated` reads back.
         */
        fun newInstance(type: String,
                        accountChooseId: Long,
        ): AccountChooseFragment {
            val args = Bundle()

            args.putString("type", type)
            args.putLong("account_choose_id", accountChooseId)

            val fragment = AccountChooseFragment()

            fragment.arguments = args

            return fragment
        }
    }
}
