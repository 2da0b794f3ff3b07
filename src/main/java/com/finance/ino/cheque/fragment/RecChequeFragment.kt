/*
 * Lists received cheques from the local database and lets the user narrow them by status, due date
 * and part of the cheque number through a filter dialog. onAttach builds the dialog and adapter
 * once, and onViewCreated wires the dialog's radio buttons and text field to the shared state and
 * search fields. getData launches a coroutine that reads those fields through fillChequeDataList
 * on a background dispatcher, then hands the rows to the adapter and switches between the loading,
 * list and empty views. onPause cancels the running job, and rows read after the cancel are
 * skipped.
 */
package com.finance.ino.cheque.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.cheque.adapter.RecChequeAdapter
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.RecChequeItems
import com.finance.recycleritemdecoration.ItemDecorations
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecChequeFragment : BaseFragment() {

    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    private lateinit var parentFrag: ChequeFragment
    private lateinit var mAdapter: RecChequeAdapter

    /**
     * Radio clicks change this at once, even if the dialog is then closed without Save; the list
     * only reflects it on the next getData.
     */
    private var state = 0 // 0: all 1: normal 2: receipt 3: pass 4: sell 5: due date
    /**
     * Wrapped in % signs when bound to the query, so it matches anywhere in the cheque number.
     */
    private var search = ""
    /**
     * Holds the most recently launched load; onPause cancels it and fillChequeDataList checks it
     * before reading each row.
     */
    private var mainJob : Job? = null

    companion object {
        /**
         * Passing true makes the view open with state 5, the due-date filter.
         */
        fun newInstance(due: Boolean): RecChequeFragment {
            val args = Bundle()
            args.putBoolean("due", due)
            val fragment = RecChequeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws unless this fragment is hosted as a child of ChequeFragment.
        parentFrag = parentFragment as ChequeFragment
        // The dialog and adapter are built here so the lateinit fields are set before
        // onViewCreated wires them up.
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_cheque, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()

        mAdapter = RecChequeAdapter(null, context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_cheque_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs each time the view is created, so the due flag from newInstance wins over any
        // filter chosen before the view was rebuilt.
        if (requireArguments().getBoolean("due", false)) state = 5

        dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).setOnClickListener { state = 0 }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_normal).setOnClickListener { state = 1 }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_receipt).setOnClickListener { state = 2 }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_pass).setOnClickListener { state = 3 }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_sell).setOnClickListener { state = 4 }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_due_date).setOnClickListener { state = 5 }

        val btnDelete = dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter)
        btnDelete.setOnClickListener {
            // Delete clears both the status filter and the number search before reloading with the
            // loading view shown.
            state = 0
            search = ""
            getData(true)
            dialogFilter.dismiss()
        }
        val btnSave = dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_filter_done)
        btnSave.setOnClickListener {
            getData(true)
            dialogFilter.dismiss()
        }

        val btnFilter = view.findViewById<ImageButton>(R.id.btn_filters)
        btnFilter.setOnClickListener { showDialogFilter() }

        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            // search is updated on every keystroke but only takes effect when Save or Delete calls
            // getData.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                search = charSequence.toString().trim()
            }
            override fun afterTextChanged(editable: Editable?) {}
        })

        val layoutManager = LinearLayoutManager(context)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = layoutManager
        val itemDecoration = ItemDecorations.vertical(context)
                .type(1, R.drawable.item_decorator_start_70dp)
                .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecoration)
        recyclerView.adapter = mAdapter

        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as RecChequeItems
            // Only cheque rows (type 1) open the detail screen; the header row at position 0 is
            // type 2 and is ignored here.
            if (adapter.getItemViewType(position) == 1) {
                parentFrag.mFragmentNavigation!!.pushFragment(RecChequeViewFragment.newInstance(item.id))
            }
        }

        mAdapter.setOnItemChildClickListener { adapter, view1, position ->
            val id = view1.id
            // The filter button exists only on the header row (type 2), and it reopens the
            // filter dialog.
            if (adapter.getItemViewType(position) == 2) {
                if (id == R.id.btn_filter) {
                    showDialogFilter()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // onLoadData can arrive before the view exists, and getData needs the view to show the
        // loading layout.
        if (view == null) return
        getData(progress)
    }

    override fun onPause() {
        super.onPause()
        // A cancel makes fillChequeDataList skip the remaining rows, and withContext then throws
        // CancellationException instead of returning, so the adapter is not updated.
        if (mainJob != null)
            mainJob!!.cancel()
    }

    private fun showDialogFilter() {
        // A state outside 0 to 5 matches no branch and leaves whichever radio was checked before.
        when (state) {
            0 -> { dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked = true }
            1 -> { dialogViewFilter.findViewById<RadioButton>(R.id.radio_normal).isChecked = true }
            2 -> { dialogViewFilter.findViewById<RadioButton>(R.id.radio_receipt).isChecked = true }
            3 -> { dialogViewFilter.findViewById<RadioButton>(R.id.radio_pass).isChecked = true }
            4 -> { dialogViewFilter.findViewById<RadioButton>(R.id.radio_sell).isChecked = true }
            5 -> { dialogViewFilter.findViewById<RadioButton>(R.id.radio_due_date).isChecked = true }
        }
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).setText(search)
        dialogFilter.show()
    }

    /**
     * With progress true, the loading layout is shown first; it is hidden again once the rows are
     * in the adapter.
     */
    fun getData(progress: Boolean) {
        if (progress) {
            val loadingLayout = requireView().findViewById<LinearLayout>(R.id.loading_view)
            loadingLayout.visibility = VISIBLE
        }

        // The coroutine starts on the main thread, so the adapter and views are touched there,
        // while the query runs on Dispatchers.Default.
        mainJob = MainScope().launch {
            val dataList = fillChequeDataList()

            // The view may have been destroyed while the query ran, and requireView would throw
            // then.
            if (view != null) {
                mAdapter.setNewInstance(dataList)

                val loadingLayout2 = requireView().findViewById<LinearLayout>(R.id.loading_view)
                loadingLayout2.visibility = GONE
                // The header row is always present, so a count of 1 means the query found no
                // cheques; for example, a search with no matches gives 1 and shows the empty view.
                if (mAdapter.itemCount == 1) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = GONE
                    requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = VISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = GONE
                }

                // Called only after the local rows are on screen, with the same progress flag.
                onLoadFromServer(progress)
            }
        }
    }

    private suspend fun fillChequeDataList() : MutableList<RecChequeItems> {
        return withContext(Dispatchers.Default) {
            val dataList: MutableList<RecChequeItems> = ArrayList()
            // Only rows with sub_Type 4 are read; the single placeholder is bound to the search
            // text below.
            var qq = "SELECT * FROM `tbl_SubReceives` WHERE `sub_Type` = 4 AND `sub_ChequeNo` LIKE ?"

            // States 1 to 4 are compared directly with sub_ChequeStatus; for example, state 3
            // appends AND sub_ChequeStatus = 3.
            if (state != 0 && state != 5)
                qq += " AND `sub_ChequeStatus` = $state"
            if (state == 5)
                // State 5 keeps only status-1 cheques whose time is at or before the activity's
                // time; baseActivity!! throws if it is null.
                qq += " AND `sub_ChequeTime` <= " + baseActivity!!.time + " AND `sub_ChequeStatus` = 1"

            qq += " ORDER BY `sub_Id` DESC;"

            // Header row of type 2 at position 0, added before any cheque row, so the list is
            // never empty.
            dataList.add(RecChequeItems(2, 0, "", 0, 0, "", 0))

            // If db is null the cursor is null and only the header row is returned.
            val cursor = BaseActivity.db?.rawQuery(qq, arrayOf("%$search%"))
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // rows are skipped once the loading job has been cancelled
                    val job = mainJob
                    // Skipped rows are not added, but the cursor still advances below so the loop
                    // ends.
                    if (job != null && !job.isCancelled) {
                        val id = cursor.getLong(cursor.getColumnIndex("sub_Id"))
                        val chequeNum = cursor.getString(cursor.getColumnIndex("sub_ChequeNo"))
                        val time = cursor.getLong(cursor.getColumnIndex("sub_ChequeTime"))
                        val price = cursor.getLong(cursor.getColumnIndex("sub_Price"))
                        val bankImage = cursor.getString(cursor.getColumnIndex("sub_ChequeBankImage"))
                        val status = cursor.getInt(cursor.getColumnIndex("sub_ChequeStatus"))

                        dataList.add(RecChequeItems(1, id, chequeNum, time, price, bankImage, status))
                    }
                    cursor.moveToNext()
                }
            }
            // Closed after the loop, including when the cursor was empty.
            cursor?.close()
            dataList
        }
    }
}
