/*
 * Shows a full-screen dialog listing received cheques from the local database, filtered by a typed
 * cheque-number fragment, and hands the chosen cheque's id back to the target fragment. Typing in
 * the search box or a load request runs getData, which cancels any running query, reads matching
 * rows on a background dispatcher through fillChequeDataList, and then fills the adapter on the
 * main thread. The list always starts with one header row, so the empty view is chosen by
 * comparing the item count with one. The search text is kept in a shared field that the background
 * query reads, and the running job is kept in mainJob so that onPause and later searches can
 * cancel it.
 */
package com.finance.ino.choose.cheque

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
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

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseDialogFragment
import com.finance.ino.items.RecChequeItems
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.recycleritemdecoration.ItemDecorations
import com.finance.recycleritemdecoration.VerticalItemDecoration
import com.google.android.material.appbar.AppBarLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Before it is shown, it must have a target fragment set, because a row click reports straight to
 * that fragment's onActivityResult.
 */
class RecChequeChooseFragment : BaseDialogFragment() {
    private lateinit var mAdapter: RecChequeChooseAdapter
    /**
     * Holds the trimmed search text that fillChequeDataList puts into its LIKE pattern; an empty
     * value matches every cheque number.
     */
    var search = ""

    companion object {
        fun newInstance(): RecChequeChooseFragment {
            val args = Bundle()
            val fragment = RecChequeChooseFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The style is set here, before the dialog is built, so the full-screen DialogFragment
        // theme applies.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragment)
        // The adapter starts with no data; the first getData call fills it through setNewInstance.
        mAdapter = RecChequeChooseAdapter(null, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rec_cheque_choose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the toolbar below the status bar; this
        // throws if baseActivity is null.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
            .setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        view.findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_toolbar_arrow_back)
            view.findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { v: View? -> dismiss() }
        view.findViewById<TextView>(R.id.toolbar_title).text = "انتخاب چک"

        view.findViewById<ClearableEditText>(R.id.txt_search)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence, start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence, start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Every keystroke runs a new query with the loading view shown, and each new
                    // query cancels the one still running.
                    search = sequence.toString().trim()
                    getData(true)
                }

                override fun afterTextChanged(s: Editable) {}
            })

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(context)
        // divider only under cheque rows (view type 1)
        val decoration: VerticalItemDecoration = ItemDecorations.vertical(context)
            .type(1, R.drawable.item_decorator_start_70dp)
            .create()
        view.findViewById<RecyclerView>(R.id.recycler_view)
            .addItemDecoration(decoration)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The clicked item is cast before its type is checked, and only type 1 cheque rows
                // return a result, so a click on the header row does nothing.
                val acc = adapter.getItem(position) as RecChequeItems
                when (adapter.getItemViewType(position)) {
                    1 -> {
                        val args = Bundle()
                        args.putLong("cheque_id", acc.id)
                        val intent = Intent().putExtras(args)
                        // This throws if no target fragment was set; the id travels under the
                        // "cheque_id" extra with RESULT_OK.
                        targetFragment!!
                            .onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                        dismiss()
                    }
                }
            }
        })
    }

    override fun onLoadData(isRefresh: Boolean) {
        super.onLoadData(isRefresh)
        // Skips loading when the view is not created yet, because getData needs requireView for
        // the loading indicator.
        if (view == null) return
        getData(isRefresh)
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    private var mainJob: Job? = null
    fun getData(showLoading: Boolean) {
        if (showLoading) requireView().findViewById<LinearLayout>(R.id.loading_view).visibility =
            View.VISIBLE
        // Every call cancels the earlier job and starts a new coroutine, kept in mainJob, so
        // only the latest query calls setNewInstance.
        mainJob?.cancel()
        // A new MainScope is created on each call, so lifecycle cancellation depends only on
        // mainJob, which onPause cancels.
        mainJob = MainScope().launch {
            // If the job is cancelled while the query runs, withContext throws a cancellation on
            // return, so none of the lines below run for a stale query.
            val maps = fillChequeDataList()
            // The view can be destroyed while the query runs in the background; in that case the
            // result is dropped.
            if (view == null) return@launch
            mAdapter.setNewInstance(maps)
            requireView()
                .findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // the header row is always present, so a single item means no cheques
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility =
                    View.GONE
            }
            onLoadFromServer(showLoading)
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here stops the row loop in fillChequeDataList from building items and stops
        // the adapter update after the fragment leaves the foreground.
        if (mainJob != null) mainJob!!.cancel()
    }

    private suspend fun fillChequeDataList(): MutableList<RecChequeItems> {
        return withContext(Dispatchers.Default) {
            val maps = ArrayList<RecChequeItems>()
            // Only rows with sub_Type 4 and sub_ChequeStatus 1 are selected, newest sub_Id first.
            val sqlGetAll =
                "SELECT * FROM `tbl_SubReceives` WHERE `sub_Type` = 4 AND `sub_ChequeNo` LIKE ? AND `sub_ChequeStatus` = 1 ORDER BY `sub_Id` DESC;"
            // header row (view type 2)
            maps.add(RecChequeItems(2, 0, "", 0, 0, "", 0))
            var cursor: Cursor? = null
            val db = BaseActivity.db
            if (db != null)
                // The search is wrapped in % signs for a substring match, so a search of "12"
                // matches cheque number "5123"; if the database is null the cursor stays null and
                // only the header row is returned.
                cursor = db.rawQuery(sqlGetAll, arrayOf("%$search%"))
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                do {
                    // After cancellation, each remaining row is skipped, but the loop still moves
                    // through the cursor to its end before it closes.
                    if (mainJob == null || mainJob!!.isCancelled) {
                        continue
                    }
                    val id = cursor.getLong(cursor.getColumnIndex("sub_Id"))
                    val number =
                        cursor.getString(cursor.getColumnIndex("sub_ChequeNo"))
                    val time = cursor.getLong(cursor.getColumnIndex("sub_ChequeTime"))
                    val price = cursor.getLong(cursor.getColumnIndex("sub_Price"))
                    val bank =
                        cursor.getString(cursor.getColumnIndex("sub_ChequeBankImage"))
                    val status =
                        cursor.getInt(cursor.getColumnIndex("sub_ChequeStatus"))
                    maps.add(
                        RecChequeItems(
                            1,
                            id,
                            number,
                            time,
                            price,
                            bank,
                            status
                        )
                    )
                } while (cursor.moveToNext())
            }
            // The cursor is closed on every path that opened one, and the list always holds at
            // least the header row.
            if (cursor != null) cursor.close()
            maps
        }
    }
}
