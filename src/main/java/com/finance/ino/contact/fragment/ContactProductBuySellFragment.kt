/*
 * Shows one row per product that the parent ContactViewFragment's contact bought or sold, with
 * summed purchase and sale amounts and prices, optionally limited to a date range. onResume and
 * onLoadData lead to getData, which runs getDataList's SQL off the main thread and fills
 * BuySellAdapter. A filter dialog edits pending dates that only take effect when its done button
 * is pressed. A print dialog sets printType and loads HTML from getDataPrint into a WebView, whose
 * onPageFinished turns the page into an A4 PDF through createWebPagePrint. The list and the
 * printout share the committed dates and the same query shape.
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
import android.graphics.drawable.Drawable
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
import com.finance.ino.product.fragment.ProductContactBuySellDetailsFragment
import com.finance.ino.utils.DividerItemDecoration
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

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Must be hosted as a child of ContactViewFragment. Loads, the existence check and item clicks all
 * read that parent's contactId and mFragmentNavigation.
 */
class ContactProductBuySellFragment : BaseFragment() {

    /**
     * Committed range bounds, compared directly against cart_Time by cartTimeRange, getDataList
     * and getPrintIndex. A value of 0 leaves that side of the range open.
     */
    private var date1: Long = 0
    private var date2: Long = 0
    /**
     * Pending bounds that the date pickers edit while the filter dialog is open. fab_filter copies
     * the committed values in and btn_done copies them back, so closing the dialog any other way
     * leaves date1 and date2 untouched.
     */
    internal var date1temp: Long = 0
    internal var date2temp: Long = 0

    /**
     * Built once in onAttach, so the listeners wired in onViewCreated can already find views
     * inside the filter dialog.
     */
    private lateinit var dialogFilter: AlertDialog
    private lateinit var dialogViewFilter: View
    /**
     * Set in onAttach by casting parentFragment. A parent of any other type makes that cast throw
     * ClassCastException.
     */
    private lateinit var parentFrag: ContactViewFragment
    /**
     * Created empty in onAttach, and getData replaces its contents. The print actions use its
     * itemCount only to decide whether there is anything to print; the printed rows come from
     * getPrintIndex's own query.
     */
    internal lateinit var mAdapter: BuySellAdapter
    /**
     * Coroutine of the most recent getData call. onPause cancels it, and getDataList stops adding
     * rows once it reports cancelled.
     */
    private var mainJob: Job? = null

    /**
     * Print dialog offering show, save, send and PDF actions, each of which sets printType before
     * loading the page.
     */
    internal lateinit var dialogGet: AlertDialog
    private lateinit var dialogViewGet: View
    /**
     * Set by the print action just chosen (1 show, 2 save, 3 send, 7 PDF). It is read only later,
     * when the WebView finishes loading, and passed on to PdfPrint.
     */
    internal var printType = 1

