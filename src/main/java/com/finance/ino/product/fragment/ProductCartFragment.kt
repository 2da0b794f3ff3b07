/*
 * Shows a product's stock ledger in three tabs: incoming rows, outgoing rows with the cost matched
 * to them, and the unsold remainder of incoming rows. Every reload goes through getData, which
 * runs getDataInput on a background dispatcher. getDataInput reads incoming rows into inputList
 * and either builds the incoming view or calls getDataOutput, which reads outgoing rows, consumes
 * inputList amounts against them and then builds the outgoing view or calls getDataRemain on what
 * is left. The radio buttons, the date filter dialog and onLoadData all lead to getData, and a
 * saved evaluation method decides which incoming rows are consumed first. Each result is a flat
 * list in which a date header row (item type 2) comes before each run of rows with the same date.
 */
package com.finance.ino.product.fragment

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity.Companion.db
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ProductCartItems
import com.finance.ino.items.ProductCartMultiItems
import com.finance.ino.product.adapter.ProductCartAdapter
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.finance.recycleritemdecoration.ItemDecorations

import kotlinx.android.synthetic.main.fragment_product_cart.view.*

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import kotlin.math.floor

class ProductCartFragment : BaseFragment() {
    /**
     * The parent supplies the product id used in every query and the navigation used to leave when
     * the product no longer exists.
     */
    private lateinit var parentFrag: ProductViewFragment
    private lateinit var mAdapter: ProductCartAdapter
    /**
     * One saved layout manager state per tab, so switching back to a tab restores where the user
     * had scrolled; null means the list starts at the top.
     */
    private var inputState: Parcelable? = null
    private var remainState: Parcelable? = null
    private var outputState: Parcelable? = null
    /**
     * The load now running; the cursor loops read its cancelled flag, and each new getData call
     * and onPause cancel it.
     */
    private var mainJob: Job? = null
    private val loadMutex = Mutex()
    /**
     * Selected tab: 1 incoming, 2 outgoing, 3 remain. It starts at 1 to match radio_input being
     * checked in onViewCreated, and the radio listeners compare against it to tell a repeat tap
     * from a tab change.
     */
    var isChecked: Int = 1
    /**
     * Read from preferences on each load; "1" sorts incoming rows newest first and "2" oldest
     * first, which also flips which incoming rows getDataOutput consumes first.
     */
    private var method: String = "1"
    /**
     * Both lists are refilled and mutated by the load coroutine, so they are meant to be used only
     * inside loadMutex.
     */
    private val inputList = ArrayList<ProductCartItems>()
    private val outputList = ArrayList<ProductCartItems>()
    /**
     * Filled by loadUnitName during each load and left public, so code holding this fragment can
     * read the product's main unit.
     */
    var unitName: String = ""

    /**
     * Applied filter bounds, where 0 means no bound. The temp fields hold the dialog's picks and
     * become date1 and date2 only when the done button is pressed, so closing the dialog any other
     * way leaves the filter unchanged.
     */
    private var date1: Long = 0
    internal var date1temp: Long = 0
    internal lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    private var date2: Long = 0
    internal var date2temp: Long = 0

