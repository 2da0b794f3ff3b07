/*
 * Shows a ledger of transactions for one chosen account and every account beneath it in the parent
 * hierarchy, optionally narrowed to one detail record and to a date range. The user picks an
 * account and then, depending on that account's detail type, a contact, source or product through
 * chooser screens. Each pick updates the labels and calls getData. getData runs getDataList off
 * the main thread, which builds and runs one SQL query, computes a running balance and a totals
 * row, and hands the list to mAdapter. The date filter dialog edits staging dates, which become
 * the active filter only when its done button is pressed.
 */
package com.finance.ino.report.ledger

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import com.finance.ino.choose.account.AccountChooseFragment
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.choose.product.ProductChooseFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.LedgerItems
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

class LedgeFragment : BaseFragment() {

    /**
     * Created in onAttach so it already exists when onViewCreated attaches it to the list; its
     * contents are replaced on every getData result.
     */
    private lateinit var mAdapter: LedgerAdapter
    /**
     * Root account of the ledger. 0 means none has been chosen; the query's recursive walk still
     * starts from it, and getData then shows the extra empty-state description.
     */
    private var accountId = 0L
    /**
     * Id of the contact, source or product to filter on. It is applied only when greater than 0
     * and is reset to 0 whenever a new account is picked.
     */
    private var detailId = 0L
    /**
     * Detail type of the chosen account, read from the account chooser result. 2 and 8 select
     * contacts, 3 to 5 sources, 6 and 7 products, and 0 or 1 hide the detail chooser.
     */
    private var detailType = 0
    /**
     * Active lower bound on trans_Time; 0 means no lower bound.
     */
    private var date1 = 0L
    /**
     * Staging value edited by the start-date picker. The done button copies it into date1, and it
     * is reloaded from date1 each time the filter dialog opens.
     */
    private var date1temp = 0L
    /**
     * Active upper bound on trans_Time, inclusive; 0 means no upper bound.
     */
    private var date2 = 0L
    /**
     * Staging value for date2, handled the same way as date1temp.
     */
    private var date2temp = 0L
    /**
     * Request codes passed to startForResult and matched again in onActivityResult to tell the two
     * choosers apart.
     */
    private val requestAccount = 1
    private val requestDetail = 2

    /**
     * Layout of the filter dialog, inflated once in onAttach; its date rows and buttons get their
     * listeners in onViewCreated.
     */
    lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    /**
     * Latest loading coroutine. getDataList reads it to decide whether to keep adding rows, and
     * onPause cancels it.
     */
    private var mainJob: Job? = null

