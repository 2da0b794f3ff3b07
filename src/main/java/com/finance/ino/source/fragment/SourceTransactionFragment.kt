/*
 * Lists the transactions of one source, taken from the parent SourceViewFragment, and groups them
 * by time under header rows that carry each time's net total. The list can be filtered by a date
 * range and a description search. onResume starts a load through the base class, and onLoadData
 * leaves the screen if the source row is gone. Otherwise getData runs getDataList off the main
 * thread and gives the result to the adapter. The filter dialog edits the temp dates, which only
 * its done button copies into date1, date2 and search, the values every query reads. The shared
 * count field links getSum to the row loop that calls it.
 */
package com.finance.ino.source.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.TransactionItems
import com.finance.ino.source.adapter.SourceTransactionAdapter
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar

import kotlinx.android.synthetic.main.dialog_filter_source.view.*
import kotlinx.android.synthetic.main.dialog_view_transaction.view.*
import kotlinx.android.synthetic.main.fragment_source_transaction.view.*

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs

class SourceTransactionFragment : BaseFragment() {

    /**
     * Both dialogs are built once in onAttach and reused on every show, so views set in earlier
     * shows keep their last values.
     */
    private lateinit var dialogFilter: AlertDialog
    private lateinit var dialogViewFilter: View

    private lateinit var dialogTrans: AlertDialog
    private lateinit var dialogViewTrans: View

    private lateinit var parentFrag: SourceViewFragment
    private lateinit var mAdapter: SourceTransactionAdapter

    /**
     * Set just before the detail dialog is shown for a clicked transaction row.
     */
    private var showItem: TransactionItems? = null

    /**
     * Rows left in the current time group. getSum sets it to the group's row count, and the row
     * loop lowers it by one per row.
     */
    var count = 0

    /**
     * Committed lower time bound used by the queries; 0 means no bound.
     */
    private var date1: Long = 0
    /**
     * Working copy edited by the "from" picker, copied into date1 only when the filter's done
     * button is pressed.
     */
    private var date1temp: Long = 0

    /**
     * Committed upper time bound; 0 means no bound.
     */
    private var date2: Long = 0
    /**
     * Working copy edited by the "to" picker, copied into date2 only on done.
     */
    private var date2temp: Long = 0

    /**
     * Committed description filter. When not blank, it is bound as a LIKE "%search%" argument
     * instead of being placed in the SQL text.
     */
    var search = ""

    /**
     * Job of the latest load. onPause cancels it, and getDataList checks it while reading rows.
     */
    private var mainJob: Job? = null

