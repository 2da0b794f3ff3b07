/*
 * Shows a journal of all transactions as a scrolling list, optionally limited by a start and end
 * date chosen in a filter dialog. The dialog and adapter are built once in onAttach, and
 * onViewCreated wires the toolbar, the list and the dialog's buttons. Loading goes through
 * getData, which launches a main-scope coroutine; that coroutine calls getDataList to query the
 * database on a background dispatcher and then hands the rows to the adapter. Two pairs of
 * timestamps are shared: date1temp/date2temp hold the dialog's pending picks, while date1/date2
 * hold the applied filter that getDataList reads. Pending values become applied only when the done
 * button is pressed, and the running load is kept in mainJob so onPause can cancel it.
 */
package com.finance.ino.report.dailyoffice

import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.DailyOfficeItems
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends BaseFragment, taking part in its loading flow by overriding onLoadData and calling
 * onLoadFromServer once a list is shown.
 */
class DailyOfficeFragment : BaseFragment() {

    /**
     * Pending start bound, holding the value of PersianDate.time for the picked day; 0 means no
     * start date. The filter menu item reseeds it from date1, so closing the dialog without
     * pressing done leaves the applied filter unchanged.
     */
    var date1temp: Long = 0
    /**
     * Pending end bound with the same rules as date1temp, shown in tv_date2 instead of tv_date.
     */
    var date2temp: Long = 0
    /**
     * Inflated once in onAttach and reused for the dialog's whole life, so the listeners set in
     * onViewCreated and the labels set in onOptionsItemSelected all act on this single view.
     */
    lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    private lateinit var mAdapter: DailyOfficeAdapter
    /**
     * Applied start bound read by getDataList; 0 disables the lower limit. Only the dialog's done
     * and clear buttons set it.
     */
    private var date1: Long = 0
    private var date2: Long = 0
    /**
     * Latest load coroutine, replaced on every getData call, cancelled in onPause and checked
     * inside getDataList's row loop.
     */
    private var mainJob: Job? = null

