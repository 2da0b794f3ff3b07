/*
 * Shows transactions in two modes: a tab pager with one TransactionTabFragment per month of the
 * financial year stored in preferences, and a search mode with a single list filtered by a date
 * range and description text. Toggling the toolbar search item hides the pager and shows the
 * search panel. The filter dialog and the text box write date1, date2 and search, then call
 * getData. getData starts a coroutine that runs getDataList off the main thread; that method
 * builds the SQL, walks the cursor and inserts day header entries whose totals and row counts come
 * from getSum through the shared count field. The result goes into mAdapter on the main thread,
 * which then shows the list, the empty view or the loading view, and mainJob is cancelled on pause
 * and before each new load.
 */
package com.finance.ino.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.TransactionItems
import com.finance.ino.transaction.TransactionAdapter
import com.finance.ino.transaction.TransactionTabFragment
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.kmrecyclerviewstickyheader.KmRecyclerView
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.finance.roundedimageview.RoundedImageView
import com.finance.rtlviewpager.RtlViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Hosts both modes in one layout: the tabs and viewpager for months, and linear_search with
 * recycler_view, loading_view and empty_view for search. The visibility of these views is the only
 * record of which mode is active.
 */
class TransactionFragment : BaseFragment() {

    /**
     * Holds the current search load; getData cancels it before replacing it and onPause cancels
     * it, so an older load is stopped before a newer one starts.
     */
    private var mainJob: Job? = null

    /**
     * Set in onCreateOptionsMenu; onOptionsItemSelected swaps the icon and title of its first
     * item, so it must not be read before the menu exists.
     */
    private lateinit var menu: Menu

    /**
     * Adapter for the search list; created empty in onAttach and refilled through setNewInstance
     * by each finished load.
     */
    private lateinit var mAdapter: TransactionAdapter
    /**
     * Rows still to emit for the current day: getSum sets it to that day's row count and each row
     * in getDataList decrements it, so the day's last row sees zero. It is valid only while those
     * two run in sequence inside one load.
     */
    private var count = 0
    /**
     * Last row opened in the detail dialog; written by the list click listener.
     */
    private var showItem: TransactionItems? = null

    private lateinit var dialogFilter: AlertDialog

    private lateinit var dialogTrans: AlertDialog
    private lateinit var dialogViewTrans: View

    /**
     * Internal so other code in the module can reach the filter dialog's views; its date labels
     * are rewritten whenever the dialog opens or a date is picked.
     */
    internal lateinit var dialogViewFilter: View
    /**
     * date1 and date2 are the committed range used by the queries, with 0 meaning no bound; the
     * temp fields hold picks made inside the filter dialog until Done copies them over.
     */
    private var date1 = 0L
    internal var date1temp = 0L
    private var date2 = 0L
    internal var date2temp = 0L
    /**
     * Trimmed search text; blank means no description filter.
     */
    private var search = ""