    companion object {
        /**
         * Attaches an empty arguments bundle; the source comes from the parent fragment, not from
         * arguments.
         */
        fun newInstance(): SourceTransactionFragment {
            val args = Bundle()
            val fragment = SourceTransactionFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws if the parent is not a SourceViewFragment. Every query reads sourceId and
        // sourceType from this parent.
        parentFrag = parentFragment as SourceViewFragment

        val dialogBuilderFilter = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_source, null)
        dialogBuilderFilter.setView(dialogViewFilter)
        dialogFilter = dialogBuilderFilter.create()

        val dialogBuilderTrans = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewTrans = View.inflate(context, R.layout.dialog_view_transaction, null)
        dialogBuilderTrans.setView(dialogViewTrans)
        dialogTrans = dialogBuilderTrans.create()

        // The adapter starts with no data and keeps that instance across view recreation; getData
        // later replaces its contents with setNewInstance.
        mAdapter = SourceTransactionAdapter(null, context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_source_transaction, container, false)
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.recycler_view.layoutManager = LinearLayoutManager(context)
        view.recycler_view.adapter = mAdapter

        view.fab_more.setClosedOnTouchOutside(true)

        // Hides the FAB menu while scrolling down and shows it again while scrolling up. A zero dy
        // changes nothing.
        view.recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    if (!view.fab_more.isMenuHidden)
                        view.fab_more.hideMenu(true)
                } else if (dy < 0) {
                    if (view.fab_more.isMenuHidden)
                        view.fab_more.showMenu(true)
                }
            }
        })

        // Only view type 1 (a transaction row) opens the detail dialog. Header rows, type 2, are
        // ignored.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as TransactionItems

            when(adapter.getItemViewType(position)) {
                1 -> {
                    showItem = item
                    showDialogTrans(item)
                }
            }
        }

        // Picks the "to" date. The choice goes only into date2temp and the label, so closing the
        // filter dialog without done throws it away.
        dialogViewFilter.linear_date2.setOnClickListener {
            val tf = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")

            val picker = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز")
                    .setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300)
                    .setMaxYear(1450)
                    .setTypeFace(tf)
                    .setTitleColor(Color.WHITE)
                    .setTitleType(2)
                    .setListener(object : Listener {
                        override fun onDateSelected(persianCalendar: PersianCalendar?) {
                            val pDate = PersianDate()
                            // The picker is expected to pass a calendar. It is turned into a
                            // timestamp through PersianDate, the same form trans_Time is compared
                            // against.
                            pDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)

                            date2temp = pDate.time

                            dialogViewFilter.tv_date2.text = baseActivity!!.getSolarDateTextShort(date2temp)
                        }

                        override fun onDismissed() {}
                    })
            // Opens the picker on the date already chosen, if any; with 0 it keeps the picker's
            // own start date.
            if (date2temp > 0) {
                val pDate = PersianDate(date2temp)
                val newCalendar = PersianCalendar()
                newCalendar.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
                picker.setInitDate(newCalendar)
            }
            picker.show()
        }

        // Same as the "to" picker above, but writes date1temp and the "from" label.
        dialogViewFilter.linear_date.setOnClickListener {
            val tf = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")

            val picker = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز")
                    .setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300)
                    .setMaxYear(1450)
                    .setTypeFace(tf)
                    .setTitleColor(Color.WHITE)
                    .setTitleType(2)
                    .setListener(object : Listener {
                        override fun onDateSelected(persianCalendar: PersianCalendar?) {
                            val pDate = PersianDate()
                            pDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)

                            date1temp = pDate.time

                            dialogViewFilter.tv_date.text = baseActivity!!.getSolarDateTextShort(date1temp)
                        }

                        override fun onDismissed() {}
                    })
            if (date1temp > 0) {
                val pDate = PersianDate(date1temp)
                val newCalendar = PersianCalendar()
                newCalendar.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
                picker.setInitDate(newCalendar)
            }
            picker.show()
        }

        // Commits the dialog state. The trimmed search text and both temp dates become the active
        // filter, and then a reload with the loading view runs.
        dialogViewFilter.btn_done.setOnClickListener {
            search = dialogViewFilter.txt_search.text.toString().trim()

            date1 = date1temp
            date2 = date2temp

            getData(true)

            dialogFilter.dismiss()
        }

        // Clears the committed filter only. The temp dates are reset from date1/date2 the next
        // time fab_filter opens the dialog.
        dialogViewFilter.btn_delete_filter.setOnClickListener {
            date1 = 0
            date2 = 0

            search = ""

            getData(true)

            dialogFilter.dismiss()
        }

        view.fab_print.setOnClickListener {
            MDToast.makeText(context, "چاپ تراکنش های صندوق در آپدیت بعدی ارائه می شود", MDToast.LENGTH_LONG, MDToast.TYPE_INFO).show()
        }

        // Copies the committed filter into the temp fields and labels, so each opening starts from
        // the active filter, not from edits left by an earlier opening that was cancelled.
        view.fab_filter.setOnClickListener {

            date1temp = date1
            date2temp = date2

            if (date1 > 0)
                dialogViewFilter.tv_date.text = baseActivity!!.getSolarDateTextShort(date1)
            else
                dialogViewFilter.tv_date.text = "از تاریخ"

            if (date2 > 0)
                dialogViewFilter.tv_date2.text = baseActivity!!.getSolarDateTextShort(date2)
            else
                dialogViewFilter.tv_date2.text = "تا تاریخ"

            dialogViewFilter.txt_search.setText(search)

            dialogFilter.show()

            view.fab_more.close(true)
        }

        // Needs the view, so it runs here and not in onAttach.
        createCustomAnimation()
    }

    override fun onResume() {
        super.onResume()

        getLoadData()
    }

    override fun onPause() {
        super.onPause()

        // Stops a load still running when the screen leaves the foreground. onResume starts a new
        // one.
        mainJob?.cancel()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // A load can be asked for before the view exists or after it is destroyed. getData needs
        // requireView, so it must not run then.
        if (view == null)
            return

        // The source no longer exists, leave this screen
        if (baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Sources` WHERE `source_Id` = ${parentFrag.sourceId};") == 0L) {
            // Returns without loading; the query would find no rows for the missing source.
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        getData(progress)
    }

    /**
     * Runs on the main scope. Only the query work in getDataList moves to Dispatchers.Default.
     * Each call overwrites mainJob, so onPause cancels only the newest load.
     */
    fun getData(progress: Boolean) {

        if (progress) {
            requireView().loading_view.visibility = View.VISIBLE

        }

        mainJob = MainScope().launch {
            val list = getDataList()

            // The view may have been destroyed while the query ran off the main thread.
            if (view == null)
                return@launch

            mAdapter.setNewInstance(list)

            requireView().loading_view.visibility = View.GONE

            // Checks the adapter's count after the new list is set; headers count too, but a
            // header is only added together with a row.
            if (mAdapter.itemCount == 0) {
                requireView().recycler_view.visibility = View.GONE
                requireView().empty_view.visibility = View.VISIBLE
            } else {
                requireView().recycler_view.visibility = View.VISIBLE
                requireView().empty_view.visibility = View.GONE
            }

            // Runs after the local list is shown, with the same progress flag.
            onLoadFromServer(progress)
        }
    }

    suspend fun getDataList() : MutableList<TransactionItems> {

        // The result is one flat list, ordered newest first. Each group of rows that share a
        // trans_Time starts with a header item.
        return withContext(Dispatchers.Default) {
            val list = arrayListOf<TransactionItems>()
            var cursor: Cursor? = null
            // Account id that holds the transactions of each source type
            val accId: Int = when {
                // Fixed account id for each sourceType. Any other type gives 0.
                parentFrag.sourceType == 1 -> 88
                parentFrag.sourceType == 2 -> 89
                parentFrag.sourceType == 3 -> 87
                else -> 0
            }

            val rawQuery = "SELECT" +
                    " `transaction`.`trans_Id`" +
                    ", `transaction`.`trans_DetailId`" +
                    ", `transaction`.`trans_Time`" +
                    ", `transaction`.`trans_Debit`" +
                    ", `transaction`.`trans_Credit`" +
                    ", `transaction`.`trans_Description`" +
                    ", `source`.`source_Name`" +
                    ", `source`.`source_Image`" +
                    ", `transaction`.`trans_DocId`" +
                    " FROM `tbl_Transactions` `transaction`" +
                    " LEFT JOIN (SELECT `source_Id`, `source_Name`, `source_Image` FROM `tbl_Sources`) `source`" +
                    " ON `source`.`source_Id` = `transaction`.`trans_DetailId`" +
                    " WHERE `transaction`.`trans_AccountId` = $accId" +
                    " AND `transaction`.`trans_DetailId` = ${parentFrag.sourceId}".let {
                        if (date1 > 0)
                            "${it} AND `transaction`.`trans_Time` >= $date1"
                        else it

                    }.let {
                        if (date2 > 0)
                            "${it} AND `transaction`.`trans_Time` <= $date2"
                        else it

                    }.let {
                        if (search.isNotBlank())
                            "${it} AND `transaction`.`trans_Description` LIKE ?"
                        else it

                    }.let {
                        "${it} ORDER BY `transaction`.`trans_Time` DESC, `transaction`.`trans_Id` DESC"
                    }
            // Only the search term is a bind argument. The ids and dates are numbers written into
            // the SQL text.
            val args: Array<String>? = if (search.isNotBlank()) arrayOf("%$search%") else null

            var lastTime: Long = 0

            cursor = BaseActivity.db?.rawQuery(rawQuery, args)

            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // Once the load's job is cancelled, rows are skipped, though the cursor is
                    // still moved to the end.
                    val job = mainJob
                    if (job != null && !job.isCancelled) {
                        // A header row with the day's total starts each new time
                        if (cursor.getLong(2) != lastTime) {
                            // Example: rows at times 500, 500, 300 give header(500), row, row,
                            // header(300), row. getSum runs before any row of its group is added,
                            // and it resets count.
                            list.add(TransactionItems(2, 0, 0
                                    , "", "", cursor.getLong(2), "", getSum(cursor.getLong(2), accId), false))
                            lastTime = cursor.getLong(2)
                        }

                        // Debit is shown as a positive amount and credit as a negative one. For
                        // example, debit 0 and credit 250 give -250; both 0 give 0.
                        val price = when {
                            cursor.getLong(3) > 0 -> cursor.getLong(3)
                            cursor.getLong(4) > 0 -> -1 * cursor.getLong(4)
                            else -> 0L
                        }

                        // With three rows at one time, getSum sets count to 3 and the rows get 2,
                        // 1, 0. Only the third row in cursor order gets isFirst = true.
                        count--
                        val isFirst = count == 0
                        val item = TransactionItems(1, cursor.getLong(0), cursor.getLong(8)
                                , cursor.getString(6), cursor.getString(7)
                                , cursor.getLong(2), cursor.getString(5),price, isFirst)

                        list.add(item)
                    }

                    cursor.moveToNext()
                }
            }

            cursor?.close()

            return@withContext list
        }
    }

    /**
     * Returns the net amount (debit minus credit) for one exact trans_Time, and stores the row
     * count of that time in count for the caller's loop. The search filter is added so that total
     * and count match the rows listed. The date range needs no filter because the time is fixed.
     * ifnull makes a time with no match give 0.
     */
    private fun getSum(date: Long, acc: Int): Long {
        // Reset first, so count is 0 if the query returns no cursor.
        count = 0

        var cursor: Cursor? = null
        var amount: Long = 0

        val query = "SELECT ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)" +
                ", COUNT(*)" +
                " FROM `tbl_Transactions`" +
                " WHERE `trans_AccountId` = $acc" +
                " AND `trans_DetailId` = ${parentFrag.sourceId}" +
                " AND `trans_Time` = $date".let {
                    if (search.isNotBlank())
                        "${it} AND `trans_Description` LIKE ?"
                    else
                        it
                }
        val args: Array<String>? = if (search.isNotBlank()) arrayOf("%$search%") else null

        cursor = BaseActivity.db?.rawQuery(query, args)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                amount = cursor.getLong(0)
                count = cursor.getInt(1)
                cursor.moveToNext()
            }
        }

        cursor?.close()

        return amount
    }

    @SuppressLint("SetTextI18n")
    private fun showDialogTrans(item: TransactionItems) {

        // A price of 0 sets no sign, so the sign text and color from the previous show remain.
        if (item.price > 0) {
            dialogViewTrans.tv_dialog_total_sing.text = "+"
            dialogViewTrans.tv_dialog_total_sing.setTextColor(ContextCompat.getColor(requireContext(), R.color.info))
        } else if (item.price < 0) {
            dialogViewTrans.tv_dialog_total_sing.text = "-"
            dialogViewTrans.tv_dialog_total_sing.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRed))
        }

        // Shows the amount without its sign; the sign is set above.
        dialogViewTrans.tv_dialog_price.text = baseActivity!!.currency!!.getMoneyText(abs(item.price), false, false, false)

        dialogViewTrans.tv_dialog_date.text = baseActivity!!.getSolarDateText(item.date)

        // The cash and wallet images use fixed colors. Any other image name is looked up in the
        // helper's bankImage list, and the color at the same index in bankColor is used.
        when(item.sourceImage) {
            "ic_cash" -> {
                dialogViewTrans.img_dialog_logo.borderColor = Color.parseColor("#1abc9c")
                dialogViewTrans.img_dialog_logo.setColorFilter(Color.parseColor("#1abc9c"))
            }

            "ic_wallet" -> {
                dialogViewTrans.img_dialog_logo.borderColor = Color.parseColor("#8d68cd")
                dialogViewTrans.img_dialog_logo.setColorFilter(Color.parseColor("#8d68cd"))
            }

            else -> {
                val index = baseActivity!!.helper!!.bankImage.indexOf(item.sourceImage)

                val color = baseActivity!!.helper!!.bankColor[index]

                dialogViewTrans.img_dialog_logo.borderColor = Color.parseColor(color)
                dialogViewTrans.img_dialog_logo.setColorFilter(Color.parseColor(color))
            }
        }

        val resources = requireContext().resources
        // Finds the drawable by the stored image name.
        val resourceId = resources.getIdentifier(item.sourceImage, "drawable", requireContext().packageName)
        dialogViewTrans.img_dialog_logo.setImageResource(resourceId)

        dialogViewTrans.tv_dialog_name.text = item.sourceName

        dialogViewTrans.tv_desc.text = item.description

        dialogTrans.show()
    }

    /**
     * Builds the toggle animation for the FAB menu icon. It shrinks to 20% in 50 ms, then grows
     * back over 150 ms with an overshoot.
     */
    private fun createCustomAnimation() {
        val set = AnimatorSet()

        val scaleOutX = ObjectAnimator.ofFloat(requireView().fab_more.menuIconView, "scaleX", 1.0f, 0.2f)
        val scaleOutY = ObjectAnimator.ofFloat(requireView().fab_more.menuIconView, "scaleY", 1.0f, 0.2f)

        val scaleInX = ObjectAnimator.ofFloat(requireView().fab_more.menuIconView, "scaleX", 0.2f, 1.0f)
        val scaleInY = ObjectAnimator.ofFloat(requireView().fab_more.menuIconView, "scaleY", 0.2f, 1.0f)

        scaleOutX.duration = 50
        scaleOutY.duration = 50

        scaleInX.duration = 150
        scaleInY.duration = 150

        // The icon is swapped when the scale-in starts, so the change happens while the icon is
        // small. isOpened picks the close or the more icon.
        scaleInX.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                requireView().fab_more.menuIconView.setImageResource(if (requireView().fab_more.isOpened) R.drawable.ic_close_24dp else R.drawable.ic_more_24dp)
            }
        })

        set.play(scaleOutX).with(scaleOutY)
        // The scale-in pair starts after scaleOutX ends. Both scale-out animators run together, so
        // they finish together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX)
        set.interpolator = OvershootInterpolator(2F)

        requireView().fab_more.iconToggleAnimatorSet = set
    }

}
