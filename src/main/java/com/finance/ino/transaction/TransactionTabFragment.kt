/*
 * Shows one Jalali month of transactions for accounts 87, 88 and 89 as a list, with a header row
 * before each new time value, and opens a detail dialog when a transaction row is tapped. onResume
 * calls getLoadData, and onLoadData calls getData once the view exists. getData runs getDataList
 * off the main thread, fills the adapter, switches between the list and the empty view, then calls
 * onLoadFromServer. getDataList walks a single query and calls getSum for each new time value;
 * both share the count field, so getSum must run before the rows it counts are added. onPause
 * cancels mainJob, and the row loop stops adding items once it is cancelled.
 */
package com.finance.ino.transaction

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.fragment.TransactionFragment
import com.finance.ino.items.TransactionItems
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.kmrecyclerviewstickyheader.KmRecyclerView
import com.finance.roundedimageview.RoundedImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

class TransactionTabFragment : BaseFragment() {

    /**
     * Cast in onAttach, so attaching under any other parent throws there.
     */
    private lateinit var parentFrag: TransactionFragment
    /**
     * Created once per attach with no data; each getData load replaces its whole list.
     */
    private lateinit var mAdapter: TransactionAdapter
    /**
     * Any instant inside the month to show; read from the arguments in onViewCreated, 0 if absent.
     */
    var time: Long = 0
    private var showItem: TransactionItems? = null
    /**
     * The dialog and its view are built once in onAttach and reused for every tapped row, so
     * showDialogTrans must overwrite each view it relies on.
     */
    private lateinit var dialogViewTrans: View
    private lateinit var dialogTrans: AlertDialog

    /**
     * Rows still to come in the current time group; getSum sets it and getDataList counts it down.
     */
    var count: Int = 0
    /**
     * Job of the latest getData load; onPause cancels it and getDataList checks it before each
     * row.
     */
    private var mainJob: Job? = null

    companion object {
        /**
         * Keeps time in the arguments Bundle, which survives fragment re-creation, for
         * onViewCreated to read back.
         */
        fun newInstance(time: Long): TransactionTabFragment {
            val args = Bundle()
            args.putLong("time", time)

            val fragment = TransactionTabFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFrag = parentFragment as TransactionFragment
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewTrans = View.inflate(context, R.layout.dialog_view_transaction, null)
        builder.setView(dialogViewTrans)
        dialogTrans = builder.create()
        mAdapter = TransactionAdapter(null, context, 1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tab_transaction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        time = requireArguments().getLong("time", 0)

        view.findViewById<KmRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Only rows of view type 1 open the dialog; taps on any other view type are ignored.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as TransactionItems
            if (adapter.getItemViewType(position) == 1) {
                showItem = item
                showDialogTrans(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    override fun onPause() {
        super.onPause()

        mainJob?.cancel()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // getData needs requireView, so a call before onViewCreated or after the view is destroyed
        // is dropped.
        if (view == null) return

        getData(progress)
    }

    private fun showDialogTrans(item: TransactionItems) {
        // The sign is shown apart from the absolute price; a zero price enters neither branch, so
        // the sign keeps the text and colour of the last item shown.
        if (item.price > 0) {
            dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_total_sing).text = "+"
            dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_total_sing).setTextColor(ContextCompat.getColor(requireContext(), R.color.info))
        } else if (item.price < 0) {
            dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_total_sing).text = "-"
            dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_total_sing).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRed))
        }

