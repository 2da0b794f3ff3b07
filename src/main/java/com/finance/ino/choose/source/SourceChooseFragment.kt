/*
 * Shows a searchable list of money sources in a full-style dialog and returns the tapped item's id
 * to the target fragment. The list holds cash, bank or wallet sources, as the "type" argument
 * picks, or all three when it matches none. newInstance stores that argument, and onViewCreated
 * turns it into one of three flags that pick both the labels and the queries getDataList runs.
 * Loads go through getData, which runs the queries on a background dispatcher and then updates the
 * adapter, loading view and empty view on the main thread. mainJob is shared by getData, onPause
 * and the query loops, so a newer search or a pause cancels the previous load.
 */
package com.finance.ino.choose.source

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.fragment.BaseDialogFragment
import com.finance.ino.items.SourceItems
import com.finance.ino.utils.custom.ClearableEditText
import com.google.android.material.appbar.AppBarLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SourceChooseFragment : BaseDialogFragment() {
    /**
     * Trimmed search text, embedded in every query as the LIKE pattern "%search%". An empty string
     * gives "%%", which matches every source whose name is not null.
     */
    private var search: String = ""
    private lateinit var mAdapter: SourceChooseAdapter

    private var mainJob: Job? = null

    /**
     * At most one of these flags is set, from the type argument in onViewCreated. When none is
     * set, getDataList merges all three lists and the add button sends an empty type.
     */
    private var cash = false
    private var bank = false
    private var wallet = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragment)

        // The adapter starts with no data so that it already exists when onViewCreated attaches it
        // and when getData later fills it.
        mAdapter = SourceChooseAdapter(null, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_source, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pads the app bar by the status bar height read from the hosting activity, so
        // baseActivity must be non-null by this point.
        requireView().findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight,0,0)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = ""
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_toolbar_arrow_back)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .inflateMenu(R.menu.menu_add)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            if(item.itemId == R.id.action_add){
                // Checks the flags in the same order as getDataList and passes the result as the
                // "type" extra to the add screen, or an empty string when no flag is set.
                val type = when {
                    cash -> "cash"
                    bank -> "bank"
                    wallet -> "wallet"
                    else -> ""
                }
                val intent = Intent(context, FragmentActivity::class.java)
                intent.putExtra("FragmentName", "OperationSourceFragment")
                intent.putExtra("type", type)
                startActivity(intent)
            }
            true
        }

        requireView().findViewById<TextView>(R.id.toolbar_title).text = "بانک داری"

        requireView().findViewById<ClearableEditText>(R.id.txt_search).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Assumes the watcher always gets non-null text. Every edit restarts the load with
                // the loading view shown; typing "ab" starts two loads, and the second cancels the
                // first.
                search = s!!.toString().trim()
                getData(true)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // A missing or unknown type sets no flag, so the default title set above and the layout's
        // empty texts stay, and all sources are listed.
        when(requireArguments().getString("type", "")){
            "cash"->{
                cash = true
                requireView().findViewById<TextView>(R.id.tv_empty_view).text = "هیچ صندوقی یافت نشد"
                requireView().findViewById<TextView>(R.id.tv_empty_view_details).text = "برای اضافه کردن صندوق دکمه + را لمس کنید"
                requireView().findViewById<TextView>(R.id.toolbar_title).text = "انتخاب صندوق"
            }
            "bank"->{
                bank = true
                requireView().findViewById<TextView>(R.id.tv_empty_view).text = "هیچ بانکی یافت نشد"
                requireView().findViewById<TextView>(R.id.tv_empty_view_details).text = "برای اضافه کردن بانک دکمه + را لمس کنید"
                requireView().findViewById<TextView>(R.id.toolbar_title).text = "انتخاب بانک"
            }
            "wallet"->{
                wallet = true
                requireView().findViewById<TextView>(R.id.tv_empty_view).text = "هیچ تنخواه گردانی یافت نشد"
                requireView().findViewById<TextView>(R.id.tv_empty_view_details).text = "برای اضافه کردن تنخواه گردان دکمه + را لمس کنید"
                requireView().findViewById<TextView>(R.id.toolbar_title).text = "انتخاب تنخواه گردان"
            }
        }


        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Tapping a row hands that row's source id back to the caller instead of opening anything.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as SourceItems

            val bundle = Bundle()
            bundle.putLong("source_id", item.id)
            val intent = Intent().putExtras(bundle)
            // Requires a target fragment to have been set by the caller. The result goes straight
            // to its onActivityResult with the id under "source_id", and only then is the dialog
            // closed.
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            dismiss()
        }

    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up sources added in the activity started by the add
        // button.
        getLoadData()
    }

    override fun onLoadData(isResume: Boolean) {
        super.onLoadData(isResume)
        // getData uses requireView, so calls that arrive before the view exists or after it is
        // destroyed are dropped here.
        if(view == null)
            return

        getData(isResume)
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here also stops the query loops from collecting rows; onResume starts a fresh
        // load.
        mainJob?.cancel()
    }

    /**
     * Runs the blocking cursor work on the Default dispatcher while reading the flags and search
     * text from the fragment.
     */
    private suspend fun getDataList() = withContext(Dispatchers.Default){
        val itemsArrayList = ArrayList<SourceItems>()
        when {
            cash -> itemsArrayList.addAll(getDataListCash())
            bank -> itemsArrayList.addAll(getDataListBank())
            wallet -> itemsArrayList.addAll(getDataListWallet())
            else -> {
                itemsArrayList.addAll(getDataListCash())
                itemsArrayList.addAll(getDataListBank())
                itemsArrayList.addAll(getDataListWallet())
                // Sorts the merged list by id in descending order. For ids 5 and 9, 5 < 9 returns
                // 1, so 9 is placed first. Each query is already ordered, but the merged list
                // needs one overall order.
                itemsArrayList.sortWith { item1: SourceItems, item2: SourceItems ->
                    when {
                        item1.id > item2.id -> -1
                        item1.id < item2.id -> 1
                        else -> 0
                    }
                }
            }
        }

        return@withContext itemsArrayList
    }

    private fun getDataListBank(): ArrayList<SourceItems> {
        val itemsArrayList = ArrayList<SourceItems>()

        // Left-joins each source to its balance, which is the sum of debits minus the sum of
        // credits, grouped by detail id, for one fixed account id. Only sources of one type whose
        // names match the pattern are kept. Sources without matching transactions still appear,
        // with a null inventory. The column order matches the SourceItems constructor arguments
        // read by index 0 to 5.
        val query = """SELECT `source`.`source_Id`, `source`.`source_Name`, `source`.`source_Image`, `source`.`source_Type`, `source`.`source_CardNo`, `transaction`.`inventory` FROM `tbl_Sources` `source` LEFT JOIN (SELECT `trans_DetailId`, `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) `inventory` FROM `tbl_Transactions` WHERE `trans_AccountId` = 89 GROUP BY `trans_DetailId`) `transaction` ON `transaction`.`trans_DetailId` = `source`.`source_Id` WHERE `source`.`source_Name` LIKE ? AND `source`.`source_Type` = 2 ORDER BY `source`.`source_Id` DESC;"""

        // When db is null, use gets a null cursor and the list stays empty; otherwise use closes
        // the cursor even if reading throws.
        BaseActivity.db?.rawQuery(query, arrayOf("%$search%")).use { cursor ->
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // rows are only collected while the loading job is alive
                    if (mainJob != null && !mainJob!!.isCancelled)
                        itemsArrayList.add(SourceItems(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getInt(3) ,
                            cursor.getString(4) , cursor.getLong(5)))

                    cursor.moveToNext()
                }
            }
        }

        return itemsArrayList
    }

    private fun getDataListCash(): ArrayList<SourceItems> {
        val itemsArrayList = ArrayList<SourceItems>()

        // Same shape as the bank query. Only the fixed account id and source type differ.
        val query = """SELECT `source`.`source_Id`, `source`.`source_Name`, `source`.`source_Image`, `source`.`source_Type`, `source`.`source_CardNo`, `transaction`.`inventory` FROM `tbl_Sources` `source` LEFT JOIN (SELECT `trans_DetailId`, `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) `inventory` FROM `tbl_Transactions` WHERE `trans_AccountId` = 88 GROUP BY `trans_DetailId`) `transaction` ON `transaction`.`trans_DetailId` = `source`.`source_Id` WHERE `source`.`source_Name` LIKE ? AND `source`.`source_Type` = 1 ORDER BY `source`.`source_Id` DESC;"""

        BaseActivity.db?.rawQuery(query, arrayOf("%$search%")).use { cursor ->
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // rows are only collected while the loading job is alive
                    if (mainJob != null && !mainJob!!.isCancelled)
                        itemsArrayList.add(SourceItems(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getInt(3) ,
                            cursor.getString(4) , cursor.getLong(5)))

                    cursor.moveToNext()
                }
            }
        }

        return itemsArrayList
    }

    private fun getDataListWallet(): ArrayList<SourceItems> {
        val itemsArrayList = ArrayList<SourceItems>()

        // Same shape as the other two queries, with its own fixed account id and source type.
        val query = """SELECT `source`.`source_Id`, `source`.`source_Name`, `source`.`source_Image`, `source`.`source_Type`, `source`.`source_CardNo`, `transaction`.`inventory` FROM `tbl_Sources` `source` LEFT JOIN (SELECT `trans_DetailId`, `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) `inventory` FROM `tbl_Transactions` WHERE `trans_AccountId` = 87 GROUP BY `trans_DetailId`) `transaction` ON `transaction`.`trans_DetailId` = `source`.`source_Id` WHERE `source`.`source_Name` LIKE ? AND `source`.`source_Type` = 3 ORDER BY `source`.`source_Id` DESC;"""

        BaseActivity.db?.rawQuery(query, arrayOf("%$search%")).use { cursor ->
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // rows are only collected while the loading job is alive
                    if (mainJob != null && !mainJob!!.isCancelled)
                        itemsArrayList.add(SourceItems(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getInt(3) ,
                            cursor.getString(4) , cursor.getLong(5)))

                    cursor.moveToNext()
                }
            }
        }

        return itemsArrayList
    }

    fun getData(isNew : Boolean){
        if(isNew)
            // The loading view is shown only for new loads. A load that is not new refreshes the
            // list without covering it.
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE

        // Each call cancels the previous job and starts a new one on the main thread, so only the
        // latest load sets the adapter.
        mainJob?.cancel()
        mainJob = MainScope().launch {
            val itemsArrayList = getDataList()
            // The view can be destroyed while getDataList runs, and requireView below would then
            // throw.
            if(view == null)
                return@launch

            mAdapter.setNewInstance(itemsArrayList)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // The item count after setNewInstance decides whether the list or the empty view is
            // shown, so an empty search result also shows the empty view.
            if(mAdapter.itemCount == 0){
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            }
            else{
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            // The base class's onLoadFromServer is called with the same flag only after the local
            // rows are shown.
            onLoadFromServer(isNew)
        }
    }

    companion object {
        /**
         * Stores the type under "type". onViewCreated recognises only "cash", "bank" and "wallet";
         * any other value lists all sources.
         */
        fun newInstance(type : String): SourceChooseFragment {
            val fragment = SourceChooseFragment()
            val args = Bundle()
            args.putString("type", type)
            fragment.arguments = args
            return fragment
        }
    }
}
