/*
 * Shows a searchable, filterable list of paid cheques (rows of `tbl_SubPayments` with `sub_Type`
 * 4, joined to their bank's image) inside a parent `ChequeFragment`. `onAttach` builds the filter
 * dialog and an empty adapter once. `onViewCreated` wires the dialog's radio buttons and search
 * box to the shared `state` and `search` fields; the dialog's buttons then call `getData`.
 * `getData` runs `fillChequeDataList` off the main thread, which turns `state` and `search` into a
 * SQL query, then swaps the adapter list and toggles the loading and empty views. The running load
 * is kept in `mainJob` so `onPause` can cancel it.
 */
package com.finance.ino.cheque.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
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
import com.finance.ino.cheque.adapter.PayChequeAdapter
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PayChequeItems
import com.finance.recycleritemdecoration.ItemDecorations
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PayChequeFragment : BaseFragment() {
    /**
     * Filter mode: 0 shows all cheques, 1 and 2 match that `sub_ChequeStatus`, and 3 shows
     * status-1 cheques whose `sub_ChequeTime` is not after the activity's `time`.
     */
    private var state: Int = 0
    private var search: String = ""
    private var mainJob: Job? = null
    private var chequeDate: Long = 0
    private lateinit var mAdapter: PayChequeAdapter
    private lateinit var parentFrag: ChequeFragment
    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog

    companion object {
        /**
         * Passing `due = true` makes the list open with filter state 3 instead of showing all
         * cheques.
         */
        fun newInstance(due: Boolean): PayChequeFragment {
            val fragment = PayChequeFragment()
            val bundle: Bundle = Bundle()
            bundle.putBoolean("due", due)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws `ClassCastException` unless the parent fragment is a `ChequeFragment`, which
        // later supplies the navigation used on item clicks.
        parentFrag = parentFragment as ChequeFragment
        chequeDate = baseActivity!!.time

        // `dialogViewFilter` is assigned inside this `run` block, so it must run before the
        // `findViewById` calls below and before `onViewCreated` wires the listeners.
        dialogFilter = AlertDialog.Builder(context, R.style.MyDialogTheme).run {
            dialogViewFilter = View.inflate(context, R.layout.dialog_filter_cheque, null)
            setView(dialogViewFilter)
            create()
        }
        // Hides the receipt and sell options, leaving the all, normal, pass and due-date options
        // that map to states 0 to 3.
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_receipt).visibility = View.GONE
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_sell).visibility = View.GONE
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_pass).text = "\u067e\u0627\u0633 \u0634\u062f\u0647"

        // The adapter starts with no data; rows arrive only through `getData`.
        mAdapter = PayChequeAdapter(null, context)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_cheque_tabs, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only a true flag changes `state`; with false, the current value is kept.
        requireArguments().getBoolean("due", false).let {
            if (it)
                state = 3
        }

        // Tapping a radio button changes `state` at once, but the list only reloads when the apply
        // or clear button calls `getData`.
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).setOnClickListener { state = 0 }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_normal).setOnClickListener { state = 1 }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_pass).setOnClickListener { state = 2 }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_due_date).setOnClickListener { state = 3 }
        // The clear button resets both filters to their defaults and reloads with the progress
        // view shown.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {
            state = 0
            search = ""
            getData(true)
            dialogFilter.dismiss()
        }
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_filter_done).setOnClickListener {
            getData(true)
            dialogFilter.dismiss()
        }

        // Stores the trimmed text on each keystroke; like the radio buttons, it only affects the
        // next query.
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                search = s!!.toString().trim()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        view.findViewById<ImageButton>(R.id.btn_filters).setOnClickListener {
            showDialogFilter()
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).let { rv ->
            rv.layoutManager = LinearLayoutManager(context)
            val divider = ItemDecorations.vertical(context).type(1, R.drawable.item_decorator_start_70dp).create()
            rv.addItemDecoration(divider)
            rv.adapter = mAdapter
            // Only cheque rows (view type 1) open the detail screen, using the cheque's id; taps
            // on the header row (type 2) do nothing here.
            mAdapter.setOnItemClickListener { adapter, _, position ->
                val obj = adapter.getItem(position) as PayChequeItems
                val viewType = adapter.getItemViewType(position)
                when (viewType) {
                    1 -> parentFrag.mFragmentNavigation!!.pushFragment(PayChequeViewFragment.newInstance(obj.id))
                }
            }
            // The header row's `btn_filter` opens the same dialog as the toolbar filter button.
            mAdapter.setOnItemChildClickListener { adapter, view, position ->
                when (adapter.getItemViewType(position)) {
                    2 -> when (view.id) {
                        R.id.btn_filter -> showDialogFilter()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        getLoadData()
    }


    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // Returns early when there is no view, because `getData` calls `requireView()`, which
        // would throw.
        if (view == null) return
        getData(progress)
    }

    override fun onPause() {
        super.onPause()
        // Cancelling stops new rows being added in `fillChequeDataList`, which checks `mainJob` on
        // each row.
        mainJob?.cancel()
    }

    /**
     * Selects the radio button for the current `state` and restores the search text, so the dialog
     * reflects the active filter when it opens.
     */
    private fun showDialogFilter() {
        when (state) {
            0 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked = true
            1 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_normal).isChecked = true
            2 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_pass).isChecked = true
            3 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_due_date).isChecked = true
        }
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).setText(search)
        dialogFilter.show()

    }

    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        // The query runs on `Dispatchers.Default`, and the code after it resumes on the main
        // thread to update views.
        mainJob = MainScope().launch {
            val list = fillChequeDataList()
            // The view may have been destroyed while the query ran.
            if (view == null) return@launch
            mAdapter.setNewInstance(list)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // Only the header row is present, so there are no cheques to show
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            onLoadFromServer(progress)
        }
    }

    private suspend fun fillChequeDataList() = withContext(Dispatchers.Default) {
        val list = arrayListOf<PayChequeItems>()
        val sql1 =
            "SELECT `cheque`.`sub_Id`, `cheque`.`sub_ChequeNo`, `cheque`.`sub_ChequeTime`, `cheque`.`sub_ChequeBankId`, `cheque`.`sub_Price`, `cheque`.`sub_ChequeStatus`, `source`.`source_Image` FROM `tbl_SubPayments` `cheque` " +
                    "LEFT JOIN (SELECT `source_Id`, `source_Image` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `cheque`.`sub_ChequeBankId` " +
                    "WHERE `cheque`.`sub_Type` = 4 " +
                    "AND `cheque`.`sub_ChequeNo` LIKE ?"

        // For example, state 2 appends `sub_ChequeStatus = 2`, while state 3 appends the `time`
        // limit and requires status 1. State 0, or any other value, adds no filter.
        val sql3 = sql1 +
                when (state) {
                    1, 2 -> " AND `cheque`.`sub_ChequeStatus` = $state"
                    3 -> " AND `cheque`.`sub_ChequeTime` <= ${baseActivity!!.time} AND `cheque`.`sub_ChequeStatus` = 1"
                    else -> ""
                }

        // Newest cheques, those with the highest `sub_Id`, come first.
        val sql = "$sql3 ORDER BY `cheque`.`sub_Id` DESC;"

        // Header row holding the filter button
        list.add(PayChequeItems(2, 0, "", 0, 0, "", 0, 0))

        // The search text is bound as a parameter wrapped in `%`, so `12` matches cheque number
        // `0123`. If `db` is null, the list holds only the header row.
        val cursor = BaseActivity.db?.rawQuery(sql, arrayOf<Any?>("%$search%"))
        // Cursor columns follow the SELECT order; note that the constructor takes the image
        // (column 6) before the price (column 4).
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Once the job is cancelled, the remaining rows are still walked but no longer
                // added.
                if (mainJob?.isCancelled == false)
                    list.add(
                        PayChequeItems(
                            1, cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
                            cursor.getLong(3), cursor.getString(6), cursor.getLong(4), cursor.getInt(5)
                        )
                    )
                cursor.moveToNext()
            }
        }
        cursor?.close()
        list
    }

}