        // Example: price -500 gives a red "-" above and 500 here.
        dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_price).text = baseActivity!!.currency!!.getMoneyText(abs(item.price), false, false, false)
        dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_date).text = baseActivity!!.getSolarDateText(item.date)

        when (item.sourceImage) {
            "ic_wallet" -> {
                dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setBorderColor(Color.parseColor("#8d68cd"))
                dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setColorFilter(Color.parseColor("#8d68cd"))
            }
            "ic_cash" -> {
                dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setBorderColor(Color.parseColor("#1abc9c"))
                dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setColorFilter(Color.parseColor("#1abc9c"))
            }
            else -> {
                // A sourceImage missing from bankImage, as with no source row, gives no colour.
                val bankColor = baseActivity!!.helper!!.bankImage.indexOf(item.sourceImage)
                if (bankColor >= 0) {
                    val color = baseActivity!!.helper!!.bankColor[bankColor]
                    dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setBorderColor(Color.parseColor(color))
                    dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setColorFilter(Color.parseColor(color))
                }
            }
        }

        // Resolves a drawable whose name is the sourceImage string; getIdentifier returns 0 when
        // no such drawable exists.
        val drawable = requireContext().resources.getIdentifier(item.sourceImage, "drawable", requireContext().packageName)

        dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setImageResource(drawable)

        dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_name).text = item.sourceName

        dialogViewTrans.findViewById<TextView>(R.id.tv_desc).text = item.description

        dialogTrans.show()
    }

    fun getData(progress: Boolean) {
        // The loading view is shown only when progress is true, but it is hidden after every load.
        if (progress) requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE

        // A new MainScope runs this block on the main thread; getDataList moves the query and row
        // building to Dispatchers.Default.
        mainJob = MainScope().launch {
            val dataList = getDataList()

            // The view can be destroyed while the query runs, and the steps below call
            // requireView.
            if (view == null) return@launch

            mAdapter.setNewInstance(dataList as MutableList<TransactionItems>?)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

            // With no rows at all, empty_view replaces the list.
            if (mAdapter.itemCount == 0) {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            // Local rows are shown first, then onLoadFromServer gets the same progress flag.
            onLoadFromServer(progress)
        }
    }

    private suspend fun getDataList(): List<TransactionItems> {
        return withContext(Dispatchers.Default) {
            val dataList: MutableList<TransactionItems> = ArrayList()

            val currentDate = PersianDate(time)

            // The range runs from day 1 to day monthLength of the Jalali month holding time, so a
            // 31-day month spans day 1 to day 31; monthLength!! throws if it is null.
            val startDate = PersianDate()
            startDate.initJalaliDate(currentDate.shYear, currentDate.shMonth, 1)
            val startTime = startDate.time

            val endDate = PersianDate()
            endDate.initJalaliDate(currentDate.shYear, currentDate.shMonth, currentDate.monthLength!!)
            val endTime = endDate.time

            // The LEFT JOIN keeps transactions with no matching source, leaving the name and image
            // columns null; they are turned into "" below. Sorting by time and then by id, both
            // descending, keeps rows with equal times next to each other, which the grouping and
            // count rely on.
            val trans = "SELECT `transaction`.`trans_Id`, " +
                    "`transaction`.`trans_DetailId`, " +
                    "`transaction`.`trans_Time`, " +
                    "`transaction`.`trans_Debit`, " +
                    "`transaction`.`trans_Credit`, " +
                    "`transaction`.`trans_Description`, " +
                    "`source`.`source_Name`, " +
                    "`source`.`source_Image`, " +
                    "`transaction`.`trans_DocId` " +
                    "FROM `tbl_Transactions` `transaction` " +
                    "LEFT JOIN (SELECT `source_Id`, `source_Name`, `source_Image` FROM `tbl_Sources`) `source` " +
                    "ON `source`.`source_Id` = `transaction`.`trans_DetailId` WHERE `transaction`.`trans_AccountId` IN (87, 88, 89)  AND `transaction`.`trans_Time` >= $startTime  AND `transaction`.`trans_Time` <= $endTime " +
                    "ORDER BY `transaction`.`trans_Time` DESC, " +
                    "`transaction`.`trans_Id` DESC"

            // If db is null, the cursor is null and the result is an empty list.
            val cursor = BaseActivity.db?.rawQuery(trans, null)
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    var dateTemp: Long = 0
                    while (!cursor.isAfterLast) {
                        val job = mainJob
                        // Once mainJob is cancelled, no more rows are added, but the loop still
                        // walks to the end.
                        if (job != null && !job.isCancelled) {

                            // Header row for a new day, carrying that day's total
                            if (cursor.getLong(2) != dateTemp) {
                                // getSum also resets count to the number of rows at this time.
                                // Example: three rows share time T, so count becomes 3, the rows
                                // count down to 2, 1 and 0, and only the third is built with true.
                                dataList.add(
                                        TransactionItems(
                                                2,
                                                0,
                                                0,
                                                "",
                                                "",
                                                cursor.getLong(2),
                                                "",
                                                getSum(cursor.getLong(2)),
                                                false
                                        )
                                )
                                // Grouping keys on the exact trans_Time value, so rows whose times
                                // differ at all get separate headers.
                                dateTemp = cursor.getLong(2)
                            }

                            // Debit wins when both columns are positive; credit only turns
                            // negative, so debit 0 and credit 500 gives -500.
                            val amount = when {
                                cursor.getLong(3) > 0 -> cursor.getLong(3)
                                cursor.getLong(4) > 0 -> cursor.getLong(4) * -1
                                else -> 0L
                            }
                            // count holds the remaining rows of the current day; zero marks its last row
                            count--
                            dataList.add(
                                    TransactionItems(
                                            1,
                                            cursor.getLong(0),
                                            cursor.getLong(8),
                                            cursor.getString(6) ?: "",
                                            cursor.getString(7) ?: "",
                                            cursor.getLong(2),
                                            cursor.getString(5),
                                            amount,
                                            count == 0
                                    )
                            )
                        }
                        // Runs even for rows that were skipped, so the loop always reaches the
                        // end.
                        cursor.moveToNext()
                    }
                }
            }
            // The cursor is closed whether or not rows were read; a null cursor is skipped.
            cursor?.close()
            dataList
        }
    }

    /**
     * Returns debits minus credits for the same three accounts at exactly this time, and leaves
     * the number of those rows in count. Example: debits 1000 and credits 300 in two rows give 700
     * and count 2. ifnull makes the sum 0 when nothing matches.
     */
    private fun getSum(time: Long): Long {
        var sum: Long = 0
        count = 0
        val transSum = "SELECT ifnull(sum(`trans_Debit`), 0) - " +
                "ifnull(sum(`trans_Credit`), 0), " +
                "COUNT(*) " +
                "FROM `tbl_Transactions` " +
                "WHERE `trans_AccountId` IN (87, 88, 89) " +
                "AND `trans_Time` = $time"

        val cursor = BaseActivity.db?.rawQuery(transSum, null)
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                // The aggregate query yields a single row, so this loop runs once.
                while (!cursor.isAfterLast) {
                    sum = cursor.getLong(0)
                    count = cursor.getInt(1)
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()

        return sum
    }
}