    override fun onAttach(context: Context) {
        super.onAttach(context)

        parentFrag = parentFragment as ContactViewFragment

        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()

        val builderGet = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewGet = View.inflate(context, R.layout.dialog_print, null)
        builderGet.setView(dialogViewGet)
        dialogGet = builderGet.create()

        // The print layout's type selector is not used by this screen, so it stays hidden for the
        // dialog's whole lifetime.
        val radioGroup = dialogViewGet.findViewById<SegmentedGroup>(R.id.radio_group_type)
        radioGroup.visibility = View.GONE

        // A null list gives an empty adapter until the first getData call fills it.
        mAdapter = BuySellAdapter(null, context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_buy_sell, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Text shown by the empty view whenever getData finds no rows. The print actions reuse the
        // same text for their toast.
        val tvEmptyView = view.findViewById<TextView>(R.id.tv_empty_view)
        tvEmptyView.text =
            "هیچ خرید یا فروشی یافت نشد"
        view.findViewById<FloatingActionMenu>(R.id.fab_more).setClosedOnTouchOutside(true)

        val webView = view.findViewById<LollipopFixedWebView>(R.id.web_print)

        // Printing waits for the page to finish loading. The client shows the progress dialog when
        // loading starts; when it finishes, it dismisses the dialog and builds the PDF with
        // whatever printType holds at that moment.
        webView.webViewClient = object : WebViewClient() {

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

        // End-of-range picker. It writes only date2temp and its label, so nothing reloads until
        // btn_done commits the value.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val typeface = Typeface.createFromAsset(
                    requireContext().assets,
                    "fonts/IRANSansMobileFa.ttf"
                )
                // The picker is limited to Persian years 1300 to 1450. The chosen Jalali day is
                // converted through PersianDate into the time value stored as the bound.
                val datePickerDialog = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز").setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300).setMaxYear(1450)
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
                            date2temp = persianDate.time!!
                            dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text =
                                baseActivity!!.getSolarDateTextShort(date2temp)
                        }

                        override fun onDismissed() {

                        }
                    })

                // When a pending bound is set, the picker reopens on that day; at 0 it keeps the
                // picker's default start.
                if (date2temp > 0) {
                    val p = PersianDate(date2temp)
                    val calendar = PersianCalendar()
                    calendar.setPersianDate(p.shYear, p.shMonth, p.shDay)
                    datePickerDialog.setInitDate(calendar)
                }

                datePickerDialog.show()
            }
        })

        // Start-of-range picker, mirroring the end picker but writing date1temp and tv_date.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val typeface = Typeface.createFromAsset(
                    requireContext().assets,
                    "fonts/IRANSansMobileFa.ttf"
                )
                val datePickerDialog = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز").setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300).setMaxYear(1450)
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
                    val p = PersianDate(date1temp)
                    val calendar = PersianCalendar()
                    calendar.setPersianDate(p.shYear, p.shMonth, p.shDay)
                    datePickerDialog.setInitDate(calendar)
                }

                datePickerDialog.show()
            }
        })

        // Commits both pending bounds and reloads with the loading view shown. The bounds are not
        // reordered, so a start later than the end makes the time conditions match no rows and the
        // list comes back empty.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                date1 = date1temp
                date2 = date2temp

                getData(true)

                dialogFilter.dismiss()
            }
        })

        // Sets both bounds to 0, which drops every time condition from the queries, then reloads.
        // The pending values are left as they were, but fab_filter overwrites them before the
        // dialog next opens.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                date1 = 0
                date2 = 0
                getData(true)
                dialogFilter.dismiss()
            }
        })

        // Seeds the pending bounds from the committed ones, so the dialog always opens on the
        // active filter. Open ends get placeholder labels. The action menu is then closed.
        view.findViewById<FloatingActionButton>(R.id.fab_filter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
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

                view.findViewById<FloatingActionMenu>(R.id.fab_more).close(true)
            }
        })

        // Only opens the print dialog; the dialog's own buttons decide which printType is used.
        view.findViewById<FloatingActionButton>(R.id.fab_print).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogGet.show()
                view.findViewById<FloatingActionMenu>(R.id.fab_more).close(true)
            }
        })

        // Show action. printType must be set before loadDataWithBaseURL because onPageFinished
        // reads it later. With an empty list nothing is loaded and a toast is shown instead; the
        // dialog closes in both cases.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_show).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                printType = 1

                if (mAdapter.itemCount > 0) {
                    val webView = view.findViewById<LollipopFixedWebView>(R.id.web_print)

                    // The base URL points at the app assets, where the stylesheet linked in
                    // getDataPrint lives. getDataPrint queries the database on this thread before
                    // the load starts.
                    webView.loadDataWithBaseURL(
                        "file:///android_asset/",
                        getDataPrint(),
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        null
                    )
                } else {
                    MDToast.makeText(
                        context,
                        "هیچ خرید یا فروشی یافت نشد",
                        MDToast.LENGTH_LONG,
                        MDToast.TYPE_INFO
                    )
                        .show()
                }
                dialogGet.dismiss()
            }
        })

        // Save action. Storage read and write permissions are requested first. Setting printType
        // 2, loading and closing the dialog all happen only in the granted callback, so a denial
        // shows an error toast and leaves the dialog open.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val permissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )

                PermissionHandler().checkPermission(
                    requireActivity(), permissions, object :
                        PermissionHandler.OnPermissionResponse {
                    override fun onPermissionGranted() {

                        printType = 2

                        if (mAdapter.itemCount > 0) {
                            val webView = view.findViewById<LollipopFixedWebView>(R.id.web_print)

                            webView.loadDataWithBaseURL(
                                "file:///android_asset/",
                                getDataPrint(),
                                "text/html; charset=UTF-8",
                                "UTF-8",
                                null
                            )
                        } else {
                            MDToast.makeText(
                                context,
                                "هیچ خرید یا فروشی یافت نشد",
                                MDToast.LENGTH_LONG,
                                MDToast.TYPE_INFO
                            )
                                .show()
                        }
                        dialogGet.dismiss()
                    }

                    override fun onPermissionDenied() {
                        MDToast.makeText(
                            context,
                            "برای ذخیره سند در حافظه داخلی باید به برنامه دسترسی محل ذخیره داده شود",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_ERROR
                        )
                            .show()
                    }
                })

            }
        })

        // Send action; it behaves like the show action except that it sets printType 3.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_send).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                printType = 3

                if (mAdapter.itemCount > 0) {
                    val webView = view.findViewById<LollipopFixedWebView>(R.id.web_print)

                    webView.loadDataWithBaseURL(
                        "file:///android_asset/",
                        getDataPrint(),
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        null
                    )
                } else {
                    MDToast.makeText(
                        context,
                        "هیچ خرید یا فروشی یافت نشد",
                        MDToast.LENGTH_LONG,
                        MDToast.TYPE_INFO
                    )
                        .show()
                }

                dialogGet.dismiss()
            }
        })

        // PDF action; it behaves like the show action except that it sets printType 7.
        dialogViewGet.findViewById<DrawMeButton>(R.id.btn_print_pdf).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                printType = 7

                if (mAdapter.itemCount > 0) {
                    val webView = view.findViewById<LollipopFixedWebView>(R.id.web_print)

                    webView.loadDataWithBaseURL(
                        "file:///android_asset/",
                        getDataPrint(),
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        null
                    )
                } else {
                    MDToast.makeText(
                        context,
                        "هیچ خرید یا فروشی یافت نشد",
                        MDToast.LENGTH_LONG,
                        MDToast.TYPE_INFO
                    )
                        .show()
                }

                dialogGet.dismiss()
            }
        })

        view.findViewById<KmRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(baseActivity)
        // Rows are separated with the item_decorator drawable instead of the decoration's default
        // divider.
        val divider = DividerItemDecoration(context, LinearLayoutManager.VERTICAL, false)
        val drawable: Drawable = ContextCompat.getDrawable(requireContext(), R.drawable.item_decorator)!!
        divider.setDrawable(drawable)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).addItemDecoration(divider)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Hides the floating menu while the list scrolls down (dy > 0) and brings it back on any
        // upward scroll. A dy of 0 changes nothing. The isMenuHidden checks avoid replaying the
        // animation when the menu is already in that state.
        view.findViewById<KmRecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                if (dy > 0) {
                    if (!view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden) {
                        view.findViewById<FloatingActionMenu>(R.id.fab_more).hideMenu(true)
                    }
                } else if (dy < 0) {
                    if (view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden) {
                        view.findViewById<FloatingActionMenu>(R.id.fab_more).showMenu(true)
                    }
                }
            }
        })
        // Each row's id is the product id from column 0 of getDataList, so the details screen
        // receives both the contact and that product.
        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val items = adapter.getItem(position) as BuySellItems

                parentFrag.mFragmentNavigation!!.pushFragment(
                    ProductContactBuySellDetailsFragment.newInstance(
                        parentFrag.contactId, items.id
                    )
                )
            }
        })

        // Needs the inflated view, so it runs after every lookup above has been made.
        createCustomAnimation()
    }

    /**
     * Cancelling here stops an in-flight load from filling the list after the fragment leaves the
     * foreground. onResume starts a fresh load.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // getLoadData comes from BaseFragment. This fragment's own loading starts in its
        // onLoadData override below.
        getLoadData()
    }

    /**
     * Returns early when the fragment has no view. If tbl_Contacts holds no row for the parent's
     * contactId, the count is 0 and the fragment pops itself instead of querying cart rows.
     * Otherwise it reloads with the given progress flag.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        view ?: return

        val equalRelatedCountQuery = (
                "SELECT COUNT(*) AS `count` FROM `tbl_Contacts` " +
                        "WHERE `contact_Id` = ${parentFrag.contactId};"
                )
        if (baseActivity!!.longForQuery(equalRelatedCountQuery) == 0L) {
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        getData(progress)
    }

    /**
     * Shows the loading view only when progress is true, so silent refreshes keep the current list
     * visible. getDataList runs on Dispatchers.Default and the rest resumes on the main thread.
     * The view check drops results that arrive after the view is gone.
     */
    fun getData(progress: Boolean) {
        if (progress) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }
        mainJob = MainScope().launch {

            val data = getDataList()

            view ?: return@launch

            mAdapter.setNewInstance(data)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // After a load, exactly one of the list and the empty view is visible, chosen by the
            // new item count. onLoadFromServer then receives the same progress flag.
            if (mAdapter.itemCount == 0) {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            onLoadFromServer(progress)
        }
    }

    /** The date range as conditions on `cart_Time`, for the per-product subqueries. */
    private val cartTimeRange: String
        get() = (if (date1 > 0) " AND `cart_Time` >= $date1" else "") + (if (date2 > 0) " AND `cart_Time` <= $date2" else "")

    /**
     * Returns one row per product in descending product id order. Columns are 0 product id, 1
     * name, 2 bought amount, 3 bought price, 4 sold amount, 5 sold price, 6 main unit.
     * getPrintIndex relies on the same positions for columns 0 to 5.
     */
    suspend fun getDataList(): MutableList<BuySellItems> {
        return withContext(Dispatchers.Default) {

            val mList: MutableList<BuySellItems> = ArrayList()

            // The outer rows are the contact's own cart rows, and grouping by product collapses
            // them to one row each with its joined name and totals. Example: product 5 bought as 3
            // for 300 and 2 for 200, then sold once as 1 for 150, gives in 5, in_price 500, out 1,
            // out_price 150.
            var query = "SELECT `cart`.`cart_ProductId`, `product`.`product_Name`, `input`.`in`, `input`.`in_price`, `output`.`out`, `output`.`out_price`, `product`.`product_MainUnit`" +
                    " FROM `tbl_Cart` `cart`" +
                    " LEFT JOIN (SELECT `product_Id`, `product_Name`, `product_MainUnit` FROM `tbl_Products`) `product`" +
                    " ON `product`.`product_Id` = `cart`.`cart_ProductId`"
            // Purchases are cart_Type 2 and sales cart_Type 4, counted only for rows with no
            // cart_CartsId. Each subquery sums per product within the same date range as the outer
            // query, so the dates decide both which products appear and their in/out totals.
            query += (" LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`, ifnull(sum(`cart_TotalPrice`), 0) `in_price` FROM `tbl_Cart`" +
                    " WHERE `cart_ContactId` = ${parentFrag.contactId} AND `cart_Type` = 2 AND `cart_CartsId` IS NULL" + cartTimeRange +
                    " GROUP BY `cart_ProductId`) `input` " +
                    " ON `input`.`cart_ProductId` = `cart`.`cart_ProductId`")

            // cartTimeRange adds the same bounds here as in the input join. With date1 1000 and
            // date2 0 it yields only the cart_Time >= 1000 condition, so an open end adds nothing.
            query += (" LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`, ifnull(sum(`cart_TotalPrice`), 0) `out_price` FROM `tbl_Cart`" +
                    " WHERE `cart_ContactId` = ${parentFrag.contactId} AND `cart_Type` = 4 AND `cart_CartsId` IS NULL" + cartTimeRange +
                    " GROUP BY `cart_ProductId`) `output` " +
                    " ON `output`.`cart_ProductId` = `cart`.`cart_ProductId`")

            // The outer filter matches the subqueries' type and cart_CartsId rules, so each listed
            // product has at least one purchase or sale in range.
            query += " WHERE `cart`.`cart_ContactId` = ${parentFrag.contactId} AND `cart`.`cart_Type` IN (2,4)" +
                    " AND `cart`.`cart_CartsId` IS NULL"

            if (date1 > 0) {
                query += " AND `cart`.`cart_Time` >= $date1"
            }

            if (date2 > 0) {
                query += " AND `cart`.`cart_Time` <= $date2"
            }

            query += " GROUP BY `cart`.`cart_ProductId` ORDER BY `product`.`product_Id` DESC"

            // With no database c stays null, nothing is read, and an empty list is returned.
            val c = BaseActivity.db?.rawQuery(query, null)

            if (c != null && c.count > 0 && c.moveToFirst()) {
                while (!c.isAfterLast) {
                    // rows read after the job is cancelled are skipped
                    if (mainJob?.isCancelled == false) {

                        c.getDouble(2)
                        c.getDouble(4)

                        c.getLong(3)
                        c.getLong(5)

                        // Prices are read as whole numbers with getLong and amounts as fractions
                        // with getDouble. getPrintIndex reads them the same way for its columns.
                        val id = c.getLong(0)
                        val name = c.getString(1)
                        val inAmount = c.getDouble(2)
                        val outAmount = c.getDouble(4)

                        val inPrice = c.getLong(3)
                        val outPrice = c.getLong(5)
                        val unit = c.getString(6)

                        mList.add(BuySellItems(id, name, inAmount, outAmount, inPrice, outPrice, unit))
                    }
                    c.moveToNext()
                }
            }

            c?.close()
            mList
        }
    }

    /**
     * Turns the loaded page into an A4, 600 dpi, margin-free PDF named from the current
     * millisecond time, for example bill_123456.pdf. The file goes in the app's external files
     * folder temp. The progress dialog and printType are handed to PdfPrint along with the file.
     */
    private fun createWebPagePrint(webView: WebView, printType: Int) {
        val myFiles = requireContext().getExternalFilesDir("temp")!!
        // The folder is created only when it does not exist yet; an existing folder is reused,
        // along with any earlier files in it.
        if (!myFiles.exists()) {
            myFiles.mkdir()
        }
        val time = System.currentTimeMillis()
        val fileName = "bill_${time}.pdf"
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        val printer =
            PdfPrint(
                attributes,
                requireContext(),
                progress
            )
        val adapter = webView.createPrintDocumentAdapter("ino")
        printer.print(
            adapter,
            myFiles,
            fileName,
            printType,
            "خرید و فروش",
            "details",
            "details"
        )
    }

    /**
     * Returns the whole printout: the business name from preferences, a title, and a seven-column
     * header whose buy and sell price columns show the currency name. The rows from getPrintIndex
     * follow. Those rows are queried at call time, so they follow the committed dates just as the
     * list does.
     */
    internal fun getDataPrint(): String {
        val currency = baseActivity!!.currency!!
        val currencyName = currency.getCurrencyName()

        return "<!DOCTYPE HTML>\n" + "<html>\n" + "<head>\n" + "<title>صورتحساب خرید و فروش</title>\n" + "<link href=\"file:///android_asset/css/inventory.css\" rel=\"stylesheet\" /></head>\n" + "<body>\n" + "<div class=\"main\">\n" + "<div class=\"header\">\n" + "<div class=\"box_title\">\n" + "<p class=\"shopname\">" + baseActivity!!.helper!!.getPreferences(
            "BusinessName"
        ) + "</p>\n" + "<p class=\"subtitle\">صورتحساب خرید و فروش</p>\n" + "</div>\n" + "<table class = \"tbl_inventory\">\n" + "<thead>\n" + "<tr>\n" + "<th style=\"width: 8%\"><p>ردیف</p></th>\n" + "<th style=\"width: 10%\"><p>کد</p></th>\n" + "<th style=\"width: 36%\"><p>نام کالا / خدمات</p></th>\n" + "<th style=\"width: 12%\"><p>تعداد خرید</p></th>\n" + "<th style=\"width: 12%\"><p>تعداد فروش</p></th>\n" + "<th style=\"width: 11%\"><p>خرید</p><span>(" + currencyName + ")</span></th>\n" + "<th style=\"width: 11%\"><p>فروش</p><span>(" + currencyName + ")</span></th>\n" + "</tr>\n" + "</thead>\n" + "<tbody>" + getPrintIndex() + "</body></html>"
    }

    /**
     * Repeats getDataList's query without the unit column, so positions 0 to 5 match, and renders
     * each result as an HTML table row numbered from 1. It runs synchronously on the calling
     * thread with no cancellation check.
     */
    private fun getPrintIndex(): String {
        val builder = StringBuilder()
        var index: Long = 0
        var query = ("SELECT `cart`.`cart_ProductId`, `product`.`product_Name`, `input`.`in`, `input`.`in_price`, `output`.`out`, `output`.`out_price` FROM `tbl_Cart` `cart`" + " LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product`" + " ON `product`.`product_Id` = `cart`.`cart_ProductId`")
        query += (" LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`, ifnull(sum(`cart_TotalPrice`), 0) `in_price` FROM `tbl_Cart`" + " WHERE `cart_ContactId` = ${parentFrag.contactId} AND `cart_Type` = 2 AND `cart_CartsId` IS NULL" + cartTimeRange + " GROUP BY `cart_ProductId`) `input` " + " ON `input`.`cart_ProductId` = `cart`.`cart_ProductId`")

        query += (" LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`, ifnull(sum(`cart_TotalPrice`), 0) `out_price` FROM `tbl_Cart`" + " WHERE `cart_ContactId` = ${parentFrag.contactId} AND `cart_Type` = 4 AND `cart_CartsId` IS NULL" + cartTimeRange + " GROUP BY `cart_ProductId`) `output` " + " ON `output`.`cart_ProductId` = `cart`.`cart_ProductId`")

        query += " WHERE `cart`.`cart_ContactId` = ${parentFrag.contactId} AND `cart`.`cart_Type` IN (2,4)" + " AND `cart`.`cart_CartsId` IS NULL"

        if (date1 > 0) {
            query += " AND `cart`.`cart_Time` >= $date1"
        }

        if (date2 > 0) {
            query += " AND `cart`.`cart_Time` <= $date2"
        }

        query += " GROUP BY `cart`.`cart_ProductId` ORDER BY `product`.`product_Id` DESC"

        val c = BaseActivity.db?.rawQuery(query, null)
        // An empty or missing result leaves the builder empty, so the printed table has a header
        // and no rows.
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                ++index

                builder.append("<tr>\n")
                builder.append("<td>").append(index).append("</td>\n")

                // The code column pads the product id to six digits, so 42 becomes 000042.
                builder.append("<td>").append(String.format(Locale("en_US"), "%06d", c.getLong(0)))
                    .append("</td>\n")
                builder.append("<td style=\"text-align: right\">").append(c.getString(1))
                    .append("</td>\n")
                // Amounts go through the currency's getDecimalNum and prices through getMoneyText,
                // matching the columns read in getDataList.
                builder.append("<td>")
                    .append(baseActivity!!.currency!!.getDecimalNum(c.getDouble(2)))
                    .append("</td>\n")
                builder.append("<td>")
                    .append(baseActivity!!.currency!!.getDecimalNum(c.getDouble(4)))
                    .append("</td>\n")
                builder.append("<td>")
                    .append(baseActivity!!.currency!!.getMoneyText(c.getLong(3), false, false, false))
                    .append("</td>\n")
                builder.append("<td>")
                    .append(baseActivity!!.currency!!.getMoneyText(c.getLong(5), false, false, false))
                    .append("</td>\n")
                builder.append("</tr>")

                c.moveToNext()
            }
        }
        c?.close()

        return builder.toString()
    }

    /**
     * Gives the menu button an icon toggle animation. Both axes shrink from full size to 0.2 in 50
     * ms, then grow back over 150 ms, with overshoot tension 2 applied across the set.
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
            // The icon is swapped when the grow phase starts, while it is at its smallest. It
            // shows close if the menu is open at that moment and more otherwise.
            override fun onAnimationStart(animation: Animator) {

                requireView().findViewById<FloatingActionMenu>(R.id.fab_more).menuIconView.setImageResource(
                    if (requireView().findViewById<FloatingActionMenu>(R.id.fab_more).isOpened
                    ) R.drawable.ic_close_24dp else R.drawable.ic_more_24dp
                )
            }
        })

        set.play(scaleOutX).with(scaleOutY)
        // after(scaleOutX) starts the grow pair once the 50 ms shrink ends. scaleOutY runs
        // alongside it and ends at the same time.
        set.play(scaleInX).with(scaleInY).after(scaleOutX)
        set.interpolator = OvershootInterpolator(2f)

        // Replaces the menu's own icon toggle animation with this set.
        requireView().findViewById<FloatingActionMenu>(R.id.fab_more).setIconToggleAnimatorSet(set)
    }
}