    /**
     * Builds both dialogs and the adapter from the attach context before any view exists, so
     * onViewCreated can wire their buttons and they are reused for every show while the fragment
     * stays attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Needed so onCreateOptionsMenu runs and the search toggle appears.
        setHasOptionsMenu(true)

        //dialog filter
        val builderFilter = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null)
        builderFilter.setView(dialogViewFilter)
        dialogFilter = builderFilter.create()

        //dialog show transaction item
        val builderTrans = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewTrans = View.inflate(context, R.layout.dialog_view_transaction, null)
        builderTrans.setView(dialogViewTrans)
        dialogTrans = builderTrans.create()

        mAdapter = TransactionAdapter(null, context, 2)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_transaction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Pads the app bar by the status bar height so the toolbar content sits below the status
        // bar instead of under it.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        // Blanks the built-in title before the toolbar is handed to the activity, so only the
        // custom toolbar_title text shows.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        view.findViewById<TextView>(R.id.toolbar_title).text = "تراکنش ها"

        // The pager is filled before the tabs are bound to it below, since setupWithViewPager
        // reads page titles from the adapter.
        setupViewPager(view.findViewById(R.id.viewpager))

        //tab layout
        view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(view.findViewById(R.id.viewpager))

        view.findViewById<KmRecyclerView>(R.id.recycler_view).setLayoutManager(LinearLayoutManager(context))
        view.findViewById<KmRecyclerView>(R.id.recycler_view).setAdapter(mAdapter)
        // Only positions whose view type is 1 open the detail dialog; any other view type is
        // ignored. The cast runs before that check, so every adapter entry must be a
        // TransactionItems.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter!!.getItem(position) as TransactionItems
            if (adapter.getItemViewType(position) == 1) {
                showItem = item
                showDialogTrans(item)
            }
        }

        // Picks the upper bound of the range. The choice only goes into date2temp and its label;
        // the query is unaffected until Done is tapped.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener {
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
                    override fun onDateSelected(persianCalendar: PersianCalendar) {
                        val cal = PersianDate()
                        // Turns the picked Jalali year, month and day into a PersianDate so its
                        // time value can be compared with trans_Time in the queries.
                        cal.initJalaliDate(
                            persianCalendar.persianYear,
                            persianCalendar.persianMonth,
                            persianCalendar.persianDay
                        )
                        date2temp = cal.time
                        dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = baseActivity!!.getSolarDateTextShort(date2temp)
                    }

                    override fun onDismissed() {

                    }
                })
            // Reopens the picker on the staged date when one exists; with 0 the picker keeps its
            // own default.
            if (date2temp > 0) {
                val yearN = PersianDate(date2temp)
                val initDate = PersianCalendar()
                initDate.setPersianDate(yearN.shYear, yearN.shMonth, yearN.shDay)
                datePickerDialog.setInitDate(initDate)
            }
            datePickerDialog.show()
        }

        // Same flow as the upper bound, but it writes date1temp and the tv_date label, the lower
        // bound of the range.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener {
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
                    override fun onDateSelected(persianCalendar: PersianCalendar) {
                        val cal = PersianDate()
                        cal.initJalaliDate(
                            persianCalendar.persianYear,
                            persianCalendar.persianMonth,
                            persianCalendar.persianDay
                        )
                        date1temp = cal.time
                        dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateTextShort(date1temp)
                    }

                    override fun onDismissed() {

                    }
                })
            if (date1temp > 0) {
                val yearN = PersianDate(date1temp)
                val initDate = PersianCalendar()
                initDate.setPersianDate(yearN.shYear, yearN.shMonth, yearN.shDay)
                datePickerDialog.setInitDate(initDate)
            }
            datePickerDialog.show()
        }

        // Commits the staged range and reloads with the spinner; a bound left at 0 stays
        // open-ended.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {
            date1 = date1temp
            date2 = date2temp
            getData(true)
            dialogFilter.dismiss()
        }

        // Clears both bounds but not the search text, so a typed search still filters the reload;
        // the staged values are reseeded the next time the dialog opens.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {
            date1 = 0
            date2 = 0
            getData(true)
            dialogFilter.dismiss()
        }

        // Reseeds the staged dates from the committed ones on every open, so picks from a dialog
        // closed without Done do not carry over. A bound of 0 shows placeholder text instead of a
        // date.
        view.findViewById<ImageButton>(R.id.btn_filter).setOnClickListener {
            date1temp = date1
            date2temp = date2

            if (date1 > 0) {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateTextShort(date1)
            } else {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = "از تاریخ"
            }

            if (date2 > 0) {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = baseActivity!!.getSolarDateTextShort(date2)
            } else {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = "تا تاریخ"
            }

            dialogFilter.show()
        }

        view.findViewById<ClearableEditText>(R.id.txt_search).addTextChangedListener(object : TextWatcher {
            // Every keystroke reruns the query. Each getData cancels the previous job before
            // replacing mainJob, so a late result from it cannot overwrite the list.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                search = s.toString().trim()
                getData(true)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    /**
     * Builds month tabs starting from the financial year start date in preferences, adding one per
     * pass and advancing basePersianDate by a month while it is after the end date, then selects
     * the current month's tab. Both preferences are parsed with toLong, which throws
     * NumberFormatException on non-numeric text.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(childFragmentManager)
        val basePersianDate = PersianDate(baseActivity!!.helper!!.getPreferences("FinancialYearStartDate").toLong())
        val finalPersianDate = PersianDate(baseActivity!!.helper!!.getPreferences("FinancialYearEndDate").toLong())
        val currentPersianDate = PersianDate()

        // Reference months for the special titles: lastDatePreviousMonth is re-initialised with
        // day 0 of the current Jalali month and firstDateNextMonth is today plus one month. Only
        // their year and month fields are compared below.
        val lastDatePreviousMonth = PersianDate()
        lastDatePreviousMonth.initJalaliDate(lastDatePreviousMonth.shYear, lastDatePreviousMonth.shMonth, 0)
        val firstDateNextMonth = PersianDate().addMonth(1)

        // currentMonth stays 0, the first tab, when no generated month matches today.
        var currentMonth = 0
        var index = 0
        while (basePersianDate.after(finalPersianDate)) {
            val cal = PersianDate(basePersianDate.time)
            var title = cal.monthName() + " " + cal.shYear

            // The current month is checked first, so its label wins over the neighbour labels;
            // every other month is titled with its month name and year.
            if (currentPersianDate.shMonth == basePersianDate.shMonth &&
                currentPersianDate.shYear == basePersianDate.shYear) {
                currentMonth = index
                title = "ماه جاری"
            } else if (lastDatePreviousMonth.shMonth == basePersianDate.shMonth &&
                lastDatePreviousMonth.shYear == basePersianDate.shYear) {
                title = "ماه قبل"
            } else if (firstDateNextMonth.shMonth == basePersianDate.shMonth &&
                firstDateNextMonth.shYear == basePersianDate.shYear) {
                title = "ماه بعد"
            }

            // The tab receives the month's time before addMonth mutates basePersianDate in place.
            // Example: the third generated month sets index to 3 after this line, and if it was
            // today's month currentMonth is 2.
            adapter.addFragment(TransactionTabFragment.newInstance(basePersianDate.time), title)
            index++
            basePersianDate.addMonth(1)
        }
        viewPager.adapter = adapter
        viewPager.currentItem = currentMonth
    }

    companion object {
        fun newInstance(): TransactionFragment {
            return TransactionFragment().apply {
                // Attaches an empty bundle; nothing in this class reads the arguments.
                arguments = Bundle().apply {}
            }
        }
    }

    /**
     * Fills the reused detail dialog from one row: the sign and its colour from the price, the
     * absolute amount through the activity's currency formatter, the date, the source logo tint,
     * the name and the description. Example: price -2500 gives a red minus sign beside the
     * formatted 2500.
     */
    private fun showDialogTrans(item: TransactionItems) {
        if (item.price > 0) {
            dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_total_sing).text = "+"
            dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_total_sing).setTextColor(ContextCompat.getColor(requireContext(), R.color.info))
        } else if (item.price < 0) {
            dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_total_sing).text = "-"
            dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_total_sing).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRed))
        }

        dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_price).text = baseActivity!!.currency!!.getMoneyText(abs(item.price), false, false, false)
        dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_date).text = baseActivity!!.getSolarDateText(item.date)
        // Cash and wallet sources get fixed tints. Any other image name is looked up in
        // helper.bankImage and the colour at the same index in helper.bankColor is used, so those
        // two lists must stay aligned; a name that is not found leaves the tint unchanged.
        when (item.sourceImage) {
            "ic_cash" -> {
                dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).borderColor = Color.parseColor("#1abc9c")
                dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setColorFilter(Color.parseColor("#1abc9c"))
            }
            "ic_wallet" -> {
                dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).borderColor = Color.parseColor("#8d68cd")
                dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setColorFilter(Color.parseColor("#8d68cd"))
            }
            else -> {
                val index = baseActivity!!.helper!!.bankImage.indexOf(item.sourceImage)
                if (index >= 0) {
                    val color = baseActivity!!.helper!!.bankColor[index]
                    dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).borderColor = Color.parseColor(color)
                    dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setColorFilter(Color.parseColor(color))
                }
            }
        }
        // Resolves the drawable from the stored image name; getIdentifier returns 0 when no
        // drawable has that name.
        val resId = requireContext().resources.getIdentifier(item.sourceImage, "drawable", requireContext().packageName)
        dialogViewTrans.findViewById<RoundedImageView>(R.id.img_dialog_logo).setImageResource(resId)

        dialogViewTrans.findViewById<TextView>(R.id.tv_dialog_name).text = item.sourceName
        dialogViewTrans.findViewById<TextView>(R.id.tv_desc).text = item.description
        dialogTrans.show()
    }

    /**
     * Keeps fragments and titles in two parallel lists filled only through addFragment, so
     * position n in one matches position n in the other. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
     * lets only the visible month page reach the resumed state.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val mFragmentList: ArrayList<Fragment> = ArrayList()
        private val mFragmentTitleList: ArrayList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    override fun onResume() {
        super.onResume()
        // The tabs are hidden only in search mode, so the reload on return runs only while
        // searching.
        if (requireView().findViewById<TabLayout>(R.id.tabs).visibility == android.view.View.GONE) {
            getLoadData()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops a running load once the fragment leaves the foreground; onResume starts a new one
        // if search mode is still active.
        mainJob?.cancel()
    }

    /**
     * Called from BaseFragment. The view check keeps requireView inside getData from throwing
     * before the view is created or after it is destroyed.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        //return if the view is not created
        if (view == null) return
        getData(progress)
    }

    /**
     * Shows the spinner only when progress is true, then starts a new load on a fresh MainScope.
     * The list is built off the main thread and applied on the main thread, and the second view
     * check covers a view destroyed during the query. An empty result swaps the list for
     * empty_view.
     */
    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = android.view.View.VISIBLE
        mainJob?.cancel()
        mainJob = MainScope().launch {
            val list = getDataList()

            //return if the view is not created
            if (view == null) return@launch
            mAdapter.setNewInstance(list)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = android.view.View.GONE
            if (mAdapter.itemCount == 0) {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = android.view.View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = android.view.View.VISIBLE
            } else {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = android.view.View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = android.view.View.GONE
            }
            // Runs only after the local list is shown, passing the same progress flag on.
            onLoadFromServer(progress)
        }
    }

    /**
     * Builds the search list on Dispatchers.Default from the committed date1, date2 and search.
     * With no bound and a blank search it returns an empty list without touching the database, so
     * search mode shows the empty view until the user types or filters. Rows come newest first,
     * and a header entry is inserted whenever trans_Time changes.
     */
    private suspend fun getDataList(): MutableList<TransactionItems> {
        return withContext(Dispatchers.Default) {
            val list = ArrayList<TransactionItems>()

            if (date1 == 0L && date2 == 0L && search.isBlank()) {
                return@withContext list
            } else {
                // Left-joins each transaction to its source for name and image and limits rows to
                // a fixed set of account ids. The column order fixes the cursor indexes used
                // below: 0 id, 2 time, 3 debit, 4 credit, 5 description, 6 source name, 7 source
                // image, 8 doc id.
                var query = "SELECT `transaction`.`trans_Id`, `transaction`.`trans_DetailId`, `transaction`.`trans_Time`, " +
                        "`transaction`.`trans_Debit`, `transaction`.`trans_Credit`, `transaction`.`trans_Description`, `source`.`source_Name`" +
                        ", `source`.`source_Image`, `transaction`.`trans_DocId` FROM `tbl_Transactions` `transaction` LEFT JOIN " +
                        "(SELECT `source_Id`, `source_Name`, `source_Image` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `transaction`.`trans_DetailId` " +
                        "WHERE `transaction`.`trans_AccountId` IN (87, 88, 89)"

                //check for date filter
                if (date1 > 0) {
                    // With a lower bound the whole base query is rebuilt with the >= clause
                    // appended, so any change to the base text must be made in both strings.
                    query = "SELECT `transaction`.`trans_Id`, `transaction`.`trans_DetailId`, `transaction`.`trans_Time`, " +
                            "`transaction`.`trans_Debit`, `transaction`.`trans_Credit`, `transaction`.`trans_Description`, `source`.`source_Name`" +
                            ", `source`.`source_Image`, `transaction`.`trans_DocId` FROM `tbl_Transactions` `transaction` LEFT JOIN " +
                            "(SELECT `source_Id`, `source_Name`, `source_Image` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `transaction`.`trans_DetailId` " +
                            "WHERE `transaction`.`trans_AccountId` IN (87, 88, 89)" +
                            " AND `transaction`.`trans_Time` >= ${date1}"
                }
                if (date2 > 0) {
                    query += " AND `transaction`.`trans_Time` <= ${date2}"
                }
                if (search.isNotBlank()) {
                    // The search text is passed as a bound LIKE argument wrapped in % on both
                    // sides, so it matches anywhere in the description; the date bounds are Long
                    // values placed directly in the SQL.
                    query += " AND `transaction`.`trans_Description` LIKE ?"
                }
                // Sorting by time, then id, keeps rows with the same time together, which the
                // header logic relies on because it starts a new header whenever the time differs
                // from the previous row.
                query += " ORDER BY `transaction`.`trans_Time` DESC, `transaction`.`trans_Id` DESC"

                val args = if (search.isNotBlank()) arrayOf("%$search%") else null
                val cursor = BaseActivity.db?.rawQuery(query, args)

                cursor?.apply {
                    // Starts at 0, so the first row gets a header unless its time is also 0.
                    var itemTime = 0L
                    if (count > 0) {
                        if (moveToFirst()) {
                            while (!isAfterLast) {
                                // The loop checks its own job on every row. Once a newer getData call
                                // or onPause cancels the job, the remaining rows are skipped, but
                                // the cursor is still walked to the end and closed.
                                if (isActive) {
                                    // Header entry for a new time, carrying getSum of that time.
                                    // getSum also resets the shared count to that time's row
                                    // count, which the rows below count down.
                                    if (getLong(2) != itemTime) {
                                        list.add(
                                            TransactionItems(
                                                2,
                                                0,
                                                0,
                                                "",
                                                "",
                                                getLong(2),
                                                "",
                                                getSum(getLong(2)),
                                                false
                                            )
                                        )
                                        itemTime = getLong(2)
                                    }
                                    // Signed amount: a positive debit is kept, otherwise a
                                    // positive credit is negated, otherwise 0. Example: debit 0
                                    // and credit 1500 give -1500.
                                    val income = if (getLong(3) > 0) {
                                        getLong(3)
                                    } else if (getLong(4) > 0) {
                                        getLong(4) * -1
                                    } else {
                                        0L
                                    }

                                    var enableLine = true
                                    // Qualified because a bare count inside cursor.apply would
                                    // mean Cursor.count. When the day's counter reaches 0 the row
                                    // is the day's last and gets true as its last argument.
                                    // Example: a day with 3 rows sets count to 3, the rows see 2,
                                    // 1 and 0, and only the third is marked.
                                    this@TransactionFragment.count--
                                    if (this@TransactionFragment.count == 0) {
                                        enableLine = false
                                    }

                                    list.add(
                                        TransactionItems(
                                            1,
                                            getLong(0),
                                            getLong(8),
                                            getString(6) ?: "",
                                            getString(7) ?: "",
                                            getLong(2),
                                            getString(5),
                                            income,
                                            !enableLine
                                        )
                                    )
                                }
                                moveToNext()
                            }
                        }
                    }
                }
                cursor?.close()
            }
            list
        }
    }

    /**
     * Returns total debit minus total credit for rows with exactly this trans_Time in the same
     * accounts, using the same description filter as the list so the header matches the rows
     * shown. Example: debits of 3000 and credits of 1200 give 1800, and ifnull keeps the result 0
     * when no rows match. As a side effect it sets the shared count, resetting it to 0 first so a
     * null cursor leaves 0.
     */
    private fun getSum(date: Long): Long {
        var sum: Long = 0
        count = 0
        var query =
            "SELECT ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0), COUNT(*) FROM `tbl_Transactions`" +
                    " WHERE `trans_AccountId` IN (87, 88, 89)" +
                    " AND `trans_Time` = $date"
        if (search.isNotBlank()) {
            query += " AND `trans_Description` LIKE ?"
        }
        val args = if (search.isNotBlank()) arrayOf("%$search%") else null
        val cursor = BaseActivity.db?.rawQuery(query, args)
        cursor?.apply {
            // The aggregate query returns one row, so the loop body runs once; count here is the
            // cursor's row count, not the field.
            if (count > 0) {
                if (moveToFirst()) {
                    while (!isAfterLast) {
                        sum = getLong(0)
                        this@TransactionFragment.count = getInt(1)
                        moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return sum
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)
        // Kept so the search item's icon and title can be swapped when the mode toggles.
        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                // The tab bar's visibility decides the direction. Entering search hides the tabs
                // and pager, resets the filters and text, loads the list (empty until a filter is
                // set), switches the icon to close and opens the keyboard. If the box held text,
                // clearing it also fires onTextChanged, whose load cancels the one before it.
                if (requireView().findViewById<TabLayout>(R.id.tabs).visibility == android.view.View.VISIBLE) {
                    requireView().findViewById<TabLayout>(R.id.tabs).visibility = android.view.View.GONE
                    requireView().findViewById<RtlViewPager>(R.id.viewpager).visibility = android.view.View.GONE
                    requireView().findViewById<LinearLayout>(R.id.linear_search).visibility = android.view.View.VISIBLE
                    date1 = 0L
                    date2 = 0L
                    search = ""
                    requireView().findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
                    getData(true)
                    menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close_24dp)
                    menu.getItem(0).setTitle(R.string.groups)

                    showSoftInput(requireView().findViewById(R.id.txt_search))
                } else {
                    // Leaving search restores the tabs and pager, hides every search-mode view,
                    // resets the filters and text and swaps the icon back before closing the
                    // keyboard.
                    requireView().findViewById<TabLayout>(R.id.tabs).visibility = android.view.View.VISIBLE
                    requireView().findViewById<RtlViewPager>(R.id.viewpager).visibility = android.view.View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.linear_search).visibility = android.view.View.GONE
                    requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = android.view.View.GONE
                    requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = android.view.View.GONE
                    requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = android.view.View.GONE
                    date1 = 0L
                    date2 = 0L
                    search = ""
                    requireView().findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
                    getData(true)
                    menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_search)
                    menu.getItem(0).setTitle(R.string.search)

                    hideSoftInput(requireView().findViewById(R.id.txt_search))
                    if (requireView().findViewById<ClearableEditText>(R.id.txt_search).text.toString().isNotEmpty()) {
                        requireView().findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