    /**
     * The cast requires this fragment to sit as a child of ProductViewFragment; any other parent
     * throws here. The adapter starts with no data, and the filter dialog is built once per attach
     * and reused on every open.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFrag = parentFragment as ProductViewFragment
        mAdapter = ProductCartAdapter(null, context, this)

        @SuppressLint("InflateParams")
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.recycler_view.layoutManager = LinearLayoutManager(context)

        val itemDecor = ItemDecorations.vertical(context)
            .type(1, R.drawable.item_decorator)
            .create()
        view.recycler_view.addItemDecoration(itemDecor)
        view.recycler_view.setAdapter(mAdapter)
        view.fab_more.setClosedOnTouchOutside(true)
        // Starting on the incoming tab matches the initial isChecked value of 1.
        view.radio_input.isChecked = true

        // Picks the upper filter bound; the lower bound picker below works the same way with
        // date1temp and tv_date.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val typeface =
                        Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                    // The picker is limited to Persian calendar years 1300 through 1450.
                    val datePicker = PersianDatePickerDialog(context)
                        .setPositiveButtonString(getString(R.string.selection))
                        .setNegativeButton("انصراف")
                        .setTodayButton("امروز").setTodayButtonVisible(true)
                        .setPickerBackgroundColor(Color.WHITE)
                        .setMinYear(1300)
                        .setMaxYear(1450)
                        .setTypeFace(typeface)
                        .setTitleColor(Color.WHITE)
                        .setTitleType(2)
                        .setListener(object : Listener {
                            // The chosen Jalali date is converted through PersianDate into the
                            // numeric time that the load compares against cart_Time; only the temp
                            // field and its label change until done is pressed.
                            override fun onDateSelected(persianCalendar: PersianCalendar) {
                                val pDate = PersianDate()
                                pDate.initJalaliDate(
                                    persianCalendar.persianYear, persianCalendar.persianMonth,
                                    persianCalendar.persianDay
                                )
                                date2temp = pDate.time!!
                                dialogViewFilter.findViewById<TextView>(R.id.tv_date2)
                                    .text = baseActivity!!.getSolarDateTextShort(date2temp)
                            }

                            override fun onDismissed() {}
                        })

                    // Reopens the picker on the previously picked date instead of today; 0 means
                    // nothing has been picked yet.
                    if (date2temp > 0) {
                        val hDate = PersianDate(date2temp)
                        val initDate = PersianCalendar()
                        initDate.setPersianDate(hDate.shYear, hDate.shMonth, hDate.shDay)
                        datePicker.setInitDate(initDate)
                    }
                    datePicker.show()
                }
            }
        )

        // Picks the lower filter bound, kept in date1temp until done is pressed.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {

                    val typeface =
                        Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                    val datePicker = PersianDatePickerDialog(context)
                        .setPositiveButtonString(getString(R.string.selection))
                        .setNegativeButton("انصراف")
                        .setTodayButton("امروز").setTodayButtonVisible(true)
                        .setPickerBackgroundColor(Color.WHITE)
                        .setMinYear(1300)
                        .setMaxYear(1450)
                        .setTypeFace(typeface)
                        .setTitleColor(Color.WHITE)
                        .setTitleType(2)
                        .setListener(object : Listener {
                            override fun onDateSelected(persianCalendar: PersianCalendar) {
                                val pDate = PersianDate()
                                pDate.initJalaliDate(
                                    persianCalendar.persianYear, persianCalendar.persianMonth,
                                    persianCalendar.persianDay
                                )
                                date1temp = pDate.time!!
                                dialogViewFilter.findViewById<TextView>(R.id.tv_date)
                                    .text = baseActivity!!.getSolarDateTextShort(date1temp)
                            }

                            override fun onDismissed() {}
                        })

                    // A picked lower bound reopens the picker on that date; with 0 the picker uses
                    // its own default.
                    if (date1temp > 0) {
                        val hDate = PersianDate(date1temp)
                        val initDate = PersianCalendar()
                        initDate.setPersianDate(hDate.shYear, hDate.shMonth, hDate.shDay)
                        datePicker.setInitDate(initDate)
                    }
                    datePicker.show()
                }
            }
        )

        // Commits both picked bounds and reloads with the loading view shown.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    date1 = date1temp
                    date2 = date2temp
                    getData(true)
                    dialogFilter.dismiss()
                }
            })


        // Clears both bounds to 0, which every filter check treats as unbounded, then reloads. The
        // temp fields keep their values but are overwritten from date1 and date2 the next time the
        // dialog opens.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    date1 = 0
                    date2 = 0
                    getData(true)
                    dialogFilter.dismiss()
                }
            })


        // The print button only shows an info toast.
        view.fab_print.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                MDToast.makeText(context, "چاپ کاردکس کالا در آپدیت بعدی ارائه می شود",MDToast.LENGTH_LONG,MDToast.TYPE_INFO).show()
            }
        })

        // Copies the applied bounds into the temp fields so the dialog starts from the active
        // filter and drops any earlier unsaved picks; each label shows its date, or a placeholder
        // text when that bound is 0.
        view.fab_filter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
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
                view.fab_more.close(true)
            }
        })


        // Hides the FAB menu while scrolling down (positive dy) and shows it again when scrolling
        // up; a dy of 0 changes nothing.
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


        // Tapping the tab that is already selected only scrolls to the top and returns without
        // reloading. Otherwise the scroll state of the tab being left is saved before isChecked
        // changes, so getData can restore the new tab's own state.
        view.radio_input.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when (isChecked) {
                    1 -> {
                        view.recycler_view.scrollToPosition(0)
                        return
                    }
                    2 -> outputState =
                        view.recycler_view.layoutManager!!.onSaveInstanceState()
                    3 -> remainState =
                        view.recycler_view.layoutManager!!.onSaveInstanceState()
                }
                isChecked = 1
                getData(true)
            }
        })


        // Same pattern as the incoming tab, with 2 as this tab's value.
        view.radio_output.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when (isChecked) {
                    1 -> inputState =
                        view.recycler_view.layoutManager!!.onSaveInstanceState()
                    2 -> {
                        view.recycler_view.scrollToPosition(0)
                        return
                    }
                    3 -> remainState =
                        view.recycler_view.layoutManager!!.onSaveInstanceState()
                }
                isChecked = 2
                getData(true)
            }
        })


        // Same pattern as the incoming tab, with 3 as this tab's value.
        view.radio_remain.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when (isChecked) {
                    1 -> inputState =
                        view.recycler_view.layoutManager!!.onSaveInstanceState()
                    2 -> outputState =
                        view.recycler_view.layoutManager!!.onSaveInstanceState()
                    3 -> {
                        view.recycler_view.scrollToPosition(0)
                        return
                    }
                }
                isChecked = 3
                getData(true)
            }
        })
        // The animator set targets fab_more inside the view, so it is built only after the view
        // exists.
        createCustomAnimation()
    }

    override fun onResume() {
        super.onResume()
        // Starts the base class load path each time the fragment resumes.
        getLoadData()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling makes the running cursor loops stop early; the lock is released when the
        // interrupted load returns.
        mainJob?.cancel()
    }

    /**
     * Returns at once when the view is already gone. If the product row no longer exists (count
     * 0), the fragment pops itself through the parent's navigation instead of loading an empty
     * ledger.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        view ?: return
        if (baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Products` WHERE `product_Id` = ${parentFrag.proId};") == 0L) {
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        getData(progress)
    }

    /**
     * Reads the product's incoming cart rows (types 1, 2 and 3 with no cart_CartsId) into
     * inputList, then builds the incoming view or hands off to getDataOutput in the same
     * background context. The per-unit discount is the row discount divided by its amount,
     * floored: a discount of 500 on 2 units gives 250.
     */
    private suspend fun getDataInput(): MutableList<ProductCartMultiItems> =
        withContext(Dispatchers.Default) {
            loadUnitName()
            val result = ArrayList<ProductCartMultiItems>()
            // Re-read on every load, so a changed preference applies on the next reload.
            method = baseActivity!!.helper!!.getPreferences("FinancialWarehouseEvaluationMethod")
            // Rows with the same time are ordered by cart_Id in the same direction, so equal times
            // keep a fixed order.
            var sql =
                "SELECT * FROM `tbl_Cart` WHERE `cart_ProductId` = ${parentFrag.proId} AND `cart_Type` IN (1,2,3) AND `cart_CartsId` IS NULL ORDER BY `cart_Time` ${(if (method == "1") "DESC" else "ASC")}, `cart_Id` ${(if (method == "1") "DESC" else "ASC")};"
            var cursor = db?.rawQuery(sql, null)
            inputList.clear()
            if ((cursor?.count ?: 0) > 0 && cursor!!.moveToFirst()) {
                // The loop stops as soon as the current job is cancelled, leaving inputList partly
                // filled; with no job assigned it reads nothing.
                while (!cursor.isAfterLast && mainJob?.isCancelled == false) {
                    inputList.add(
                        ProductCartItems(
                            cursor.getLong(cursor.getColumnIndex("cart_Time")),
                            cursor.getInt(cursor.getColumnIndex("cart_Type")),
                            cursor.getDouble(cursor.getColumnIndex("cart_Amount")),
                            0.0,
                            cursor.getLong(cursor.getColumnIndex("cart_UnitPrice")) ,
                            0,
                            0,
                            0,
                            cursor.getLong(cursor.getColumnIndex("cart_InvoiceId")),
                            floor(cursor.getLong(cursor.getColumnIndex("cart_DiscountPrice")) / cursor.getDouble(
                            cursor.getColumnIndex("cart_Amount"))).toLong()
                        )
                    )
                    cursor.moveToNext()
                }
            }
            cursor?.close()

            // The radio state decides which list is built. The output and remain views both run
            // the matching step inside getDataOutput.
            if (requireView().radio_input.isChecked) {

                // The method 1 list is newest first and is walked forward; the method 2 list is
                // oldest first and is walked backward, so both branches put the newest row at the
                // top. A header is added when a row's date differs from the last shown one: dates
                // 100, 100, 90 give header 100, row, row, header 90, row. lastTime starts at 0, so
                // the first shown row always gets a header.
                if (method == "1") {
                    var lastTime: Long = 0
                    for (i in inputList.indices) {
                        // Both bounds are inclusive, and a bound of 0 is skipped.
                        if ((date1 <= 0 || inputList[i].date >= date1) && (date2 <= 0 || inputList[i].date <= date2)) {
                            if (inputList[i].date != lastTime) {
                                result.add(
                                    ProductCartMultiItems(
                                        mItemType = 2,
                                        date = inputList[i].date,
                                        type = 0,
                                        amount = 0.0,
                                        remain = 0.0,
                                        purchaseUnitPrice = 0,
                                        purchasePrice = 0,
                                        saleUnitPrice = 0,
                                        salePrice = 0,
                                        invoiceId = 0
                                    )
                                )
                                lastTime = inputList[i].date
                            }
                            // Net unit cost is the unit price minus the per-unit discount, and the
                            // total is that times the amount, floored: 1000 minus 250 at 2 units
                            // gives 750 and 1500.
                            result.add(
                                ProductCartMultiItems(
                                    mItemType = 1,
                                    date = inputList[i].date,
                                    type = inputList[i].type,
                                    amount = inputList[i].amount,
                                    remain = 0.0,
                                    purchaseUnitPrice = inputList[i].purchaseUnitPrice - inputList[i].discountPrice,
                                    purchasePrice = floor((inputList[i].purchaseUnitPrice - inputList[i].discountPrice) * inputList[i].amount).toLong(),
                                    saleUnitPrice = 0,
                                    salePrice = 0,
                                    invoiceId = inputList[i].invoiceId
                                )
                            )
                        }
                    }
                } else if (method == "2") {
                    var lastTime: Long = 0
                    // Walking the ascending list from its end gives the same newest-first order as
                    // the method 1 branch.
                    for (i in inputList.size - 1 downTo 0) {
                        if ((date1 <= 0 || inputList[i].date >= date1) && (date2 <= 0 || inputList[i].date <= date2)) {
                            if (inputList[i].date != lastTime) {
                                result.add(
                                    ProductCartMultiItems(
                                        mItemType = 2,
                                        date = inputList[i].date,
                                        type = 0,
                                        amount = 0.0,
                                        remain = 0.0,
                                        purchaseUnitPrice = 0,
                                        purchasePrice = 0,
                                        saleUnitPrice = 0,
                                        salePrice = 0,
                                        invoiceId = 0
                                    )
                                )
                                lastTime = inputList[i].date
                            }
                            result.add(
                                ProductCartMultiItems(
                                    mItemType = 1,
                                    date = inputList[i].date,
                                    type = inputList[i].type,
                                    amount = inputList[i].amount,
                                    remain = 0.0,
                                    purchaseUnitPrice = inputList[i].purchaseUnitPrice - inputList[i].discountPrice,
                                    purchasePrice = floor((inputList[i].purchaseUnitPrice - inputList[i].discountPrice) * inputList[i].amount).toLong(),
                                    saleUnitPrice = 0,
                                    salePrice = 0,
                                    invoiceId = inputList[i].invoiceId
                                )
                            )
                        }
                    }
                }

            } else {
                result.addAll(getDataOutput())
            }
            return@withContext result
        }

