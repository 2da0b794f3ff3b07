/*
 * Lists one kind of money source (cash, bank or wallet, or all three) from the local SQLite
 * database, filtered by a name search, and lets the user open a source or edit its opening
 * balance. The arguments from newInstance set the type flags and balance mode in onViewCreated.
 * Every load goes through getData, which runs getDataList off the main thread and shows the result
 * in mAdapter or in the empty view. Only one load runs at a time, tracked by mainJob. In balance
 * mode, a tap goes through setFirst to a calculator, and onActivityResult sends the chosen amount
 * to the server and reloads the list.
 */
package com.finance.ino.source.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.SourceItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.ino.source.adapter.SourceAdapter
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call

/**
 * Fragment showing sources of one type, or all of them, with a live search and an optional
 * opening-balance mode.
 */
class SourceFragment : BaseFragment() {

    /**
     * Created in onAttach, before any view exists, so getData can always set its contents.
     */
    private lateinit var mAdapter: SourceAdapter
    /**
     * The running load coroutine. getData replaces it, and onPause cancels it. The cursor loops
     * also check it and stop adding rows once it is cancelled.
     */
    private var mainJob: Job? = null
    /**
     * Request code passed to startForResult in setFirst and matched again in onActivityResult.
     */
    private val requestPrice = 1
    /**
     * Stored by setFirst together with firstId. firstId is the source whose opening balance is
     * later sent in onActivityResult.
     */
    private var firstType: Int = 0
    private var firstId: Long = 0

    /**
     * Trimmed search text, bound into every query as a LIKE pattern wrapped in percent signs, so
     * it matches any part of a source name.
     */
    var search: String = ""
    /**
     * At most one of cash, bank and wallet is set, from the "type" argument. When none is set,
     * getDataList merges all three lists.
     */
    var cash: Boolean = false
    var bank: Boolean = false
    var wallet: Boolean = false
    /**
     * Read from the "balance" argument. It limits inventory to the document flagged doc_First and
     * turns item taps into opening-balance edits.
     */
    var balance: Boolean = false

    /**
     * Creates the adapter with no data; getData later fills it with setNewInstance. Enabling the
     * options menu here makes onCreateOptionsMenu add the add action.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        mAdapter = SourceAdapter(null, context, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_source, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads the app bar by the activity's status bar height so the toolbar content sits below
        // the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (view.findViewById<TextView>(R.id.toolbar_title)).text="بانکداری"
        // Each text change stores the trimmed text and reloads at once. getData cancels the
        // previous load, so fast typing leaves only the last search running.
        view.findViewById<ClearableEditText>(R.id.txt_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                search = charSequence.toString().trim()
                getData(true)
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A positive dy means the list is being scrolled toward later items; the keyboard
                // is hidden then so it does not cover the rows.
                if (dy > 0)
                    hideSoftInput(view.findViewById(R.id.txt_search))
            }
        })
        balance = requireArguments().getBoolean("balance", false)
        val type = requireArguments().getString("type", "")
        // Sets the matching type flag plus the empty-view and title texts. An unknown or missing
        // type sets no flag and keeps the default title, which makes getDataList load every type.
        when (type) {
            "wallet" -> {
                wallet = true
                (view.findViewById<TextView>(R.id.tv_empty_view)).text="هیچ تنخواه گردانی یافت نشد"
                (view.findViewById<TextView>(R.id.tv_empty_view_details)).text="برای اضافه کردن تنخواه گردان دکمه + را لمس کنید"
                if (balance)
                    (view.findViewById<TextView>(R.id.toolbar_title)).text="موجودی تنخواه گردان ها"
                else
                    (view.findViewById<TextView>(R.id.toolbar_title)).text="تنخواه گردان ها"
            }
            "bank" -> {
                bank = true
                (view.findViewById<TextView>(R.id.tv_empty_view)).text="هیچ بانکی یافت نشد"
                (view.findViewById<TextView>(R.id.tv_empty_view_details)).text="برای اضافه کردن بانک دکمه + را لمس کنید"
                if (balance)
                    (view.findViewById<TextView>(R.id.toolbar_title)).text="موجودی بانک ها"
                else
                    (view.findViewById<TextView>(R.id.toolbar_title)).text="بانک ها"
            }
            "cash" -> {
                cash = true
                (view.findViewById<TextView>(R.id.tv_empty_view)).text="هیچ صندوقی یافت نشد"
                (view.findViewById<TextView>(R.id.tv_empty_view_details)).text="برای اضافه کردن صندوق دکمه + را لمس کنید"
                if (balance)
                    (view.findViewById<TextView>(R.id.toolbar_title)).text="موجودی صندوق ها"
                else
                    (view.findViewById<TextView>(R.id.toolbar_title)).text="صندوق ها"
            }
        }
        view.findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(LinearLayoutManager(context))
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // In balance mode a tap opens the opening-balance calculator for that source; otherwise it
        // pushes the source's detail screen with its id.
        mAdapter.setOnItemClickListener { baseQuickAdapter, _, position ->
            val cash = baseQuickAdapter.getItem(position) as SourceItems
            if (balance) {
                setFirst(cash.id, cash.type, cash.name)
            } else
                mFragmentNavigation!!.pushFragment(SourceViewFragment.newInstance(cash.id))
        }
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    /**
     * Skips the load when the view is gone, since getData needs requireView for the loading and
     * empty views.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if (view == null)
            return
        getData(progress)
    }

    /**
     * Cancelling here stops a load that started before the fragment left the screen from adding
     * rows or updating views.
     */
    override fun onPause() {
        super.onPause()
        if (mainJob != null) {
            mainJob!!.cancel()
        }
    }