    companion object {
        /**
         * The arguments bundle stays empty because the fragment takes no parameters.
         */
        fun newInstance(): DailyOfficeFragment {
            val args = Bundle()
            val fragment = DailyOfficeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Builds the dialog and the adapter before any view exists, so onViewCreated can attach
     * listeners to the dialog's view and give the adapter to the RecyclerView straight away; the
     * adapter starts with no data.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Needed so that onCreateOptionsMenu is called and the filter item appears.
        setHasOptionsMenu(true)
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()
        mAdapter = DailyOfficeAdapter(null, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_daily_office, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pushes the app bar's content down by the status bar height that BaseActivity reports.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(
            0,
            baseActivity!!.statusBarHeight, 0, 0
        )

        // The built-in title is cleared because the screen title is shown in the separate
        // toolbar_title view.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""

        // Makes this toolbar the action bar with an up arrow; pressing the arrow arrives as
        // android.R.id.home in onOptionsItemSelected, which pops the fragment.
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        view.findViewById<TextView>(R.id.toolbar_title).text = "دفتر روزانه"

        val linearLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = linearLayoutManager
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The header card is flat only while the first row is fully visible. After
                // scrolling down, this call returns 1 or higher, or -1 when no row is fully
                // visible, and the card is raised by 3dp.
                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    view.findViewById<CardView>(R.id.card_header).cardElevation = 0f

                } else {
                    view.findViewById<CardView>(R.id.card_header).cardElevation =
                        baseActivity!!.dpToPx(3).toFloat()
                }
            }
        })

        // End-date picker. A selection only updates date2temp and its label; date2 stays as it is
        // until done is pressed.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p: View) {
                    val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                    // The picker is limited to Persian years 1300 to 1450, and a new dialog and
                    // typeface are created on every tap.
                    val datePickerDialog = PersianDatePickerDialog(context)
                        .setPositiveButtonString(getString(R.string.selection))
                        .setNegativeButton("انصراف")
                        .setTodayButton("امروز")
                        .setTodayButtonVisible(true)
                        .setPickerBackgroundColor(Color.WHITE)
                        .setMinYear(1300)
                        .setMaxYear(1450)
                        .setTypeFace(typeface)
                        .setTitleColor(Color.WHITE)
                        .setTitleType(2)
                        .setListener(object : Listener {
                            override fun onDateSelected(persianCalendar: PersianCalendar?) {
                                val persianDate = PersianDate()

                                // Turns the picked Persian year, month and day into a PersianDate
                                // so its time value can be stored and compared with trans_Time.
                                persianDate.initJalaliDate(
                                    persianCalendar!!.persianYear,
                                    persianCalendar.persianMonth,
                                    persianCalendar.persianDay
                                )

                                date2temp = persianDate.time!!
                                dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text =
                                    baseActivity!!.getSolarDateTextShort(date2temp)
                            }

                            override fun onDismissed() {

                            }
                        })

                    // When an end date is already pending, the picker opens on that day; with 0 it
                    // opens on its own default day.
                    if (date2temp > 0) {
                        val persianDate1 = PersianDate(date2temp)
                        val persianCalendar = PersianCalendar()
                        persianCalendar.setPersianDate(
                            persianDate1.shYear,
                            persianDate1.shMonth,
                            persianDate1.shDay
                        )

                        datePickerDialog.setInitDate(persianCalendar)
                    }


                    datePickerDialog.show()


                }


            })

        // Start-date picker, built like the end-date picker but writing date1temp and tv_date.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p: View) {
                    val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                    val datePickerDialog = PersianDatePickerDialog(context)
                        .setPositiveButtonString(getString(R.string.selection))
                        .setNegativeButton("انصراف")
                        .setTodayButton("امروز")
                        .setTodayButtonVisible(true)
                        .setPickerBackgroundColor(Color.WHITE)
                        .setMinYear(1300)
                        .setMaxYear(1450)
                        .setTypeFace(typeface)
                        .setTitleColor(Color.WHITE)
                        .setTitleType(2)
                        .setListener(object : Listener {
                            override fun onDateSelected(persianCalendar: PersianCalendar?) {
                                val persianDate = PersianDate()

                                persianDate.initJalaliDate(
                                    persianCalendar!!.persianYear,
                                    persianCalendar.persianMonth,
                                    persianCalendar.persianDay
                                )

                                date1temp = persianDate.time!!
                                dialogViewFilter.findViewById<TextView>(R.id.tv_date).text =
                                    baseActivity!!.getSolarDateTextShort(date1temp)
                            }

                            override fun onDismissed() {

                            }
                        })

                    if (date1temp > 0) {
                        val persianDate1 = PersianDate(date1temp)
                        val persianCalendar = PersianCalendar()
                        persianCalendar.setPersianDate(
                            persianDate1.shYear,
                            persianDate1.shMonth,
                            persianDate1.shDay
                        )

                        datePickerDialog.setInitDate(persianCalendar)
                    }


                    datePickerDialog.show()


                }


            })

        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done)
            .setOnClickListener(object : View.OnClickListener {
                // Applies the pending bounds, reloads with the loading overlay shown (refresh
                // true) and closes the dialog.
                override fun onClick(p: View) {
                    date1 = date1temp
                    date2 = date2temp
                    getData(true)
                    dialogFilter.dismiss()
                }
            })
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter)
            .setOnClickListener(object : View.OnClickListener {
                // Resets both applied bounds to 0 so getDataList adds no WHERE clause and the full
                // list reloads. The pending values are left alone but get reseeded from
                // date1/date2 the next time the filter opens.
                override fun onClick(p0: View?) {
                    date1 = 0
                    date2 = 0
                    getData(true)
                    dialogFilter.dismiss()
                }
            })
    }

    override fun onResume() {
        super.onResume()

        loadData
    }

    override fun onLoadData(loadFromServer: Boolean) {
        super.onLoadData(loadFromServer)

        // getData needs the fragment's view through requireView, so a load request that arrives
        // without a view is dropped.
        if (view == null)
            return

        getData(loadFromServer)
    }

    override fun onPause() {
        super.onPause()

        // Besides ending row collection in getDataList, cancelling makes withContext end with a
        // cancellation when it returns, so the adapter and views are not updated after the pause.
        mainJob?.cancel()
    }

    /**
     * Runs on the Default dispatcher and returns an empty list when the database or cursor is null
     * or there are no matching rows.
     */
    suspend fun getDataList(): MutableList<DailyOfficeItems> {
        return withContext(Dispatchers.Default) {
            val offices: ArrayList<DailyOfficeItems> = ArrayList()

            // Columns by index: 0 id, 1 docId, 2 description, 3 time, 4 debit, 5 credit, 6 account
            // name, 7 parent id (not read), 8 parent account name, 9 detail name. The three detail
            // tables are all joined on trans_DetailId, and the CASE picks one of them by
            // account_DetailType: contact alias for 2 and 8, source name for 3 to 5 and product
            // name for 6 and 7. Any other type, or a missing join, ends up as an empty string
            // through ifnull.
            var query =
                "SELECT `trans`.`trans_Id`, `trans`.`trans_DocId`, `trans`.`trans_Description`, `trans`.`trans_Time`, " +
                        "`trans`.`trans_Debit`, `trans`.`trans_Credit`, ifnull(`account`.`account_Name`, ''), " +
                        "`account`.`account_ParentId`, ifnull(`parent`.`account_Name`, ''), ifnull(CASE WHEN " +
                        "`account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias` WHEN " +
                        "`account`.`account_DetailType` IN (3, 4, 5) THEN `source`.`source_Name` WHEN " +
                        "`account`.`account_DetailType` IN (6, 7) THEN `product`.`product_Name` END, '') " +
                        "FROM `tbl_Transactions` `trans` " +
                        "LEFT JOIN (SELECT `account_Id`, `account_Name`, `account_ParentId`, `account_DetailType` FROM `tbl_Accounts`) `account` " +
                        "ON `account`.`account_Id` = `trans`.`trans_AccountId` " +
                        "LEFT JOIN (SELECT `account_Id`, `account_Name` FROM `tbl_Accounts`) `parent` " +
                        "ON `parent`.`account_Id` = `account`.`account_ParentId` " +
                        "LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` " +
                        "ON `source`.`source_Id` = `trans`.`trans_DetailId` " +
                        "LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` " +
                        "ON `contact`.`contact_Id` = `trans`.`trans_DetailId` " +
                        "LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` " +
                        "ON `product`.`product_Id` = `trans`.`trans_DetailId`"

            // The base query has no WHERE, so the first bound added opens the clause and the
            // second joins it with AND. For example, date1=100 and date2=200 append " WHERE
            // trans_Time >= 100 AND trans_Time <= 200"; both ends are inclusive.
            if (date1 > 0)
                query += if (query.contains("WHERE"))
                    " AND `trans_Time` >= $date1"
                else
                    " WHERE `trans_Time` >= $date1"

            if (date2 > 0)
                query += if (query.contains("WHERE"))
                    " AND `trans_Time` <= $date2"
                else
                    " WHERE `trans_Time` <= $date2"

            // Sorting by time and then document id keeps each document's lines together, and
            // sorting debit descending puts its debit lines before lines whose debit is zero.
            query += " ORDER BY `trans`.`trans_Time`, `trans`.`trans_DocId`, `trans`.`trans_Debit` DESC;"


            val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
            // Row numbers start at 1 because of the pre-increment and count only the rows that
            // were actually collected, in sorted order.
            var rowNumber: Long = 0

            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {

                        // rows are only collected while the loading job is still active
                        if (mainJob != null && !mainJob!!.isCancelled)
                            offices.add(
                                DailyOfficeItems(
                                    id = cursor.getLong(0),
                                    row = ++rowNumber,
                                    description = cursor.getString(2),
                                    date = cursor.getLong(3),
                                    docId = cursor.getLong(1),
                                    accountName = cursor.getString(6),
                                    accountParentName = cursor.getString(8),
                                    detailName = cursor.getString(9),
                                    debitPrice = cursor.getLong(4),
                                    creditPrice = cursor.getLong(5)
                                )
                            )


                        // The cursor moves forward even when a row is skipped, so after
                        // cancellation the loop still reaches the end instead of repeating one
                        // row.
                        cursor.moveToNext()
                    }
                }
            }

            // The cursor is closed on every path that reaches this point, including an empty
            // result.
            cursor?.close()

            return@withContext offices
        }

    }

    /**
     * When refresh is true the loading overlay is shown first; when it is false the list reloads
     * without it. The coroutine runs on the main dispatcher, so only getDataList's query leaves
     * the main thread.
     */
    fun getData(refresh: Boolean) {

        if (refresh)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE

        mainJob = MainScope().launch {

            val offices: MutableList<DailyOfficeItems> = getDataList()

            // The view can be destroyed while the query runs, so the result is dropped without
            // touching any views.
            if (view == null)
                return@launch

            // Replaces the adapter's whole list with the new rows.
            mAdapter.setNewInstance(offices)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

            // When there are zero rows, for example when the date range contains no transactions,
            // the horizontal table is hidden and the empty view is shown; otherwise the reverse.
            if (mAdapter.itemCount == 0) {
                view!!.findViewById<HorizontalScrollView>(R.id.scroll_horizontal).visibility =
                    View.GONE
                view!!.findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE

            } else {
                view!!.findViewById<HorizontalScrollView>(R.id.scroll_horizontal).visibility =
                    View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE

            }

            // Passes the same refresh flag on to BaseFragment after the local rows are on screen.
            onLoadFromServer(refresh)

        }


    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_filter, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
            R.id.action_filter -> {

                // Reseeds the pending bounds from the applied ones so the dialog reopens showing
                // the current filter. Each label shows the short solar date, or placeholder text
                // when its bound is 0.
                date1temp = date1
                date2temp = date2

                if (date1 > 0)
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date).text =
                        baseActivity!!.getSolarDateTextShort(date1)
                else
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = "از تاریخ"

                if (date2 > 0)
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text =
                        baseActivity!!.getSolarDateTextShort(date2)
                else
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = "تا تاریخ"

                dialogFilter.show()

            }
        }

        // The home case returns true early, while the filter case falls through and returns
        // whatever the superclass returns.
        return super.onOptionsItemSelected(item)
    }


}