    /**
     * Reads the product's outgoing rows (types 4, 5 and 6 with no cart_CartsId), always newest
     * first whatever the method, storing cart_UnitPrice as the sale unit price. It then matches
     * them against inputList to build listTemp, and shows either the outgoing view from listTemp
     * or the remain view from what is left in inputList.
     */
    private fun getDataOutput(): List<ProductCartMultiItems> {
        val result = ArrayList<ProductCartMultiItems>()
        val sql =
            "SELECT * FROM `tbl_Cart` WHERE `cart_ProductId` = ${parentFrag.proId} AND `cart_Type` IN (4,5,6) AND `cart_CartsId` IS NULL ORDER BY `cart_Time` DESC, `cart_Id` DESC;"
        val cursor = db?.rawQuery(sql, null)

        outputList.clear()
        if ((cursor?.count ?: 0) > 0 && cursor!!.moveToFirst()) {
            // Stops early on cancellation in the same way as the incoming loop.
            while (!cursor.isAfterLast && mainJob?.isCancelled == false) {
                outputList.add(
                    ProductCartItems(
                        cursor.getLong(cursor.getColumnIndex("cart_Time")),
                        cursor.getInt(cursor.getColumnIndex("cart_Type")),
                        cursor.getDouble(cursor.getColumnIndex("cart_Amount")),
                        0.0,
                        0,
                        0,
                        cursor.getLong(cursor.getColumnIndex("cart_UnitPrice")),
                        0,
                        cursor.getLong(cursor.getColumnIndex("cart_InvoiceId")),
                        floor(cursor.getLong(cursor.getColumnIndex("cart_DiscountPrice")) / cursor.getDouble(
                            cursor.getColumnIndex("cart_Amount"))).toLong()
                    )
                )
                cursor.moveToNext()
            }
        }
        cursor?.close()

        // Match each sale against purchases (oldest first) to work out the cost of the sold amount
        val listTemp = ArrayList<ProductCartItems>()

        // The outer loop walks inputList from its end: oldest purchase first under method 1,
        // newest first under method 2. The inner loop walks outputList from its end, which is the
        // oldest sale first because the query sorts descending. Each pair that still has amounts
        // left consumes the smaller amount from both sides and records one listTemp row with the
        // purchase's net cost and the sale's net price.
        for (i in inputList.size - 1 downTo 0) {
            for (o in outputList.size - 1 downTo 0) {
                // Example: a purchase of 5 at net 100, an older sale of 3 at 150 and a newer sale
                // of 4 at 160. The first pair leaves the purchase with 2 and records 3 units
                // costing 300 sold for 450. The second pair leaves the sale with 2 and records 2
                // units costing 200 sold for 320, and that sale's last 2 units are matched with
                // the next purchase.
                if (inputList[i].amount > 0 && outputList[o].amount > 0) {
                    // Sales after the upper bound stay unmatched, so the remain view shows stock
                    // as of date2. Purchases are not date filtered here, and date1 is applied only
                    // when the outgoing view is built.
                    if (date2 <= 0 || outputList[o].date <= date2) {
                        if (inputList[i].amount == outputList[o].amount) {
                            // Because inputList is mutated, the input view and the remain view
                            // both depend on the order getDataInput and getDataOutput run. The
                            // input view is built before this loop, and the remain view after it,
                            // so it shows only unmatched amounts.
                            inputList[i].amount = 0.0
                            listTemp.add(
                                ProductCartItems(
                                    outputList[o].date,
                                    outputList[o].type,
                                    outputList[o].amount,
                                    0.0,
                                    inputList[i].purchaseUnitPrice - inputList[i].discountPrice,
                                    floor((inputList[i].purchaseUnitPrice - inputList[i].discountPrice) * outputList[o].amount).toLong(),
                                    outputList[o].saleUnitPrice - outputList[o].discountPrice,
                                    floor((outputList[o].saleUnitPrice - outputList[o].discountPrice) * outputList[o].amount).toLong(),
                                    outputList[o].invoiceId,
                                    0
                                )
                            )
                            // Equal amounts are fully consumed on both sides.
                            outputList[o].amount = 0.0
                        } else if (inputList[i].amount > outputList[o].amount) {
                            // The purchase is larger: the whole sale is covered, the row records
                            // the sale's amount, and the purchase keeps the difference for later
                            // sales.
                            inputList[i].amount = inputList[i].amount - outputList[o].amount
                            listTemp.add(
                                ProductCartItems(
                                    outputList[o].date,
                                    outputList[o].type,
                                    outputList[o].amount,
                                    0.0,
                                    inputList[i].purchaseUnitPrice - inputList[i].discountPrice,
                                    floor((inputList[i].purchaseUnitPrice - inputList[i].discountPrice) * outputList[o].amount).toLong(),
                                    outputList[o].saleUnitPrice - outputList[o].discountPrice,
                                    floor((outputList[o].saleUnitPrice - outputList[o].discountPrice) * outputList[o].amount).toLong(),
                                    outputList[o].invoiceId,
                                    0
                                )
                            )
                            outputList[o].amount = 0.0
                        } else if (inputList[i].amount < outputList[o].amount) {
                            // The sale is larger: the row records the purchase's amount, which
                            // still holds its old value because inputList is zeroed only after the
                            // row is built, and the sale keeps the difference for the next
                            // purchase.
                            outputList[o].amount = outputList[o].amount - inputList[i].amount
                            listTemp.add(
                                ProductCartItems(
                                    outputList[o].date,
                                    outputList[o].type,
                                    inputList[i].amount,
                                    0.0,
                                    inputList[i].purchaseUnitPrice - inputList[i].discountPrice,
                                    floor((inputList[i].purchaseUnitPrice - inputList[i].discountPrice) * inputList[i].amount).toLong(),
                                    outputList[o].saleUnitPrice - outputList[o].discountPrice,
                                    floor((outputList[o].saleUnitPrice - outputList[o].discountPrice) * inputList[i].amount).toLong(),
                                    outputList[o].invoiceId,
                                    0
                                )
                            )
                            inputList[i].amount = 0.0
                        }
                    }
                }
            }
        }

        // listTemp is filled in matching order, so walking it backward puts the last matched rows
        // at the top. Only date1 is checked here because date2 was already applied during
        // matching, and headers follow the same scheme as the incoming view.
        if (requireView().radio_output.isChecked) {
            var lastTime: Long = 0
            for (i in listTemp.size - 1 downTo 0) {
                if (date1 <= 0 || listTemp[i].date >= date1) {
                    if (listTemp[i].date != lastTime) {
                        result.add(
                            ProductCartMultiItems(
                                mItemType = 2,
                                date = listTemp[i].date,
                                type = 0,
                                amount = 0.0,
                                remain = 0.0,
                                purchaseUnitPrice = 0,
                                purchasePrice = 0,
                                saleUnitPrice = 0,
                                salePrice = 0,
                                invoiceId = 0
                            )
                        )
                        lastTime = listTemp[i].date
                    }
                    result.add(
                        ProductCartMultiItems(
                            mItemType = 1,
                            date = listTemp[i].date,
                            type = listTemp[i].type,
                            amount = listTemp[i].amount,
                            remain = 0.0,
                            purchaseUnitPrice = listTemp[i].purchaseUnitPrice,
                            purchasePrice = listTemp[i].purchasePrice,
                            saleUnitPrice = listTemp[i].saleUnitPrice,
                            salePrice = listTemp[i].salePrice,
                            invoiceId = listTemp[i].invoiceId
                        )
                    )
                }
            }
        } else {
            result.addAll(getDataRemain())
        }
        return result
    }