    /**
     * Runs on Dispatchers.Default so the three SQLite queries stay off the main thread. A single
     * type returns its list already in descending id order from SQL. Merging all three needs an
     * extra sort, because each sub-list is only sorted within itself. For example, cash ids 9,4
     * and bank ids 7,2 merge to 9,4,7,2 and sort to 9,7,4,2.
     */
    suspend fun getDataList(): MutableList<SourceItems> = withContext(Dispatchers.Default) {
        val result = arrayListOf<SourceItems>()
        when {
            cash -> result.addAll(getDataListCash())
            bank -> result.addAll(getDataListBank())
            wallet -> result.addAll(getDataListWallet())
            else -> {
                result.addAll(getDataListCash())
                result.addAll(getDataListBank())
                result.addAll(getDataListWallet())
                result.sortWith(Comparator { o1, o2 ->
                    when {
                        o1.id > o2.id -> -1
                        o1.id < o2.id -> 1
                        else -> 0
                    }
                })
            }
        }
        return@withContext result
    }

    /**
     * Loads type-2 sources, with inventory computed from transactions on account 89. The cash and
     * wallet loaders follow the same pattern with their own account and type numbers.
     */
    private fun getDataListBank(): ArrayList<SourceItems> {
        val list = arrayListOf<SourceItems>()
        val query = StringBuilder()
        // The LEFT JOIN keeps sources that have no transactions; their inventory column is NULL.
        // Inventory is debits minus credits per source. For example, debits 500 and 200 with a
        // credit of 300 give 400. Balance mode counts only the transactions of the document whose
        // doc_First is 1.
        if (balance) {
            query.append("SELECT `source`.`source_Id`, `source`.`source_Name`, `source`.`source_Image`, `source`.`source_Type`, `source`.`source_CardNo`, `transaction`.`inventory` ")
                    .append("FROM `tbl_Sources` `source` ")
                    .append("LEFT JOIN (SELECT `trans_DetailId`, `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) `inventory` ")
                    .append("FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) AND")
                    .append(" `trans_AccountId` = ").append(89)
                    .append(" GROUP BY `trans_DetailId`) `transaction` ON `transaction`.`trans_DetailId` = `source`.`source_Id` ")
                    .append("WHERE `source`.`source_Name` LIKE ? AND `source`.`source_Type` = ").append(2)
                    .append(" ORDER BY `source`.`source_Id` DESC;")
        } else {
            // Same query without the document filter, so inventory covers every transaction on
            // that account for the source.
            query.append("SELECT `source`.`source_Id`, `source`.`source_Name`, `source`.`source_Image`, `source`.`source_Type`, `source`.`source_CardNo`, `transaction`.`inventory` ")
                    .append("FROM `tbl_Sources` `source` ")
                    .append("LEFT JOIN (SELECT `trans_DetailId`, `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) `inventory` ")
                    .append("FROM `tbl_Transactions` WHERE `trans_AccountId` = ").append(89)
                    .append(" GROUP BY `trans_DetailId`) `transaction` ON `transaction`.`trans_DetailId` = `source`.`source_Id` ")
                    .append("WHERE `source`.`source_Name` LIKE ? AND `source`.`source_Type` = ").append(2)
                    .append(" ORDER BY `source`.`source_Id` DESC;")
        }

        var source: SourceItems
        var cursor: Cursor? = null
        // When the shared database is null, no query runs, the cursor stays null and an empty list
        // is returned.
        if (BaseActivity.db != null)
            cursor = BaseActivity.db!!.rawQuery(query.toString(), arrayOf("%$search%"))
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Once mainJob is cancelled, rows are no longer added, but the loop still walks to
                // the end of the cursor and closes it.
                if (mainJob != null && !mainJob!!.isCancelled) {
                    val id = cursor.getLong(0)
                    val name = cursor.getString(1)
                    val image = cursor.getString(2)
                    val type = cursor.getInt(3)
                    val cardNo = cursor.getString(4)
                    val inventory = cursor.getLong(5)
                    source = SourceItems(id, name, image, type, cardNo, inventory)
                    list.add(source)
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return list
    }

    /**
     * Loads type-1 sources, with inventory from account 88; the structure matches getDataListBank.
     */
    private fun getDataListCash(): ArrayList<SourceItems> {
        val list = arrayListOf<SourceItems>()
        val query = StringBuilder()
        // In balance mode, inventory comes only from transactions in the doc_First document.
        if (balance) {
            query.append("SELECT `source`.`source_Id`, `source`.`source_Name`, `source`.`source_Image`, `source`.`source_Type`, `source`.`source_CardNo`, `transaction`.`inventory` ")
                    .append("FROM `tbl_Sources` `source` ")
                    .append("LEFT JOIN (SELECT `trans_DetailId`, `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) `inventory` ")
                    .append("FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) AND")
                    .append(" `trans_AccountId` = ").append(88)
                    .append(" GROUP BY `trans_DetailId`) `transaction` ON `transaction`.`trans_DetailId` = `source`.`source_Id` ")
                    .append("WHERE `source`.`source_Name` LIKE ? AND `source`.`source_Type` = ").append(1)
                    .append(" ORDER BY `source`.`source_Id` DESC;")
        } else {
            query.append("SELECT `source`.`source_Id`, `source`.`source_Name`, `source`.`source_Image`, `source`.`source_Type`, `source`.`source_CardNo`, `transaction`.`inventory` ")
                    .append("FROM `tbl_Sources` `source` ")
                    .append("LEFT JOIN (SELECT `trans_DetailId`, `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) `inventory` ")
                    .append("FROM `tbl_Transactions` WHERE `trans_AccountId` = ").append(88)
                    .append(" GROUP BY `trans_DetailId`) `transaction` ON `transaction`.`trans_DetailId` = `source`.`source_Id` ")
                    .append("WHERE `source`.`source_Name` LIKE ? AND `source`.`source_Type` = ").append(1)
                    .append(" ORDER BY `source`.`source_Id` DESC;")
        }

        var source: SourceItems
        var cursor: Cursor? = null
        if (BaseActivity.db != null)
            cursor = BaseActivity.db!!.rawQuery(query.toString(), arrayOf("%$search%"))
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                if (mainJob != null && !mainJob!!.isCancelled) {
                    val id = cursor.getLong(0)
                    val name = cursor.getString(1)
                    val image = cursor.getString(2)
                    val type = cursor.getInt(3)
                    val cardNo = cursor.getString(4)
                    val inventory = cursor.getLong(5)
                    source = SourceItems(id, name, image, type, cardNo, inventory)
                    list.add(source)
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return list
    }

    /**
     * Loads type-3 sources, with inventory from account 87; the structure matches getDataListBank.
     */
    private fun getDataListWallet(): ArrayList<SourceItems> {
        val list = arrayListOf<SourceItems>()
        val query = StringBuilder()
        // In balance mode, inventory comes only from transactions in the doc_First document.
        if (balance) {
            query.append("SELECT `source`.`source_Id`, `source`.`source_Name`, `source`.`source_Image`, `source`.`source_Type`, `source`.`source_CardNo`, `transaction`.`inventory` ")
                    .append("FROM `tbl_Sources` `source` ")
                    .append("LEFT JOIN (SELECT `trans_DetailId`, `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) `inventory` ")
                    .append("FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) AND")
                    .append(" `trans_AccountId` = ").append(87)
                    .append(" GROUP BY `trans_DetailId`) `transaction` ON `transaction`.`trans_DetailId` = `source`.`source_Id` ")
                    .append("WHERE `source`.`source_Name` LIKE ? AND `source`.`source_Type` = ").append(3)
                    .append(" ORDER BY `source`.`source_Id` DESC;")
        } else {
            query.append("SELECT `source`.`source_Id`, `source`.`source_Name`, `source`.`source_Image`, `source`.`source_Type`, `source`.`source_CardNo`, `transaction`.`inventory` ")
                    .append("FROM `tbl_Sources` `source` ")
                    .append("LEFT JOIN (SELECT `trans_DetailId`, `trans_AccountId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) `inventory` ")
                    .append("FROM `tbl_Transactions` WHERE `trans_AccountId` = ").append(87)
                    .append(" GROUP BY `trans_DetailId`) `transaction` ON `transaction`.`trans_DetailId` = `source`.`source_Id` ")
                    .append("WHERE `source`.`source_Name` LIKE ? AND `source`.`source_Type` = ").append(3)
                    .append(" ORDER BY `source`.`source_Id` DESC;")
        }

        var source: SourceItems
        var cursor: Cursor? = null
        if (BaseActivity.db != null)
            cursor = BaseActivity.db!!.rawQuery(query.toString(), arrayOf("%$search%"))
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                if (mainJob != null && !mainJob!!.isCancelled) {
                    val id = cursor.getLong(0)
                    val name = cursor.getString(1)
                    val image = cursor.getString(2)
                    val type = cursor.getInt(3)
                    val cardNo = cursor.getString(4)
                    val inventory = cursor.getLong(5)
                    source = SourceItems(id, name, image, type, cardNo, inventory)
                    list.add(source)
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return list
    }

    /**
     * The progress flag controls only whether the loading overlay is shown at the start. The
     * overlay is hidden again after every completed load, whatever the flag.
     */
    fun getData(progress: Boolean) {
        if (progress) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }
        // Each call cancels the earlier load before starting a new coroutine, so only the latest
        // search sets the adapter.
        mainJob?.cancel()
        // MainScope runs on the main dispatcher, so the view updates after getDataList are on the
        // UI thread, while the query itself runs on Dispatchers.Default.
        mainJob = MainScope().launch {
            val list = getDataList()
            // The view may have been destroyed while the query ran; leaving here avoids
            // requireView throwing.
            if (view == null)
                return@launch
            mAdapter.setNewInstance(list)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // Toggles the list and the empty view so exactly one of them is visible after each
            // load.
            if (mAdapter.itemCount == 0) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            // Called only after the local list is shown, with the same progress flag.
            onLoadFromServer(progress)
        }
    }

    /**
     * Remembers the tapped source for onActivityResult. It then fetches the source's current
     * opening inventory, using the account that matches its type: 1 uses 88, 2 uses 89 and 3 uses
     * 87, the same pairs the queries use. Any other type starts the calculator at 0.
     */
    private fun setFirst(id: Long, type: Int, name: String) {
        firstType = type
        firstId = id
        var inventory = 0L
        when (type) {
            1 ->
                inventory = baseActivity!!.helper!!.getSumDetailInventoryFirst(88L, id)
            2 ->
                inventory = baseActivity!!.helper!!.getSumDetailInventoryFirst(89L, id)
            3 ->
                inventory = baseActivity!!.helper!!.getSumDetailInventoryFirst(87L, id)
        }
        // The calculator starts at the current opening value, and its result comes back through
        // onActivityResult under requestPrice.
        startForResult(CalculatorFragment.newInstance(inventory.toString(), "موجودی اولیه $name"), requestPrice)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on a confirmed calculator result for requestPrice; cancelled or unrelated
        // results are ignored.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == requestPrice) {
            // A missing "result" extra is read as 0.
            val inventory = data.getLongExtra("result", 0)
            // Sends the amount for firstId, so setFirst must have run before the calculator was
            // opened.
            val call: Call<ResultTask> = apiService.setFirstSource(apiToken, 5, lastTaskId, firstId, inventory)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    // On success the list is reloaded with the loading overlay so the new
                    // inventory shows. A failed call changes nothing here.
                    if (success) {
                        getData(true)
                        MDToast.makeText(context, "موجودی اولیه با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                    }
                }
            })

        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
            // Opens the source editor for the same type as this list. When no type flag is set, an
            // empty type string is passed.
            R.id.action_add -> {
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
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Builds the fragment with the "type" and "balance" arguments that onViewCreated reads
         * through requireArguments.
         */
        fun newInstance(type: String, balance: Boolean): SourceFragment {
            val bundle = Bundle()
            bundle.putString("type", type)
            bundle.putBoolean("balance", balance)
            val fragment = SourceFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
