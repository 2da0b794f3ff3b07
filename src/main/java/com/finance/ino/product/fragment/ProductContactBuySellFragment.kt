/*
 * Lists every contact who bought or sold one product, with each contact's quantity and money
 * totals, optionally limited to a date range, and exports the same table through a WebView into a
 * PDF. The product id comes from the parent ProductViewFragment. getData runs the aggregate query
 * off the main thread and fills BuySellAdapter. The filter dialog edits date1temp and date2temp,
 * and copies them into date1 and date2 only when the user confirms, then reloads. Each export
 * button sets printType and loads the HTML from getDataPrint into web_print, and byWebView turns
 * the finished page into a PDF. onAttach creates the dialogs and the adapter, and they must exist
 * before onViewCreated wires their buttons.
 */
package com.finance.ino.product.fragment

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.database.Cursor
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.contact.adapter.BuySellAdapter
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.BuySellItems
import com.finance.ino.utils.Currency
import com.finance.ino.utils.DividerItemDecoration
import com.finance.ino.utils.Helper
import com.finance.ino.utils.PermissionHandler
import com.finance.ino.utils.custom.LollipopFixedWebView
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.kmrecyclerviewstickyheader.KmRecyclerView
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

import info.hoang8f.android.segmented.SegmentedGroup

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductContactBuySellFragment : BaseFragment() {

    private lateinit var mAdapter: BuySellAdapter
    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    private lateinit var dialogViewGet: View
    private lateinit var dialogGet: AlertDialog
    /**
     * Job of the most recent getData coroutine. Each call replaces it, onPause cancels it, and
     * getDataList reads it to decide whether to keep adding rows.
     */
    private var mainJob : Job?=null
    /**
     * Set in onAttach by casting parentFragment. It supplies proId to every query and
     * mFragmentNavigation for opening the details screen or closing this one.
     */
    private lateinit var parentFrag : ProductViewFragment
    /**
     * Committed lower bound on cart_Time used by every query, where 0 means there is no lower
     * bound. Only the filter dialog's done and delete buttons change it.
     */
    private var date1 : Long=0
    /**
     * Lower bound the user is editing in the filter dialog. It is seeded from date1 when the
     * dialog opens and copied to date1 only on done, so closing the dialog any other way leaves
     * the list's range unchanged.
     */
    var date1temp : Long=0
    /**
     * Committed upper bound on cart_Time, with the same rules as date1: 0 leaves the range open at
     * the top.
     */
    private var date2 : Long=0
    /**
     * Upper bound being edited in the filter dialog. It is seeded from date2 and committed to it
     * only by the done button.
     */
    var date2temp : Long=0

    /**
     * Export mode handed to createWebPagePrint. The show, save, send and PDF buttons set it to 1,
     * 2, 3 and 7. onPageFinished reads it only after loading ends, so each button sets it before
     * starting the load.
     */
    var printType = 1

    /**
     * Builds the full export page: a title, the business name from preferences, and a seven-column
     * header with the currency name under both price columns. The rows come from printIndex, which
     * runs its own query on the caller's thread, so each call reads the database again rather than
     * reusing the adapter's list.
     */
    fun getDataPrint(): String {

        // Print by WebView - Printable HTML Content

        val currency : Currency = baseActivity!!.currency!!
        val valueCurrency = currency.getCurrencyName()

        val helper: Helper = baseActivity!!.helper!!

        // The column widths add up to the full table: 8 + 10 + 36 + 12 + 12 + 11 + 11 = 100
        // percent.
        var contents =
            "<!DOCTYPE HTML>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<title>گزارش مشتریان و فروشندگان کالا</title>\n" +
                    "<link href=\"file:///android_asset/css/inventory.css\" rel=\"stylesheet\" />" +
                    "</head>\n" +
                    "<body>\n" +
                    "<div class=\"main\">\n" +
                    "<div class=\"header\">\n" +
                    "<div class=\"box_title\">\n" +
                    "<p class=\"shopname\">" + helper.getPreferences("BusinessName") + "</p>\n" +
                    "<p class=\"subtitle\">گزارش مشتریان و فروشندگان کالا</p>\n" +
                    "</div>\n" +
                    "<table class = \"tbl_inventory\">\n" +
                    "<thead>\n" +
                    "<tr>\n" +
                    "<th style=\"width: 8%\"><p>ردیف</p></th>\n" +
                    "<th style=\"width: 10%\"><p>کد</p></th>\n" +
                    "<th style=\"width: 36%\"><p>نام شخص</p></th>\n" +
                    "<th style=\"width: 12%\"><p>تعداد خرید</p></th>\n" +
                    "<th style=\"width: 12%\"><p>تعداد فروش</p></th>\n" +
                    "<th style=\"width: 11%\"><p>خرید</p><span>(" + valueCurrency + ")</span></th>\n" +
                    "<th style=\"width: 11%\"><p>فروش</p><span>(" + valueCurrency + ")</span></th>\n" +
                    "</tr>\n" +
                    "</thead>\n" +
                    "<tbody>" + printIndex + "</body></html>"

        return contents
    }

    /** The date range as conditions on `cart_Time`, for the per-contact subqueries. */
    private val cartTimeRange: String
        get() = (if (date1 > 0) " AND `cart_Time` >= " + date1 else "") +
                (if (date2 > 0) " AND `cart_Time` <= " + date2 else "")

    /**
     * One HTML table row per contact, from the same aggregate query as getDataList without the
     * product unit column. Cursor columns: 0 contact id, 1 alias, 2 quantity bought, 3 buy total,
     * 4 quantity sold, 5 sell total.
     */
    private val printIndex: String
        get() {
            // Row number shown in the first column. It starts at 0 and is incremented before each
            // row is written, so the first row shows 1.
            var position: Long = 0
            val output = StringBuilder()
            val query: String

            // cart type 2 = buy, 4 = sell
            val input = "(SELECT `cart_ContactId`, ifnull(sum(`cart_Amount`), 0) `in`," +
                    " ifnull(sum(`cart_TotalPrice`), 0) `in_price` FROM `tbl_Cart`" +
                    " WHERE `cart_ProductId` = " + parentFrag.proId +
                    " AND `cart_Type` = 2" +
                    " AND `cart_CartsId` IS NULL" +
                    cartTimeRange +
                    " GROUP BY `cart_ContactId`) `input` "
            // Per-contact totals for sell rows (type 4), mirroring the buy subquery. For example,
            // with date1 = 1000 and date2 = 0, cartTimeRange adds only " AND `cart_Time` >= 1000"
            // to both subqueries, so the totals cover the same window as the outer filter.
            val output1 = "(SELECT `cart_ContactId`, ifnull(sum(`cart_Amount`), 0) `out`," +
                    " ifnull(sum(`cart_TotalPrice`), 0) `out_price` FROM `tbl_Cart`" +
                    " WHERE `cart_ProductId` = " + parentFrag.proId +
                    " AND `cart_Type` = 4" +
                    " AND `cart_CartsId` IS NULL" +
                    cartTimeRange +
                    " GROUP BY `cart_ContactId`) `output` "

            // Rows come from tbl_Cart filtered to types 2 and 4 and grouped per contact, with one
            // result row per contact. The per-contact totals come from the input and output
            // subqueries, which apply the same date1 and date2 range. The date range therefore
            // decides both which contacts appear and the amounts shown for them. A contact with no buys gets
            // NULL from the input join, so the sum columns can be NULL.
            query = ("SELECT `cart`.`cart_ContactId`, `contact`.`contact_Alias`, `input`.`in`, `input`.`in_price`, " +
                    "`output`.`out`, `output`.`out_price` " +
                    "FROM `tbl_Cart` `cart`" +
                    " LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` " +
                    "ON `contact`.`contact_Id` = `cart`.`cart_ContactId`" +
                    " LEFT JOIN " + input + " ON `input`.`cart_ContactId` = `cart`.`cart_ContactId`" +
                    " LEFT JOIN " + output1 + " ON `output`.`cart_ContactId` = `cart`.`cart_ContactId`" +
                    " WHERE `cart`.`cart_ProductId` = " + parentFrag.proId +
                    " AND `cart`.`cart_Type` IN (2,4)" +
                    " AND `cart`.`cart_CartsId` IS NULL" +
                    if (date1 > 0)
                        " AND `cart`.`cart_Time` >= " + date1
                    else ""
                    ).plus(
                if (date2 > 0)
                    " AND `cart`.`cart_Time` <= " + date2
                else ""
            ).plus(
                " GROUP BY `cart`.`cart_ContactId`" +
                        " ORDER BY `contact`.`contact_Alias` ASC"
            )


            // When BaseActivity.db is null, the cursor stays null and the getter returns an empty
            // string, so the page shows the header with no rows.
            var cursor: Cursor? = null
            val db = BaseActivity.db
            if (db != null) cursor = db.rawQuery(query, null)
            // An empty result fails the count check, so the loop never runs and an empty string is
            // returned.
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {

                while (!cursor.isAfterLast) {
                    position++
                    output.append("<tr>\n")
                    output.append("<td>").append(position).append("</td>\n")
                    // The contact id is zero-padded to six digits; for example, id 42 is printed
                    // as "000042", and ids longer than six digits appear in full.
                    output.append("<td>")
                        .append(String.format(Locale("en_US"), "%06d", cursor.getLong(0)))
                        .append("</td>\n")
                    output.append("<td style=\"text-align: right\">").append(cursor.getString(1))
                        .append("</td>\n")
                    // Cells follow the header order, counts before money: quantity bought (column
                    // 2), quantity sold (column 4), then buy total (column 3) and sell total
                    // (column 5).
                    output.append("<td>")
                        .append(baseActivity!!.currency!!.getDecimalNum(cursor.getDouble(2)))
                        .append("</td>\n")
                    output.append("<td>")
                        .append(baseActivity!!.currency!!.getDecimalNum(cursor.getDouble(4)))
                        .append("</td>\n")
                    // Money totals are read as Long and formatted with getMoneyText with all three
                    // flags false. Quantities are read as Double and go through getDecimalNum.
                    output.append("<td>")
                        .append(baseActivity!!.currency!!.getMoneyText(cursor.getLong(3), false, false, false))
                        .append("</td>\n")
                    output.append("<td>")
                        .append(baseActivity!!.currency!!.getMoneyText(cursor.getLong(5), false, false, false))
                        .append("</td>\n")
                    output.append("</tr>")
                    cursor.moveToNext()
                }
            }
            if (cursor != null) cursor.close()

            return output.toString()
        }

    /**
     * Builds the print dialog, the date filter dialog and the empty adapter once per attach,
     * before any view exists, so that onViewCreated can attach listeners to them. The cast throws
     * ClassCastException if this fragment is not hosted inside a ProductViewFragment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        parentFrag=parentFragment as ProductViewFragment

        setHasOptionsMenu(true)

        var builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewGet= View.inflate(context, R.layout.dialog_print, null)
        builder.setView(dialogViewGet)
        dialogGet=builder.create()
        // The shared print layout's type selector is hidden here; which export button is pressed
        // decides printType instead.
        dialogViewGet.findViewById<SegmentedGroup>(R.id.radio_group_type).visibility=View.GONE

        builder= AlertDialog.Builder(context,R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context,R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)
        dialogFilter=builder.create()

        // The adapter starts without data, and getData later replaces its list through
        // setNewInstance.
        mAdapter=BuySellAdapter(null,context)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_buy_sell, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<FloatingActionMenu>(R.id.fab_more).setClosedOnTouchOutside(true)

        view.findViewById<TextView>(R.id.tv_empty_view).text =
            "هیچ مشتری یا فروشنده ای یافت نشد"

        // Every page loaded into web_print goes through byWebView, so each export load ends in a
        // PDF once the page finishes.
        view.findViewById<LollipopFixedWebView>(R.id.web_print).webViewClient=byWebView()
        // Picker for the upper bound. The chosen date is written only to date2temp and its label,
        // and nothing reloads until done is pressed.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener {
            val typeInitial =
                Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
            // Jalali date picker limited to years 1300 to 1450. The font is loaded from assets
            // again each time the picker opens.
            val persianDatePickerDialog = PersianDatePickerDialog(context)
                .setPositiveButtonString(getString(R.string.selection))
                .setNegativeButton("انصراف")
                .setTodayButton("امروز").setTodayButtonVisible(true)
                .setPickerBackgroundColor(Color.WHITE)
                .setMinYear(1300)
                .setMaxYear(1450)
                .setTypeFace(typeInitial)
                .setTitleColor(Color.WHITE)
                .setTitleType(2)
                .setListener(object : Listener {
                    override fun onDateSelected(persianCalendar: PersianCalendar?) {
                        val pDate = PersianDate()
                        // The picked Jalali year, month and day are turned into a PersianDate, and
                        // its time becomes the bound compared against cart_Time.
                        pDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)

                        date2temp=pDate.time!!
                        dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text=baseActivity!!.getSolarDateTextShort(date2temp)
                    }
                    override fun onDismissed() {}
                })

            // If a bound was already chosen, it is converted back to Jalali fields so the picker
            // opens on that day; otherwise the picker opens on its own default day.
            if (date2temp>0){
                val pDate = PersianDate(date2temp)
                val pCalendar = PersianCalendar()
                pCalendar.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)

                persianDatePickerDialog.setInitDate(pCalendar)
            }

            persianDatePickerDialog.show()
        }

        // Picker for the lower bound, the same as the upper one but writing date1temp and tv_date.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener {
            val typeInitial =
                Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
            val persianDatePickerDialog = PersianDatePickerDialog(context)
                .setPositiveButtonString(getString(R.string.selection))
                .setNegativeButton("انصراف")
                .setTodayButton("امروز").setTodayButtonVisible(true)
                .setPickerBackgroundColor(Color.WHITE)
                .setMinYear(1300)
                .setMaxYear(1450)
                .setTypeFace(typeInitial)
                .setTitleColor(Color.WHITE)
                .setTitleType(2)
                .setListener(object : Listener {
                    override fun onDateSelected(persianCalendar: PersianCalendar?) {
                        val pDate = PersianDate()
                        pDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)

                        date1temp=pDate.time!!
                        dialogViewFilter.findViewById<TextView>(R.id.tv_date).text=baseActivity!!.getSolarDateTextShort(date1temp)
                    }
                    override fun onDismissed() {}
                })

            if (date1temp>0){
                val pDate = PersianDate(date1temp)
                val pCalendar = PersianCalendar()
                pCalendar.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)

                persianDatePickerDialog.setInitDate(pCalendar)
            }

            persianDatePickerDialog.show()
        }

        // Commits both edited bounds and reloads with the loading view shown. For example, picking
        // only a start date leaves date2temp at 0, so the range stays open at the end.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {

            date1=date1temp
            date2=date2temp

            getData(true)
            dialogFilter.dismiss()
        }
        // Clears both committed bounds and reloads the full history. The edited values are
        // reseeded from date1 and date2 the next time the dialog opens.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {

            date1=0
            date2=0

            getData(true)
            dialogFilter.dismiss()
        }

        // Opening the filter discards any unconfirmed picks by copying the committed bounds back
        // into the temp values. Each label shows its committed date, or a placeholder when the
        // bound is 0.
        view.findViewById<FloatingActionButton>(R.id.fab_filter).setOnClickListener {
            date1temp=date1
            date2temp=date2

            if (date1>0){
                dialogViewFilter.findViewById<TextView>(R.id.tv_date).text=baseActivity!!.getSolarDateTextShort(date1)
            }else dialogViewFilter.findViewById<TextView>(R.id.tv_date).text="از تاریخ"

            if (date2>0){
                dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text=baseActivity!!.getSolarDateTextShort(date2)
            }else dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text="تا تاریخ"

            dialogFilter.show()
            view.findViewById<FloatingActionMenu>(R.id.fab_more).close(true)
        }

        view.findViewById<FloatingActionButton>(R.id.fab_print).setOnClickListener {
            dialogGet.show()
            view.findViewById<FloatingActionMenu>(R.id.fab_more).close(true)
        }

        dialogViewGet.findViewById<LinearLayout>(R.id.btn_show).setOnClickListener {

            printType = 1

            if (mAdapter.itemCount > 0)
                view.findViewById<LollipopFixedWebView>(R.id.web_print).loadDataWithBaseURL(
                    "file:///android_asset/",
                    getDataPrint(),
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    null
                )
            else
                MDToast.makeText(
                    context,
                    "هیچ مشتری یا فروشنده ای یافت نشد",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_INFO
                ).show()

            dialogGet.dismiss()
        }

        // Saving first asks for external storage read and write permission. If granted, it runs
        // the same load with printType 2 and closes the dialog. If denied, it shows an error toast
        // and the export dialog stays open.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_save).setOnClickListener {
            val permissionHandler = PermissionHandler()
            val permissionsArray = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            permissionHandler.checkPermission(requireActivity(), permissionsArray, object :
                PermissionHandler.OnPermissionResponse {
                override fun onPermissionGranted() {

                    printType = 2

                    if (mAdapter.itemCount > 0)
                        view.findViewById<LollipopFixedWebView>(R.id.web_print).loadDataWithBaseURL(
                            "file:///android_asset/",
                            getDataPrint(),
                            "text/html; charset=UTF-8",
                            "UTF-8",
                            null
                        )
                    else
                        MDToast.makeText(
                            context,
                            "هیچ مشتری یا فروشنده ای یافت نشد",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_INFO
                        ).show()

                    dialogGet.dismiss()
                }

                override fun onPermissionDenied() {
                    MDToast.makeText(
                        context,
                        "برای ذخیره سند در حافظه داخلی باید به برنامه دسترسی محل ذخیره داده شود",
                        MDToast.LENGTH_LONG,
                        MDToast.TYPE_ERROR
                    ).show()
                }
            })
        }

        // Same flow as show, with printType 3.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_send).setOnClickListener {

            printType = 3

            if (mAdapter.itemCount > 0)
                view.findViewById<LollipopFixedWebView>(R.id.web_print).loadDataWithBaseURL(
                    "file:///android_asset/",
                    getDataPrint(),
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    null
                )
            else
                MDToast.makeText(
                    context,
                    "هیچ مشتری یا فروشنده ای یافت نشد",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_INFO
                ).show()

            dialogGet.dismiss()
        }

        // Same flow as show, with printType 7.
        dialogViewGet.findViewById<DrawMeButton>(R.id.btn_print_pdf).setOnClickListener {

            printType = 7

            if (mAdapter.itemCount > 0)
                view.findViewById<LollipopFixedWebView>(R.id.web_print).loadDataWithBaseURL(
                    "file:///android_asset/",
                    getDataPrint(),
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    null
                )
            else
                MDToast.makeText(
                    context,
                    "هیچ مشتری یا فروشنده ای یافت نشد",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_INFO
                ).show()

            dialogGet.dismiss()
        }

        view.findViewById<KmRecyclerView>(R.id.recycler_view).layoutManager=LinearLayoutManager(baseActivity)
        val mDividerItemDecoration =
            DividerItemDecoration(context, 1, false)
        val decorationDrawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.item_decorator)
        mDividerItemDecoration.setDrawable(decorationDrawable!!)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).addItemDecoration(mDividerItemDecoration)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).adapter=mAdapter
        // Scrolling down hides the menu and scrolling up shows it again. Checking isMenuHidden
        // first means the animation is not restarted on every scroll event.
        view.findViewById<KmRecyclerView>(R.id.recycler_view).addOnScrollListener(object:RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if(dy>0){
                    if(!view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden) view.findViewById<FloatingActionMenu>(R.id.fab_more).hideMenu(true)
                }
                else if(dy<0){
                    if(view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden) view.findViewById<FloatingActionMenu>(R.id.fab_more).showMenu(true)
                }
            }
        })

        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The clicked item's id comes from column 0, the contact id, so the details screen
                // opens for that contact and the current product.
                val items=adapter.getItem(position) as BuySellItems
                parentFrag.mFragmentNavigation!!.pushFragment(ProductContactBuySellDetailsFragment.newInstance(items.id,parentFrag.proId))
            }
        })

        // This must run after the view exists, because createCustomAnimation uses requireView.
        createCustomAnimation()
    }

    override fun onResume() {
        super.onResume()
        // A reload starts each time the fragment comes back to the foreground, and onPause cancels
        // the job it started.
        getLoadData()
    }

    override fun onPause() {
        super.onPause()
        // Once cancelled, getDataList stops adding rows, and the coroutine in getData does not
        // reach the adapter update.
        mainJob?.cancel()
    }

    /**
     * Handles export loading: progress is shown while the page loads, and when loading finishes,
     * progress is dismissed and the rendered page is printed to PDF using printType as it is at
     * that moment.
     */
    inner class byWebView : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progress.show()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            progress.dismiss()

            createWebPagePrint(view!!, printType)
        }
    }


    /**
     * Does nothing once the view is gone. If the product's row count is 0, this screen is popped
     * instead of loading data; otherwise getData runs with the given progress flag.
     */
    override fun onLoadData(progress:Boolean) {
        super.onLoadData(progress)

        if (view==null) return

        if (baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Products`"+
            " WHERE `product_Id` = "+parentFrag.proId+";")==0L){
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        getData(progress)

    }

    /**
     * Optionally shows the loading view, fetches rows on Dispatchers.Default, then back on the
     * main thread replaces the adapter list and switches between the list and the empty view. It
     * then calls onLoadFromServer with the same flag.
     */
    fun getData(progress: Boolean){
        if (progress) requireView().findViewById<LinearLayout>(R.id.loading_view).visibility=View.VISIBLE
        mainJob= MainScope().launch {
            val it=getDataList()
            // The view can be destroyed while the query runs, and returning here keeps the
            // requireView calls below from throwing.
            if(view==null) return@launch
            mAdapter.setNewInstance(it)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility=View.GONE

            // An empty result hides the list and shows empty_view; any rows do the opposite.
            if (mAdapter.itemCount==0){
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility=View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility=View.VISIBLE
            }else{
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility=View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility=View.GONE
            }

            onLoadFromServer(progress)
        }
    }

    /**
     * Runs the aggregate query on Dispatchers.Default and returns one BuySellItems per contact,
     * ordered by alias. The result is an empty list when the database is null or no rows match.
     * Its columns match printIndex, plus product_MainUnit at index 6.
     */
    suspend fun getDataList() : MutableList<BuySellItems>{
        return withContext(Dispatchers.Default){
            val mList=mutableListOf<BuySellItems>()
            var query: String
            // cart type 2 = buy, 4 = sell
            val input = "(SELECT `cart_ContactId`, ifnull(sum(`cart_Amount`), 0) `in`," +
                    " ifnull(sum(`cart_TotalPrice`), 0) `in_price` FROM `tbl_Cart`" +
                    " WHERE `cart_ProductId` = " + parentFrag.proId +
                    " AND `cart_Type` = 2" +
                    " AND `cart_CartsId` IS NULL" +
                    cartTimeRange +
                    " GROUP BY `cart_ContactId`) `input` "
            val output = "(SELECT `cart_ContactId`, ifnull(sum(`cart_Amount`), 0) `out`," +
                    " ifnull(sum(`cart_TotalPrice`), 0) `out_price` FROM `tbl_Cart`" +
                    " WHERE `cart_ProductId` = " + parentFrag.proId +
                    " AND `cart_Type` = 4" +
                    " AND `cart_CartsId` IS NULL" +
                    cartTimeRange +
                    " GROUP BY `cart_ContactId`) `output` "

            // The product join adds product_MainUnit to every row; because the product id is
            // fixed, every row gets the same unit.
            query = ("SELECT `cart`.`cart_ContactId`, `contact`.`contact_Alias`, `input`.`in`, `input`.`in_price`, " +
                    "`output`.`out`, `output`.`out_price`, `product`.`product_MainUnit` " +
                    "FROM `tbl_Cart` `cart`" +
                    " LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` " +
                    "ON `contact`.`contact_Id` = `cart`.`cart_ContactId`" +
                    " LEFT JOIN " + input + " ON `input`.`cart_ContactId` = `cart`.`cart_ContactId`" +
                    " LEFT JOIN " + output + " ON `output`.`cart_ContactId` = `cart`.`cart_ContactId`" +
                    " LEFT JOIN (SELECT `product_Id`, `product_MainUnit` FROM `tbl_Products`) `product` " +
                    "ON `product`.`product_Id` = `cart`.`cart_ProductId` " +
                    " WHERE `cart`.`cart_ProductId` = " + parentFrag.proId +
                    " AND `cart`.`cart_Type` IN (2,4)" +
                    " AND `cart`.`cart_CartsId` IS NULL" +
                    if (date1 > 0)
                        " AND `cart`.`cart_Time` >= " + date1
                    else ""
                    ).plus(
                if (date2 > 0)
                    " AND `cart`.`cart_Time` <= " + date2
                else ""
            ).plus(
                " GROUP BY `cart`.`cart_ContactId`" +
                        " ORDER BY `contact`.`contact_Alias` ASC"
            )

            var cursor: Cursor? = null
            val db = BaseActivity.db
            if (db != null) cursor = db.rawQuery(query, null)
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {

                // The loop walks every row even after cancellation, so the cursor reaches its end
                // and is closed normally below.
                while (!cursor.isAfterLast) {

                    // rows are skipped once the loading job has been cancelled
                    if (mainJob?.isCancelled == false) {
                        val input=cursor.getDouble(2)
                        val output=cursor.getDouble(4)
                        val inputP=cursor.getLong(3)
                        val outputP=cursor.getLong(5)

                        // Values are passed in cursor column order 0, 1, 2, 4, 3, 5, 6, so
                        // quantities come before money totals, matching the HTML export.
                        mList.add(
                            BuySellItems(
                                cursor.getLong(0),
                                cursor.getString(1),
                                cursor.getDouble(2),
                                cursor.getDouble(4),
                                cursor.getLong(3),
                                cursor.getLong(5),
                                cursor.getString(6)
                            )
                        )
                    }

                    cursor.moveToNext()
                }
            }
            if (cursor != null) cursor.close()
            return@withContext mList
        }
    }

    /**
     * Writes the PDF to the app's external files "temp" directory, creating it when it does not
     * exist. The page is A4 at 600 dpi with no margins, and PdfPrint receives the export type and
     * title text.
     */
    private fun createWebPagePrint(webView: WebView, type: Int) {

        // Print by WebView - Printable HTML Content

        val storeDirectory : File =requireContext().getExternalFilesDir("temp")!!

        if (!storeDirectory.exists()) storeDirectory.mkdir()

        //Print Configuration
        val directory=storeDirectory
        // A millisecond timestamp in the file name keeps successive exports from sharing a name.
        val fileName = "bill_" + System.currentTimeMillis() + ".pdf"

        val printAttrs = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()

        val pdfPrint = PdfPrint(printAttrs, requireContext(),progress)
        // The print adapter renders whatever page the WebView currently holds, which is why this
        // runs only from onPageFinished.
        val printAdapter = webView.createPrintDocumentAdapter("ino")
        pdfPrint.print(
            printAdapter, directory, fileName, type,
            "خرید و فروش",
            "details", "details"
        )
    }

    /**
     * Icon toggle animation for the floating menu: the icon shrinks to 20 percent in 50 ms, then
     * grows back over 150 ms, swapping its image when the growth begins.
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

        scaleInX.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // isOpened is read at the moment the growth starts, and chooses the close icon
                // when the menu is open and the more icon when it is not.
                requireView().findViewById<FloatingActionMenu>(R.id.fab_more)
                    .menuIconView
                    .setImageResource(if (requireView().findViewById<FloatingActionMenu>(R.id.fab_more).isOpened) R.drawable.ic_close_24dp else R.drawable.ic_more_24dp)
            }
        })

        set.play(scaleOutX).with(scaleOutY)
        // after(scaleOutX) starts the growth only once the shrink ends. Both shrink animators last
        // 50 ms, so they finish together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX)
        // The interpolator set on the AnimatorSet applies to all four animators, so the growth
        // overshoots full size with tension 2 before settling.
        set.interpolator = OvershootInterpolator(2f)

        requireView().findViewById<FloatingActionMenu>(R.id.fab_more).setIconToggleAnimatorSet(set)
    }

}