    /**
     * Lists the unconsumed part of each incoming row in the same order and with the same header
     * scheme as the incoming view. Rows consumed down to 0 are dropped, and only the upper bound
     * applies, so the result shows what was on hand at date2 whatever date1 is.
     */
    private fun getDataRemain(): List<ProductCartMultiItems> {
        val result = ArrayList<ProductCartMultiItems>()
        if (method == "1") {
            var lastTime: Long = 0
            for (i in inputList.indices) {
                if ((date2 <= 0 || inputList[i].date <= date2) && inputList[i].amount > 0) {
                    if (inputList[i].date != lastTime) {
                        result.add(
                            ProductCartMultiItems(
                                mItemType = 2,
                                date = inputList[i].date,
                                type = 0,
                                amount = 0.0,
                                remain = 0.0,
                                purchaseUnitPrice = 0,
                                purchasePrice = 0,
                                saleUnitPrice = 0,
                                salePrice = 0,
                                invoiceId = 0
                            )
                        )
                        lastTime = inputList[i].date
                    }
                    result.add(
                        ProductCartMultiItems(
                            mItemType = 1,
                            date = inputList[i].date,
                            type = inputList[i].type,
                            amount = inputList[i].amount,
                            remain = 0.0,
                            purchaseUnitPrice = inputList[i].purchaseUnitPrice - inputList[i].discountPrice,
                            purchasePrice = floor((inputList[i].purchaseUnitPrice - inputList[i].discountPrice) * inputList[i].amount).toLong(),
                            saleUnitPrice = 0,
                            salePrice = 0,
                            invoiceId = inputList[i].invoiceId
                        )
                    )
                }
            }
        } else if (method == "2") {
            var lastTime: Long = 0
            for (i in inputList.size - 1 downTo 0) {
                if ((date2 <= 0 || inputList[i].date <= date2) && inputList[i].amount > 0) {
                    if (inputList[i].date != lastTime) {
                        result.add(
                            ProductCartMultiItems(
                                mItemType = 2,
                                date = inputList[i].date,
                                type = 0,
                                amount = 0.0,
                                remain = 0.0,
                                purchaseUnitPrice = 0,
                                purchasePrice = 0,
                                saleUnitPrice = 0,
                                salePrice = 0,
                                invoiceId = 0
                            )
                        )
                        lastTime = inputList[i].date
                    }
                    result.add(
                        ProductCartMultiItems(
                            mItemType = 1,
                            date = inputList[i].date,
                            type = inputList[i].type,
                            amount = inputList[i].amount,
                            remain = 0.0,
                            purchaseUnitPrice = inputList[i].purchaseUnitPrice - inputList[i].discountPrice,
                            purchasePrice = floor((inputList[i].purchaseUnitPrice - inputList[i].discountPrice) * inputList[i].amount).toLong(),
                            saleUnitPrice = 0,
                            salePrice = 0,
                            invoiceId = inputList[i].invoiceId
                        )
                    )
                }
            }
        }
        return result
    }

