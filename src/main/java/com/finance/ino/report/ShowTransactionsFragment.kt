/*
 * Shows a scrollable ledger of every transaction posted to one account or to any of its
 * sub-accounts, opened as a full-screen dialog. The account id comes in through the arguments
 * bundle built by newInstance and is read once the view exists. Each load runs a recursive SQL
 * query off the main thread and computes a running balance in date order. It then reverses the
 * rows to newest first, appends a totals row and hands the list to the adapter. The load runs as a
 * coroutine held in mainJob, which onPause cancels.
 */
package com.finance.ino.report

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseDialogFragment
import com.finance.ino.items.LedgerItems
import com.finance.ino.report.ledger.LedgerAdapter
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShowTransactionsFragment : BaseDialogFragment() {
    
    /**
     * Job of the latest load; getDataList checks it row by row, and onPause cancels it so a paused
     * screen stops collecting rows.
     */
    private var mainJob: Job? = null
    /**
     * Stays 0 until onViewCreated reads the "account_id" argument, so no query may run before the
     * view is created.
     */
    private var accountId = 0L
    private lateinit var mAdapter: LedgerAdapter
    
    /**
     * Builds the adapter here with no data, so it exists before onViewCreated attaches it to the
     * list and before any load fills it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        
        setHasOptionsMenu(true)
        
        // Set the dialog style. This must be done before onCreateView.
        setStyle(0, R.style.DialogFragment)
        
        mAdapter = LedgerAdapter(null, context)
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_show_transactions, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Pushes the app bar below the status bar by its height in pixels, so the toolbar is not
        // drawn under it.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(
            0,
            baseActivity!!.statusBarHeight,
            0,
            0
        )
        
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_toolbar_arrow_back)
        
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }
        
        view.findViewById<TextView>(R.id.toolbar_title).text = "مشاهده تراکنش ها"
        
        // The key must match the one written in newInstance; a missing key yields 0, which matches
        // no account row, so the list stays empty.
        accountId = requireArguments().getLong("account_id")
        
        val manager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = manager
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                // The header card sits flat while the first row is fully visible at the top and
                // gains a 3 dp shadow once rows scroll beneath it.
                if (manager.findFirstCompletelyVisibleItemPosition() == 0) {
                    view.findViewById<CardView>(R.id.card_header).cardElevation = 0f
                } else {
                    view.findViewById<CardView>(R.id.card_header).cardElevation =
                        baseActivity!!.dpToPx(3).toFloat()
                }
            }
        })
    }
    
    override fun onResume() {
        super.onResume()
        
        getLoadData()
    }
    
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        
        // A load can be requested when there is no view; returning here keeps getData from calling
        // requireView, which would throw.
        if (view == null) {
            return
        }
        
        getData(progress)
    }
    
    /**
     * Runs the query and row building on the Default dispatcher and returns transaction rows
     * newest first, each numbered from 1, then one type-2 row holding the debit and credit totals.
     * It returns an empty list when nothing matches.
     */
    suspend fun getDataList(): MutableList<LedgerItems> = withContext(Dispatchers.Default) {
        
        val items = ArrayList<LedgerItems>()
        val itemSource = ArrayList<LedgerItems>()
        var balancePrice = 0L
        var sumPage = 0L
        var debitPrice = 0L
        var creditPrice = 0L
        
        // Transactions of the account and all of its sub-accounts
        val query =
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`, `account_DetailType`) AS (" +
                    "SELECT `account_Id`, `account_ParentId`, `account_Name`, `account_DetailType` " +
                    "FROM `tbl_Accounts` " +
                    "WHERE `account_Id` = ${accountId}" + '\n' +
                    "UNION ALL SELECT " +
                    "`x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name`, `x`.`account_DetailType` " +
                    "FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`)" +
                    ")" + '\n' +
                    "SELECT `trans`.`trans_Id`, `trans`.`trans_DocId`, `trans`.`trans_Description`, `trans`.`trans_Time`" +
                    '\n' + ", `trans`.`trans_Debit`, `trans`.`trans_Credit`, ifnull(`account`.`account_Name`, ''), `account`.`account_ParentId`, ifnull(`parent`.`account_Name`, '')" +
                    ", ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias`" +
                    '\n' +
                    "WHEN `account`.`account_DetailType` IN (3, 4, 5) THEN " +
                    "`source`.`source_Name` WHEN `account`.`account_DetailType` IN (6, 7) THEN " +
                    "`product`.`product_Name` END, '') " +
                    "FROM `acc`" + '\n' +
                    "INNER JOIN (" +
                    "SELECT `trans_Id`, `trans_DocId`, `trans_Description`, `trans_Time`, `trans_DetailId`, `trans_Debit`, " +
                    "`trans_Credit`, `trans_Time`, `trans_AccountId` " +
                    "FROM `tbl_Transactions`" +
                    ") `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`" + '\n' +
                    "LEFT JOIN (" +
                    "SELECT `account_Id`, `account_Name`, `account_ParentId`, `account_DetailType` " +
                    "FROM `tbl_Accounts`" +
                    ") `account` ON `account`.`account_Id` = `trans`.`trans_AccountId`" + '\n' +
                    "LEFT JOIN (" +
                    "SELECT `account_Id`, `account_Name` FROM `tbl_Accounts`" +
                    ") `parent` ON `parent`.`account_Id` = `account`.`account_ParentId`" + '\n' +
                    "LEFT JOIN (" +
                    "SELECT `source_Id`, `source_Name` FROM `tbl_Sources`" +
                    ") `source` ON `source`.`source_Id` = `trans`.`trans_DetailId`" + '\n' +
                    "LEFT JOIN (" +
                    "SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`" +
                    ") `contact` ON `contact`.`contact_Id` = `trans`.`trans_DetailId`" + '\n' +
                    "LEFT JOIN (" +
                    "SELECT `product_Id`, `product_Name` FROM `tbl_Products`" +
                    ") `product` ON `product`.`product_Id` = `trans`.`trans_DetailId` " +
                    "ORDER BY `trans`.`trans_Time`, `trans`.`trans_DocId`, `trans`.`trans_Debit` ASC;"
        
        
        // Cursor columns: 0 id, 1 doc id, 2 description, 3 time, 4 debit, 5 credit, 6 account
        // name, 7 parent id, 8 parent name, 9 detail name. Detail name is the contact alias for
        // detail types 2 and 8, the source name for 3 to 5, the product name for 6 and 7, and an
        // empty string otherwise.
        val cursor = BaseActivity.db?.rawQuery(query, null)
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // After mainJob is cancelled, rows are no longer added, but the cursor is
                    // still walked to its end before it is closed.
                    if (mainJob != null && !mainJob!!.isCancelled) {
                        
                        debitPrice += cursor.getLong(4)
                        creditPrice += cursor.getLong(5)
                        // Running balance in chronological order
                        balancePrice += (cursor.getLong(4) - cursor.getLong(5))
                        
                        itemSource.add(
                            LedgerItems(
                                1,
                                cursor.getLong(0),
                                0,
                                cursor.getLong(3),
                                cursor.getLong(1),
                                cursor.getString(6),
                                cursor.getString(8),
                                cursor.getString(9),
                                cursor.getString(2),
                                cursor.getLong(4),
                                cursor.getLong(5),
                                balancePrice,
                                ""
                            )
                        )
                    }
                    cursor.moveToNext()
                }
            }
        }
        // Closed even when the query returned no rows; the null check covers a missing database.
        cursor?.close()
        
        // Newest first, numbered from 1
        for (i in itemSource.size - 1 downTo 0) {
            // Numbering follows the reversed order. With three rows, the newest gets 1 and the
            // oldest gets 3, and each keeps the balance computed in time order.
            sumPage++
            
            items.add(
                LedgerItems(
                    1,
                    itemSource[i].id,
                    sumPage,
                    itemSource[i].date,
                    itemSource[i].docId,
                    itemSource[i].accountName,
                    itemSource[i].accountParentName,
                    itemSource[i].detailName,
                    itemSource[i].description,
                    itemSource[i].debitPrice,
                    itemSource[i].creditPrice,
                    itemSource[i].balancePrice,
                    itemSource[i].diagnosis
                )
            )
        }
        
        // The totals row is added only when there is at least one transaction, so an empty result
        // stays empty and getData shows the empty view.
        if (items.size > 0) {
            // Type 2 marks the totals row. It carries the summed debit and credit of every kept
            // row and a zero balance.
            items.add(LedgerItems(2, 0, 0, 0, 0, "", "", "", "", debitPrice, creditPrice, 0, ""))
        }
        
        return@withContext items
    }
    
    fun getData(progress: Boolean) {
        if (progress) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }
        
        // Launched on the main thread, so only getDataList's body runs off it. If mainJob is
        // cancelled while it works, withContext throws on return and the UI updates below are
        // skipped.
        mainJob = MainScope().launch {
            val items = getDataList()
            
            // The view may have been destroyed during the background work, and requireView would
            // throw below.
            if (view == null) {
                return@launch
            }

            mAdapter.setNewInstance(items)
            
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            
            // Swaps the table for the empty view when the adapter has nothing to show, and back
            // again when it does.
            if (mAdapter.itemCount == 0) {
                requireView().findViewById<HorizontalScrollView>(R.id.scroll_horizontal).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<HorizontalScrollView>(R.id.scroll_horizontal).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            
            onLoadFromServer(progress)
        }
    }
    
    override fun onPause() {
        super.onPause()
        
        // Cancels the running load. onResume starts a new one through getLoadData, so each resume
        // starts a fresh load.
        mainJob?.cancel()
    }

    companion object {
        
        /**
         * Use this instead of the bare constructor; without the "account_id" argument,
         * requireArguments in onViewCreated throws.
         */
        fun newInstance(
            accountId: Long
        ): ShowTransactionsFragment {
            
            val args = Bundle()
            args.putLong("account_id", accountId)
            
            val fragment = ShowTransactionsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
