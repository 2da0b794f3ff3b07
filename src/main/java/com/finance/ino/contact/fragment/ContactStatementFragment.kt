/*
 * Shows one contact's account statement as a list, and turns the same statement into an HTML table
 * that a hidden WebView converts to a PDF. Transactions for the parent fragment's contactId are
 * read from the shared database in time order and summed into a running balance. getDataList turns
 * them into newest-first rows with date headers for the adapter, while getPrintStatement turns
 * them into table rows with totals. A date range picked in the filter dialog waits in
 * date1temp/date2temp until applied into date1/date2, and both outputs use the applied pair, with
 * zero meaning no bound. Each print-dialog button sets printType and loads the HTML; the WebView's
 * onPageFinished then passes the page and that printType to createWebPagePrint.
 */
package com.finance.ino.contact.fragment

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.print.PdfPrint
import android.print.PrintAttributes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.contact.adapter.BillAdapter
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.BillItems
import com.finance.ino.utils.PermissionHandler
import com.finance.ino.utils.custom.LollipopFixedWebView
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.kmrecyclerviewstickyheader.KmRecyclerView
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

import info.hoang8f.android.segmented.SegmentedGroup

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactStatementFragment : BaseFragment() {

    /**
     * Set in onAttach by casting parentFragment, so this fragment must be hosted inside a
     * ContactViewFragment; its contactId selects every transaction shown and printed here.
     */
    private lateinit var parentFrag: ContactViewFragment
    private lateinit var dialogViewGet: View
    /**
     * Inflated once in onAttach, before onViewCreated looks up the date labels, pickers and filter
     * buttons inside it.
     */
    lateinit var dialogViewFilter: View
    lateinit var dialogGet: AlertDialog
    private lateinit var dialogFilter: AlertDialog
    lateinit var mAdapter: BillAdapter
    /**
     * Set by the last tapped print-dialog button (1, 2, 3 or 7) and read only when the WebView
     * finishes loading, so each button sets it before calling loadDataWithBaseURL.
     */
    var printType: Int = 1
    /**
     * Applied lower bound on trans_Time; 0 or less means no lower bound, in both the list and the
     * printout.
     */
    private var date1: Long = 0
    /**
     * Pending lower bound from the picker; it reaches date1 only when the done button is pressed,
     * so closing the dialog any other way leaves the applied filter unchanged.
     */
    var date1temp: Long = 0
    private var date2: Long = 0
    var date2temp: Long = 0
    /**
     * The latest load coroutine; onPause cancels it, and getDataList checks it on every cursor
     * row.
     */
    private var mainJob: Job? = null

    fun getDataPrintStatement(): String {
        val currency = baseActivity!!.currency!!.getCurrencyName()
        return StringBuilder()
            .append("<!DOCTYPE HTML>\n")
            .append("<html>\n")
            .append("<head>\n")
            .append("<title>گزارش صورتحساب</title>\n")
            .append("<link href=\"file:///android_asset/css/inventory.css\" rel=\"stylesheet\" /></head>\n")
            .append("<body>\n")
            .append("<div class=\"main\">\n")
            .append("<div class=\"header\">\n")
            .append("<div class=\"box_title\">\n")
            .append("<p class=\"shopname\">${baseActivity!!.helper!!.getPreferences("BusinessName")}</p>\n")
            .append("<p class=\"subtitle\">گزارش صورتحساب</p>\n")
            .append("</div>\n")
            .append("<p style=\"margin-bottom: 8px;font-weight: bold;\">${baseActivity!!.helper!!.getContactName(parentFrag.contactId)}</p>")
            .append("<table class = \"tbl_inventory\">\n")
            .append("<thead>\n")
            .append("<tr>\n")
            .append("<th style=\"width: 8%\"><p>ردیف</p></th>\n")
            .append("<th style=\"width: 12%\"><p>تاریخ</p></th>\n")
            .append("<th style=\"width: 10%\"><p>سند</p></th>\n")
            .append("<th style=\"width: 30%\"><p>شرح</p></th>\n")
            .append("<th style=\"width: 10%\"><p>بدهکار</p><span>(${currency})</span></th>\n")
            .append("<th style=\"width: 10%\"><p>بستانکار</p><span>(${currency})</span></th>\n")
            .append("<th style=\"width: 10%\"><p>باقمانده</p><span>(${currency})</span></th>\n")
            .append("<th style=\"width: 10%\"><p>تشخیص</p></th>\n")
            .append("</tr>\n")
            .append("</thead>\n")
            .append("<tbody>")
            .append(getPrintStatement())
            .append("</body></html>")
            .toString()
    }

    /**
     * Builds the table rows and footer from the same query as getDataList, with the document id
     * added as a fifth column. Every transaction adds trans_Debit − trans_Credit to totalRemain. A
     * row is printed, numbered and added to the totals only when its time passes the applied date
     * filter.
     */
    private fun getPrintStatement(): String {
        val statementPrint = StringBuilder()
        var totalRemain: Long = 0

        // Rows come oldest first, with document id and then transaction id breaking ties, so the
        // running balance builds in the same order as on the list screen.
        val mSqlQuery = "SELECT `trans_Id`, `trans_Time`, (SELECT `doc_Description` FROM `tbl_Documents` WHERE `doc_Id` = `tbl_Transactions`.`trans_DocId`), `trans_Debit` - `trans_Credit`, `trans_DocId` FROM `tbl_Transactions` WHERE `trans_AccountId` IN (94, 110) AND `trans_DetailId` = ${parentFrag.contactId} ORDER BY `trans_Time` ASC, `trans_DocId` ASC, `trans_Id` ASC"
        val mCursor = BaseActivity.db?.rawQuery(mSqlQuery, null)
        var totalDebit: Long = 0
        var totalCredit: Long = 0
        var count: Long = 0
        var lastRemain: Long = 0
        if (mCursor != null && mCursor.count > 0 && mCursor.moveToFirst()) {
            while (!mCursor.isAfterLast) {
                // Added before the filter test, so rows dated before date1 still count toward the
                // balance shown on the first printed row.
                totalRemain += mCursor.getLong(3)

                if ((date1 <= 0L || mCursor.getLong(1) >= date1) && (date2 <= 0L || mCursor.getLong(1) <= date2)){

                    // Picks the balance label: one string for a positive running balance, another
                    // for a negative one, and a dash when it is exactly zero.
                    val bd = when {
                        totalRemain > 0 -> "بد"
                        totalRemain < 0 -> "بس"
                        else -> "-"
                    }

                    val debit: Long
                    val credit: Long
                    // Splits one signed amount into two columns. For example, 700 prints as debit
                    // 700 and credit 0, −250 as debit 0 and credit 250, and 0 as 0 in both.
                    if(mCursor.getLong(3) > 0){
                        debit = mCursor.getLong(3)
                        credit = 0
                    }else{
                        debit = 0
                        credit = if(mCursor.getLong(3) < 0){
                            abs(mCursor.getLong(3))
                        }else
                            0
                    }
                    // Numbers only the printed rows, starting at 1, so it is a position in the
                    // table and not the transaction id.
                    count++
                    lastRemain = totalRemain
                    statementPrint.append("<tr>\n")
                        .append("<td>${count}</td>\n")
                        .append("<td>${baseActivity!!.getSolarDate(mCursor.getLong(1))}</td>\n")
                        .append("<td>${mCursor.getLong(4)}</td>\n")
                        .append("<td style=\"text-align: right\">${mCursor.getString(2)}</td>\n")
                        .append("<td>${baseActivity!!.currency!!.getMoneyText(debit, false, false, false)}</td>\n")
                        .append("<td>${baseActivity!!.currency!!.getMoneyText(credit, false, false, false)}</td>\n")
                        .append("<td>${baseActivity!!.currency!!.getMoneyText(abs(totalRemain), false, false, false)}</td>\n")
                        .append("<td>${bd}</td>\n")
                        .append("</tr>")

                    // totalCredit keeps a negative sum, and the footer prints its absolute value.
                    if (mCursor.getLong(3) > 0) {
                        totalDebit += mCursor.getLong(3)
                    } else if (mCursor.getLong(3) < 0) {
                        totalCredit += mCursor.getLong(3)
                    }
                }
                mCursor.moveToNext()
            }
        }
        // Closed after the loop whether or not rows were read; a null database gives a null
        // cursor, and the output is then just the footer row.
        mCursor?.close()
        // The footer balance is the running remain of the last printed row, so it matches the
        // remain column shown above it.
        val remain = lastRemain
        // The first four columns merge into one label cell, followed by the debit total, the
        // credit total and the balance with its sign label. If no row was printed, all three
        // amounts are 0 and the label is a dash.
        val total = "<tr>\n" +
                "<td style=\"text-align: right\" colspan=\"4\">" + "مجموع" + "</td>\n" +
                "<td>${baseActivity!!.currency!!.getMoneyText(totalDebit, false, false, false)}</td>\n" +
                "<td>${baseActivity!!.currency!!.getMoneyText(abs(totalCredit), false, false, false)}</td>\n" +
                "<td>${baseActivity!!.currency!!.getMoneyText(abs(remain), false, false, false)}</td>\n" +
                "<td>${if (remain == 0L) "-" else if(remain < 0) "بس" else if(remain > 0) "بد" else ""}</td>\n" +
                "</tr>"

        statementPrint.append(total)
        // The remain column is a running balance over every transaction of the contact, but the
        // debit and credit totals only cover rows inside the date filter. With rows +500, −200,
        // +100 and date1 excluding the first row, the remain column shows 300 and 400, while the
        // footer shows debit 100, credit 200 and remain 400 on the debit side.
        return statementPrint.toString()
    }

    /**
     * Both dialogs and the adapter are built here, before onViewCreated attaches listeners to
     * their views. The print dialog's segmented type selector is hidden on this screen.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFrag = parentFragment as ContactViewFragment

        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()

        val builder2 = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewGet = View.inflate(context, R.layout.dialog_print, null)
        builder2.setView(dialogViewGet)
        dialogGet = builder2.create()
        val radioGroup = dialogViewGet.findViewById<SegmentedGroup>(R.id.radio_group_type)
        radioGroup.visibility = View.GONE

        // Starts with no data; getData fills it later through setNewInstance.
        mAdapter = BillAdapter(null, context)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_contact_statement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<FloatingActionMenu>(R.id.fab_more).setClosedOnTouchOutside(true)

        // This WebView only renders the statement HTML. Each print action loads a page into it,
        // and onPageFinished converts the loaded page using whatever printType was set just before
        // the load.
        val mWebPrint = view.findViewById<LollipopFixedWebView>(R.id.web_print)
        mWebPrint.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progress.show()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The same progress object is dismissed here and then handed to PdfPrint inside
                // createWebPagePrint.
                progress.dismiss()
                createWebPagePrint(view!!, printType)

            }
        }

        // Sets the pending upper bound. The setup matches the lower-bound picker below; only the
        // field and label it writes differ.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener {
            val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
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
                    override fun onDateSelected(persianCalendar: PersianCalendar?) {
                        val persianDate = PersianDate()
                        persianDate.initJalaliDate(
                            persianCalendar!!.persianYear,
                            persianCalendar.persianMonth,
                            persianCalendar.persianDay
                        )
                        // Stored only as pending. The label updates at once, but the list is not
                        // filtered until done is pressed.
                        date2temp = persianDate.time!!
                        dialogViewFilter.findViewById<TextView>(R.id.tv_date2)
                            .text = baseActivity!!.getSolarDateTextShort(date2temp)
                    }

                    override fun onDismissed() {}
                })

            // Opens the picker on the pending date when one is set; otherwise the picker keeps its
            // own starting date.
            if (date2temp > 0) {
                val persianDate = PersianDate(date2temp)
                val mPersianCalendar = PersianCalendar()
                mPersianCalendar.setPersianDate(
                    persianDate.shYear,
                    persianDate.shMonth,
                    persianDate.shDay
                )
                picker.setInitDate(mPersianCalendar)
            }

            picker.show()
        }

        // Mirrors the upper-bound picker but writes date1temp and the tv_date label.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener {
            val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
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
                    override fun onDateSelected(persianCalendar: PersianCalendar?) {
                        val persianDate = PersianDate()
                        persianDate.initJalaliDate(
                            persianCalendar!!.persianYear,
                            persianCalendar.persianMonth,
                            persianCalendar.persianDay
                        )
                        date1temp = persianDate.time!!
                        dialogViewFilter.findViewById<TextView>(R.id.tv_date)
                            .text = baseActivity!!.getSolarDateTextShort(date1temp)
                    }

                    override fun onDismissed() {}
                })

            if (date1temp > 0) {
                val persianDate = PersianDate(date1temp)
                val mPersianCalendar = PersianCalendar()
                mPersianCalendar.setPersianDate(
                    persianDate.shYear,
                    persianDate.shMonth,
                    persianDate.shDay
                )
                picker.setInitDate(mPersianCalendar)
            }
            picker.show()
        }

        // Copies both pending bounds together, then reloads with true so the loading view shows
        // while getDataList runs.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {
            date1 = date1temp
            date2 = date2temp
            getData(true)
            dialogFilter.dismiss()
        }

        // Clears only the applied bounds; date1temp and date2temp keep their values until
        // fab_filter copies the applied ones back.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {
            date1 = 0
            date2 = 0
            getData(true)
            dialogFilter.dismiss()
        }

        // Resets the pending bounds from the applied ones each time the dialog opens, so earlier
        // picks that were never applied are dropped. An unset bound shows placeholder text instead
        // of a date.
        view.findViewById<FloatingActionButton>(R.id.fab_filter).setOnClickListener {
            date1temp = date1
            date2temp = date2
            if (date1 > 0) {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date)
                        .text = baseActivity!!.getSolarDateTextShort(date1)
            } else {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date)
                        .text = "از تاریخ"
            }
            if (date2 > 0) {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date2)
                        .text = baseActivity!!.getSolarDateTextShort(date2)
            } else {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date2)
                    .text = "تا تاریخ"
            }
            dialogFilter.show()
            view.findViewById<FloatingActionMenu>(R.id.fab_more).close(true)
        }

        view.findViewById<FloatingActionButton>(R.id.fab_print).setOnClickListener {
            dialogGet.show()
            view.findViewById<FloatingActionMenu>(R.id.fab_more).close(true)
        }

        // Hides the floating menu while the list scrolls down (dy > 0) and shows it again on
        // upward scroll; a dy of 0 changes nothing.
        view.findViewById<KmRecyclerView>(R.id.recycler_view)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) {
                        if (!view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden) {
                            view.findViewById<FloatingActionMenu>(R.id.fab_more)
                                .hideMenu(true)
                        }
                    } else if (dy < 0) {
                        if (view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden) {
                            view.findViewById<FloatingActionMenu>(R.id.fab_more)
                                .showMenu(true)
                        }
                    }
                }
            })

        // The print actions share one pattern: set printType, then load the page only if the
        // adapter has an item. Headers are added only together with a row, so a non-empty adapter
        // means at least one transaction matches the applied dates.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_show).setOnClickListener {
            printType = 1
            if (mAdapter.itemCount > 0) {
                view.findViewById<LollipopFixedWebView>(R.id.web_print)
                    .loadDataWithBaseURL(
                        "file:///android_asset/",
                        getDataPrintStatement(),
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        null
                    )
            } else {
                MDToast.makeText(
                    context,
                    "هیچ صورتحسابی یافت نشد",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_INFO
                )
                        .show()
            }
            dialogGet.dismiss()
        }

        // Storage permission comes first. printType and the page load happen only in the granted
        // callback, and dismiss is called only there, so on denial the print dialog stays open
        // behind the toast.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_save).setOnClickListener {
            val mReadWritePermission = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            val mPermissionHandler = PermissionHandler()
            mPermissionHandler.checkPermission(requireActivity(), mReadWritePermission, object :
                    PermissionHandler.OnPermissionResponse {
                override fun onPermissionGranted() {
                    printType = 2
                    if (mAdapter.itemCount > 0) {
                        view.findViewById<LollipopFixedWebView>(R.id.web_print)
                                .loadDataWithBaseURL(
                                        "file:///android_asset/",
                                        getDataPrintStatement(),
                                        "text/html; charset=UTF-8",
                                        "UTF-8",
                                        null
                                )
                    } else {
                        MDToast.makeText(context, "هیچ صورتحسابی یافت نشد", MDToast.LENGTH_LONG, MDToast.TYPE_INFO)
                                .show()
                    }
                    dialogGet.dismiss()
                }

                override fun onPermissionDenied() {
                    MDToast.makeText(context, "برای ذخیره سند در حافظه داخلی باید به برنامه دسترسی محل ذخیره داده شود", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                            .show()
                }
            })

        }

        // Same flow as the show button, with printType 3.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_send).setOnClickListener {
            printType = 3
            if (mAdapter.itemCount > 0) {
                view.findViewById<LollipopFixedWebView>(R.id.web_print)
                    .loadDataWithBaseURL(
                        "file:///android_asset/",
                        getDataPrintStatement(),
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        null
                    )
            } else {
                MDToast.makeText(
                    context,
                    "هیچ صورتحسابی یافت نشد",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_INFO
                )
                        .show()
            }
            dialogGet.dismiss()
        }

        // Same flow again, with printType 7.
        dialogViewGet.findViewById<DrawMeButton>(R.id.btn_print_pdf).setOnClickListener {
            printType = 7
            if (mAdapter.itemCount > 0) {
                view.findViewById<LollipopFixedWebView>(R.id.web_print)
                    .loadDataWithBaseURL(
                        "file:///android_asset/",
                        getDataPrintStatement(),
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        null
                    )
            } else {
                MDToast.makeText(
                    context,
                    "هیچ صورتحسابی یافت نشد",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_INFO
                )
                        .show()
            }
            dialogGet.dismiss()
        }

        // Each row is separated by item_decorator (decoration type 1), and the list uses the
        // adapter created in onAttach.
        val recyclerView = view.findViewById<KmRecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(baseActivity)

        val dividerItemDecoration =
            ItemDecorations.vertical(context)
                .type(
                    1,
                    R.drawable.item_decorator
                )
                .create()
        
        view.findViewById<KmRecyclerView>(R.id.recycler_view)
                .addItemDecoration(dividerItemDecoration)

        view.findViewById<KmRecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Runs last because it needs the view; requireView throws if there is no view yet.
        createCustomAnimation()
    }

    /**
     * Starts a reload through BaseFragment each time the fragment resumes; the matching cancel is
     * in onPause.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    override fun onPause() {
        super.onPause()
        // After cancellation, getDataList stops adding rows; a job that has already finished is
        // not affected.
        mainJob?.cancel()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // onLoadData can arrive when no view exists, and nothing is loaded then.
        if (view == null) return

        val sqlQuery = "SELECT COUNT(*) AS `count` FROM `tbl_Contacts` WHERE `contact_Id` = ${parentFrag.contactId};"
        // If the contact row no longer exists, this screen is popped instead of loading
        // transactions for a missing contact.
        if (baseActivity!!.longForQuery(sqlQuery) == 0L) {
            parentFrag.mFragmentNavigation!!.popFragment()
        } else {
            getData(progress)
        }

    }

    fun getData(progress: Boolean) {
        if (progress) requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE

        // The database work runs on Dispatchers.Default inside getDataList, and the adapter and
        // view changes after it run on MainScope's main thread.
        mainJob = MainScope().launch {
            val items = getDataList()

            // The view may be gone by the time the query finishes; returning here keeps
            // requireView below from throwing.
            if (view == null) return@launch

            mAdapter.setNewInstance(items)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            if (mAdapter.itemCount == 0) {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            // Called only after the local list is shown, with the same progress flag.
            onLoadFromServer(progress)
        }
    }

    /**
     * Reads all of the contact's transactions oldest first and gives each row its running balance.
     * It then filters by the applied dates and reverses the rows into newest-first order with
     * header items. The balance is computed before filtering, so a row shows the same remain value
     * for any date range.
     */
    suspend fun getDataList(): MutableList<BillItems> = withContext(Dispatchers.Default) {
        val items = ArrayList<BillItems>()
        val result = ArrayList<BillItems>()

        var totalRemain: Long = 0

        val sqlQuery = "SELECT `trans_Id`, `trans_Time`, (SELECT `doc_Description` FROM `tbl_Documents` WHERE `doc_Id` = `tbl_Transactions`.`trans_DocId`), `trans_Debit` - `trans_Credit` FROM `tbl_Transactions` WHERE `trans_AccountId` IN (94, 110) AND `trans_DetailId` = ${parentFrag.contactId} ORDER BY `trans_Time` ASC, `trans_DocId` ASC, `trans_Id` ASC"
        val cursor = BaseActivity.db?.rawQuery(sqlQuery, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val job = mainJob
                // Once the job is cancelled, the loop still walks the cursor to its end but adds
                // no more rows, so result stays partial.
                if (job != null && !job.isCancelled) {
                    totalRemain += cursor.getLong(3)
                    result.add(
                        BillItems(
                            1,
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                            totalRemain,
                            0
                        )
                    )
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()

        var tmpDate: Long = 0

        // Newest entries first; a type-2 header item precedes each new date
        for (i in result.size - 1 downTo 0) {
            if ((date1 <= 0L || result[i].date >= date1) && (date2 <= 0L || result[i].date <= date2)) {
                // Headers compare exact trans_Time values. Kept times 300, 300, 200, read in
                // reverse, give: header 300, row, row, header 200, row. tmpDate starts at 0, so a
                // row with time 0 gets no header.
                if (result[i].date != tmpDate) {
                    items.add(BillItems(2, 0, result[i].date, "", 0, 0, 0))
                    tmpDate = result[i].date
                }
                items.add(
                    BillItems(1, result[i].id, result[i].date, result[i].description, result[i].price, result[i].remain, 0)
                )
            }
        }

        return@withContext items
    }

    /**
     * Writes the loaded page into the app's external-files temp folder as an A4, 600 dpi PDF with
     * no margins. The millisecond timestamp gives each export its own file name, and type goes to
     * PdfPrint unchanged.
     */
    private fun createWebPagePrint(webView: WebView, type: Int) {
        val pdfDir = requireContext().getExternalFilesDir("temp")!!
        if(!pdfDir.exists()){
            pdfDir.mkdir()
        }
        val pdfFileName = "bill_${System.currentTimeMillis()}.pdf"

        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        val printer = PdfPrint(attributes, requireContext(), progress)

        printer.print(webView.createPrintDocumentAdapter("ino"), pdfDir, pdfFileName, type, "صورتحساب", "bills", "bills")
    }

    /**
     * Replaces the menu's icon toggle animation: the icon shrinks to 20% in 50 ms, then grows back
     * in 150 ms with an overshoot interpolator of tension 2.
     */
    private fun createCustomAnimation() {
        val set = AnimatorSet()
        val scaleOutX = ObjectAnimator.ofFloat(requireView().findViewById<FloatingActionMenu>(R.id.fab_more).menuIconView, "scaleX", 1.0f, 0.2f)
        val scaleOutY = ObjectAnimator.ofFloat(requireView().findViewById<FloatingActionMenu>(R.id.fab_more).menuIconView, "scaleY", 1.0f, 0.2f)
        val scaleInX = ObjectAnimator.ofFloat(requireView().findViewById<FloatingActionMenu>(R.id.fab_more).menuIconView, "scaleX", 0.2f, 1.0f)
        val scaleInY = ObjectAnimator.ofFloat(requireView().findViewById<FloatingActionMenu>(R.id.fab_more).menuIconView, "scaleY", 0.2f, 1.0f)
        scaleOutX.duration = 50
        scaleOutY.duration = 50
        scaleInX.duration = 150
        scaleInY.duration = 150

        // The icon is swapped when the grow phase starts, while it is smallest. It becomes the
        // close icon when the menu is open and the more icon otherwise.
        scaleInX.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                requireView().findViewById<FloatingActionMenu>(R.id.fab_more).menuIconView.setImageResource(
                    if (requireView().findViewById<FloatingActionMenu>(R.id.fab_more).isOpened) R.drawable.ic_close_24dp else R.drawable.ic_more_24dp
                )
            }
        })

        set.play(scaleOutX).with(scaleOutY)
        // after(scaleOutX) starts both grow animators when the shrink ends; scaleOutY has the same
        // 50 ms length, so both axes switch phase together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX)
        set.interpolator = OvershootInterpolator(2f)
        requireView().findViewById<FloatingActionMenu>(R.id.fab_more).iconToggleAnimatorSet = set
    }

}