    /**
     * Reads the product's main unit into unitName. With several rows the last one wins, and with
     * none unitName keeps its earlier value. It is called from getDataInput, so it runs on the
     * background dispatcher.
     */
    private fun loadUnitName() {
        var sql = "SELECT `product_MainUnit` FROM `tbl_Products` WHERE `product_Id` = ${parentFrag.proId};"

        val cursor = db?.rawQuery(sql, null)

        if ((cursor?.count ?: 0) > 0 && cursor!!.moveToFirst()) {
            while (!cursor.isAfterLast) {
                unitName = cursor.getString(0)
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }


    /**
     * With progress true, the loading overlay is shown before the work starts; the filter and tab
     * handlers always pass true.
     */
    fun getData(progress: Boolean) {
        if (progress)
            requireView().loading_view.visibility = View.VISIBLE

        // Each call cancels the previous job, and the lock lets its load finish before this one
        // starts, so only one job uses the shared lists at a time and an older job never updates
        // the adapter. The cancellation checks in the cursor loops see only the newest job.
        mainJob?.cancel()
        mainJob = MainScope().launch {
            // getDataInput moves to Dispatchers.Default itself, so the database work runs off the
            // main thread while the rest of this block runs on the main thread that MainScope
            // uses.
            val res = loadMutex.withLock { getDataInput() }

            // If the view was destroyed during the load, the result is dropped.
            view ?: return@launch

            this@ProductCartFragment.mAdapter.setNewInstance(res)
            requireView().loading_view.visibility = View.GONE
            // A non-empty result shows the list, and an empty one shows empty_view in its place.
            if (mAdapter.itemCount > 0) {
                requireView().recycler_view.visibility = View.VISIBLE
                requireView().empty_view.visibility = View.GONE
                // Restores the state that the radio listeners saved when the user last left this
                // tab; with none, the list jumps to the top.
                if (requireView().radio_input.isChecked) {
                    if (inputState != null) {
                        requireView().recycler_view.layoutManager!!.onRestoreInstanceState(
                            inputState
                        )
                    } else {
                        requireView().recycler_view.layoutManager!!.scrollToPosition(0)
                    }
                } else if (requireView().radio_output.isChecked) {
                    if (outputState != null) {
                        requireView().recycler_view.layoutManager!!.onRestoreInstanceState(
                            outputState
                        )
                    } else {
                        requireView().recycler_view.layoutManager!!.scrollToPosition(0)
                    }
                } else if (requireView().radio_remain.isChecked) {
                    if (remainState != null) {
                        requireView().recycler_view.layoutManager!!.onRestoreInstanceState(
                            remainState
                        )
                    } else {
                        requireView().recycler_view.layoutManager!!.scrollToPosition(0)
                    }
                }
            } else {
                requireView().recycler_view.visibility = View.GONE
                requireView().empty_view.visibility = View.VISIBLE
            }

            // Runs after every completed local load and passes the same progress flag on to the
            // base class.
            this@ProductCartFragment.onLoadFromServer(progress)
        }
    }

    /**
     * Builds the FAB menu icon toggle: the icon shrinks from full size to 0.2 in 50 ms, then grows
     * back over 150 ms with an overshoot of tension 2. The image is swapped when the grow half
     * starts, so the change happens while the icon is small.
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

        scaleInX.addListener(object : AnimatorListenerAdapter() {
            @SuppressLint("UseCompatLoadingForDrawables")
            override fun onAnimationStart(animation: Animator) {
                // isOpened selects the close icon while the menu is open and the more icon
                // otherwise.
                requireView().fab_more.menuIconView
                    .setImageResource(if (requireView().fab_more.isOpened) R.drawable.ic_close_24dp else R.drawable.ic_more_24dp)
            }
        })

        set.play(scaleOutX).with(scaleOutY)
        // The grow half starts after scaleOutX ends, and both axes in each half run together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX)
        set.interpolator = OvershootInterpolator(2f)

        requireView().fab_more.iconToggleAnimatorSet = set
    }
}