    companion object {
        /**
         * Attaches an empty arguments bundle; all ledger state is set later through the choosers
         * and the filter dialog.
         */
        fun newInstance(): LedgeFragment {
            val args = Bundle()
            val fragment = LedgeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Needed so onCreateOptionsMenu is called and the filter item is added.
        setHasOptionsMenu(true)
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null);
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()

        mAdapter = LedgerAdapter(null, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ledge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // App Bar
        val appBar = view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
        // Pads the app bar down by the status bar height so the toolbar sits below the status bar.
        appBar.setPadding(0, baseActivity!!.getStatusBarHeight(), 0, 0)

        val mToolbar = view.findViewById<Toolbar>(R.id.toolbar)
        mToolbar.title = ""
        // Makes the toolbar the activity's action bar, so its home and filter items reach
        // onOptionsItemSelected.
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val titleToolbar = view.findViewById<TextView>(R.id.toolbar_title)
        titleToolbar.text = "دفتر حساب ها"

        val linearLayoutManager = LinearLayoutManager(context)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = mAdapter
        // Flattens the header card while the first row is fully visible at the top and raises it
        // to 3dp once the list scrolls past that row. An empty list returns -1 here, which also
        // gives the raised state.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    view.findViewById<CardView>(R.id.card_header).cardElevation = 0f
                } else {
                    view.findViewById<CardView>(R.id.card_header).cardElevation =
                        baseActivity!!.dpToPx(3).toFloat()
                }
            }
        })

        // Choose Account
        view.findViewById<LinearLayout>(R.id.linear_choose_account).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // Passes the current accountId to the chooser; the chosen account comes back under
                // requestAccount.
                startForResult(
                    AccountChooseFragment.newInstance(
                        "",
                        accountId
                    ), requestAccount
                )
            }
        })

        // Choose Detail
        view.findViewById<LinearLayout>(R.id.linear_choose_detail).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // Opens the chooser that matches the account's detail type, using the same
                // grouping the query's CASE uses to pick the detail name. Any other type, such as
                // 0 or 1, opens nothing.
                when (detailType) {
                    2 -> startForResult(ContactChooseFragment.newInstance(""), requestDetail)
                    3 -> startForResult(
                        SourceChooseFragment.newInstance("bank"),
                        requestDetail
                    )
                    4 -> startForResult(
                        SourceChooseFragment.newInstance("cash"),
                        requestDetail
                    )
                    5 -> startForResult(
                        SourceChooseFragment.newInstance("wallet"),
                        requestDetail
                    )
                    6 -> startForResult(
                        ProductChooseFragment.newInstance("product"),
                        requestDetail
                    )
                    7 -> startForResult(
                        ProductChooseFragment.newInstance("service"),
                        requestDetail
                    )
                    8 -> startForResult(
                        ContactChooseFragment.newInstance("shareholder"),
                        requestDetail
                    )
                }
            }
        })

        // Dialog
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The picker is rebuilt on every tap with this font and limited to years 1300
                    // to 1450.
                    val typeface = Typeface.createFromAsset(
                        requireContext().assets,
                        "fonts/IRANSansMobileFa.ttf"
                    )
                    val picker = PersianDatePickerDialog(context)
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
                            // Converts the picked Jalali day to a PersianDate timestamp, stores it
                            // only as the staging end date and shows it in the dialog. The active
                            // filter is unchanged until done is pressed.
                            override fun onDateSelected(persianCalendar: PersianCalendar) {
                                val persianDate = PersianDate()
                                persianDate.initJalaliDate(
                                    persianCalendar.persianYear,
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

                    // Reopens the picker on the staged end date; with nothing staged, the picker
                    // keeps its own default date.
                    if (date2temp > 0L) {
                        val persianDate = PersianDate(date2temp)
                        val persianCalendar = PersianCalendar()
                        persianCalendar.setPersianDate(
                            persianDate.shYear,
                            persianDate.shMonth,
                            persianDate.shDay
                        )
                        picker.setInitDate(persianCalendar)
                    }
                    picker.show()
                }
            })

        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Same picker setup as the end-date row, but it writes the staging start date
                    // and the tv_date label.
                    val typeface = Typeface.createFromAsset(
                        requireContext().assets,
                        "fonts/IRANSansMobileFa.ttf"
                    )
                    val picker = PersianDatePickerDialog(context)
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
                                val persianDate = PersianDate()
                                persianDate.initJalaliDate(
                                    persianCalendar.persianYear,
                                    persianCalendar.persianMonth,
                                    persianCalendar.persianDay
                                )
                                // Only the staging start date changes here; date1 and the list
                                // stay as they are until done is pressed.
                                date1temp = persianDate.time!!
                                dialogViewFilter.findViewById<TextView>(R.id.tv_date).text =
                                    baseActivity!!.getSolarDateTextShort(date1temp)
                            }

                            override fun onDismissed() {

                            }
                        })

                    // Starts the picker on the staged start date when one exists.
                    if (date1temp > 0L) {
                        val persianDate = PersianDate(date1temp)
                        val persianCalendar = PersianCalendar()
                        persianCalendar.setPersianDate(
                            persianDate.shYear,
                            persianDate.shMonth,
                            persianDate.shDay
                        )
                        picker.setInitDate(persianCalendar)
                    }
                    picker.show()
                }
            })

        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // Commits both staged dates and reloads with the progress view. For example, a
                // staged start with no staged end gives only a lower bound.
                date1 = date1temp
                date2 = date2temp
                getData(true)
                dialogFilter.dismiss()
            }
        })

        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // Clears only the active bounds. The staged values are overwritten with these
                // zeros the next time the dialog opens.
                date1 = 0L
                date2 = 0L
                getData(true)
                dialogFilter.dismiss()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    /**
     * Skips the reload when the view is gone, because getData looks up views through requireView.
     */
    override fun onLoadData(isProgress: Boolean) {
        super.onLoadData(isProgress)
        if (view == null) {
            return
        }

        getData(isProgress)
    }

    override fun onPause() {
        super.onPause()
        // Stops the running load when the fragment leaves the screen. The suspended getDataList
        // call then ends with a cancellation instead of returning, so the adapter is not updated.
        mainJob?.cancel()
    }

    /**
     * Builds the query, reads every matching transaction and returns the display list. Rows run
     * newest first, numbered from 1, and are followed by one totals row when any rows exist. It
     * runs on Dispatchers.Default and touches no views.
     */
    private suspend fun getDataList(): MutableList<LedgerItems> = withContext(Dispatchers.Default) {
        val tempList = ArrayList<LedgerItems>()
        val localList = ArrayList<LedgerItems>()

        // Recursive CTE that collects the chosen account and every descendant reached through
        // account_ParentId links, so a parent account's ledger includes the transactions of all
        // its sub-accounts.
        var query =
            "WITH RECURSIVE `acc` (`account_Id`, `account_ParentId`, `account_Name`, `account_DetailType`) AS (SELECT `account_Id`, `account_ParentId`, `account_Name`," +
                    " `account_DetailType` FROM `tbl_Accounts` WHERE `account_Id` = $accountId\nUNION ALL SELECT `x`.`account_Id`, `x`.`account_ParentId`, `x`.`account_Name`," +
                    " `x`.`account_DetailType` FROM `tbl_Accounts` AS `x` INNER JOIN `acc` AS `y` ON (`x`.`account_ParentId` = `y`.`account_Id`))\n"

        // Column order read by the cursor loop: 0 id, 1 document id, 2 description, 3 time, 4
        // debit, 5 credit, 6 account name, 7 parent id, 8 parent account name, 9 detail name. The
        // detail name comes from the contacts, sources or products table according to the
        // account's detail type, and is an empty string when nothing matches.
        var query1 =
            "SELECT `trans`.`trans_Id`, `trans`.`trans_DocId`, `trans`.`trans_Description`, `trans`.`trans_Time`\n" +
                    ", `trans`.`trans_Debit`, `trans`.`trans_Credit`, ifnull(`account`.`account_Name`, ''), `account`.`account_ParentId`, ifnull(`parent`.`account_Name`, ''), " +
                    "ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias`\n" +
                    "WHEN `account`.`account_DetailType` IN (3, 4, 5) THEN `source`.`source_Name` WHEN `account`.`account_DetailType` IN (6, 7) THEN `product`.`product_Name` END, '') " +
                    "FROM `acc`\n" +
                    "INNER JOIN (SELECT `trans_Id`, `trans_DocId`, `trans_Description`, `trans_Time`, `trans_DetailId`, `trans_Debit`, `trans_Credit`, `trans_Time`, `trans_AccountId` " +
                    "FROM `tbl_Transactions`) `trans` ON `trans`.`trans_AccountId` = `acc`.`account_Id`\n" +
                    "LEFT JOIN (SELECT `account_Id`, `account_Name`, `account_ParentId`, `account_DetailType` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `trans`.`trans_AccountId`\n" +
                    "LEFT JOIN (SELECT `account_Id`, `account_Name` FROM `tbl_Accounts`) `parent` ON `parent`.`account_Id` = `account`.`account_ParentId`\n" +
                    "LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `trans`.`trans_DetailId`\n" +
                    "LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `trans`.`trans_DetailId`\n" +
                    "LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `trans`.`trans_DetailId`"

        // Filters are chained in this order. The first one added opens with WHERE and later ones
        // use AND, decided by looking for WHERE in query1, whose base text has none. For example,
        // detailId 5 with date1 set gives WHERE trans_DetailId = 5 AND trans_Time >= date1.
        if (detailId > 0)
            query1 += " WHERE `trans`.`trans_DetailId` = $detailId"

        if (date1 > 0)
            query1 += if (query1.contains("WHERE"))
                " AND `trans`.`trans_Time` >= $date1"
            else
                " WHERE `trans`.`trans_Time` >= $date1"

        // Both time bounds are inclusive.
        if (date2 > 0)
            query1 += if (query1.contains("WHERE"))
                " AND `trans`.`trans_Time` <= $date2"
            else
                " WHERE `trans`.`trans_Time` <= $date2"

        query += query1

        // Sorts oldest first, then by document and by debit, so the running balance below
        // accumulates in time order.
        query += " ORDER BY `trans`.`trans_Time`, `trans`.`trans_DocId`, `trans`.`trans_Debit` ASC;"

        val cursor = BaseActivity.db?.rawQuery(query, null)

        // Totals over all rows read; they are shown in the final row of type 2.
        var totalDebit = 0L
        var totalCredit = 0L

        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                // Running balance, debit minus credit, stored on each row after that row's amounts
                // are added. For example, debits 100 then 0 and credits 0 then 40 give balances
                // 100 and 60.
                var balance = 0L
                while (!cursor.isAfterLast) {
                    // Rows are skipped once the loading job is gone or cancelled
                    if (mainJob != null && !mainJob!!.isCancelled) {
                        totalDebit += cursor.getLong(4)
                        totalCredit += cursor.getLong(5)
                        balance += (cursor.getLong(4) - cursor.getLong(5))
                        localList.add(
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
                                (balance),
                                ""
                            )
                        )
                    }

                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()

        // Running balance is built in chronological order, then rows are listed newest first
        val sizeS = localList.size - 1
        var num = 0L
        // Numbers rows starting from the newest. In the example above, the 60 row gets number 1
        // and the 100 row number 2, while each row keeps its own balance.
        for (i in sizeS downTo 0) {
            num++
            tempList.add(
                LedgerItems(
                    1,
                    localList[i].id,
                    num,
                    localList[i].date,
                    localList[i].docId,
                    localList[i].accountName,
                    localList[i].accountParentName,
                    localList[i].detailName,
                    localList[i].description,
                    localList[i].debitPrice,
                    localList[i].creditPrice,
                    localList[i].balancePrice,
                    localList[i].diagnosis
                )
            )
        }

        // The totals row is appended only when there is at least one transaction, so an empty
        // result stays empty and getData shows the empty view.
        if (tempList.size > 0)
            tempList.add(
                LedgerItems(
                    2,
                    0,
                    0,
                    0,
                    0,
                    "",
                    "",
                    "",
                    "",
                    totalDebit,
                    totalCredit,
                    0,
                    ""
                )
            )


        tempList
    }

    /**
     * Shows the loading view when isProgress is true, then loads on a new main-thread coroutine
     * whose Job replaces mainJob.
     */
    fun getData(isProgress: Boolean) {
        if (isProgress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        mainJob = MainScope().launch {
            val tempList = getDataList()
            // The view can be destroyed while the query runs; without this check, requireView
            // below would throw.
            if (view == null) {
                return@launch
            }
            mAdapter.setNewInstance(tempList)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // EmptyView
            if (mAdapter.itemCount == 0) {
                requireView().findViewById<HorizontalScrollView>(R.id.scroll_horizontal).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
                if (accountId > 0)
                    requireView().findViewById<TextView>(R.id.tv_empty_desc).visibility = View.GONE
                else
                    requireView().findViewById<TextView>(R.id.tv_empty_desc).visibility = View.VISIBLE
            } else {
                requireView().findViewById<HorizontalScrollView>(R.id.scroll_horizontal).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            // Called after the local list is shown, with the same isProgress flag.
            onLoadFromServer(isProgress)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without RESULT_OK or without data leaves the current filters unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestAccount) {
                accountId = data.getLongExtra("account_id", 0)
                requireView().findViewById<TextView>(R.id.tv_account_name).text =
                    baseActivity!!.helper!!.getAccountName(accountId)
                // A new account clears the previous detail filter, because that id was chosen for
                // the previous detail type.
                detailId = 0
                detailType = data.extras!!.getInt("detail_type", 0)
                // Types 0 and 1 have no detail chooser, so its row and divider are hidden.
                // Otherwise the row is shown with the default label until a detail is picked.
                if (detailType != 0 && detailType != 1) {
                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility =
                        View.VISIBLE
                    requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_detail_name).text =
                        getString(R.string.selection)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility =
                        View.GONE
                    requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                }
                getData(true)
            } else if (requestCode == requestDetail) {
                // Reads the extra key that the chooser for this detail type returns; an unknown
                // type keeps the current detailId.
                detailId = when (detailType) {
                    2, 8 -> data.getLongExtra("contact_id", 0)
                    3, 4, 5 -> data.getLongExtra("source_id", 0)
                    6, 7 -> data.getLongExtra("product_id", 0)
                    else -> detailId
                }
                requireView().findViewById<TextView>(R.id.tv_detail_name).text =
                    baseActivity!!.helper!!.getDetailName(detailId, detailType)
                getData(true)
            }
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
                // Staging dates restart from the active ones, so a dialog that is closed without
                // done leaves no edits behind.
                date1temp = date1
                date2temp = date2

                // Each label shows the active date or, when that bound is 0, fixed placeholder
                // text.
                if (date1temp > 0)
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
        // After the dialog is shown, the filter item falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }

}
