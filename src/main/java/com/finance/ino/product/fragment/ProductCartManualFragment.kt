/*
 * Shows the stock ledger of the product whose id the parent ProductViewFragment holds: cart rows
 * with no cart_CartsId, newest first, grouped under date header rows, each carrying the running
 * remaining amount. onAttach builds one date filter dialog whose two pickers write only date1temp
 * and date2temp; Done copies them into date1 and date2 and reloads, and the filter button copies
 * the committed values back before showing the dialog, so an abandoned edit is dropped. onLoadData
 * first pops the fragment if the product row is gone, then getData launches getDataList off the
 * main thread and hands its rows to the adapter. mainJob is shared state: onPause cancels it, and
 * the query loop only adds rows while it is set and not cancelled.
 */
package com.finance.ino.product.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ProductCartItems
import com.finance.ino.items.ProductCartMultiItems
import com.finance.ino.product.adapter.ProductCartManualAdapter
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.kmrecyclerviewstickyheader.KmRecyclerView
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductCartManualFragment : BaseFragment() {

    /**
     * Set in onAttach by casting parentFragment, so this fragment must be hosted as a child of
     * ProductViewFragment; proId and mFragmentNavigation are read from it.
     */
    private lateinit var parentFrag: ProductViewFragment
    private lateinit var mAdapter: ProductCartManualAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFrag = parentFragment as ProductViewFragment
        // Starts with no data; getData fills it later through setNewInstance.
        mAdapter = ProductCartManualAdapter(null, context)
        // The filter dialog and its view are built once per attach and reused on every open;
        // dialogViewFilter is kept so the listeners set in onViewCreated can reach the dialog's
        // date labels and buttons.
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_cart_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        val verticalDeco = ItemDecorations.vertical(context)
                .type(1, R.drawable.item_decorator)
                .create()
        view.findViewById<KmRecyclerView>(R.id.recycler_view).addItemDecoration(verticalDeco)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).adapter = mAdapter
        view.findViewById<FloatingActionMenu>(R.id.fab_more).setClosedOnTouchOutside(true)

        // "To" date picker. It writes date2temp and the tv_date2 label only; nothing is filtered
        // until Done is pressed.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener {
            val typeFace = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
            val persianDatePickerDialog = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز")
                    .setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300)
                    .setMaxYear(1450)
                    .setTypeFace(typeFace)
                    .setTitleColor(Color.WHITE)
                    .setTitleType(2)
                    .setListener(object : Listener {
                        override fun onDateSelected(persianCalendar: PersianCalendar?) {
                            val persianDate1 = PersianDate()
                            // Converts the picked Jalali year, month and day into a PersianDate
                            // whose time is the value later compared with cart_Time.
                            persianDate1.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)
                            date2temp = persianDate1.time!!
                            dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = baseActivity!!.getSolarDateTextShort(date2temp)
                        }

                        override fun onDismissed() {
                        }
                    })
            // Opens on the previously picked date when one is set; with 0 the picker keeps its own
            // default date.
            if (date2temp > 0) {
                val persianDate = PersianDate(date2temp)
                val persianCalendar = PersianCalendar()
                persianCalendar.setPersianDate(persianDate.shYear, persianDate.shMonth, persianDate.shDay)
                persianDatePickerDialog.setInitDate(persianCalendar)
            }
            persianDatePickerDialog.show()
        }
        // "From" date picker, the same flow as the one above but writing date1temp and the tv_date
        // label.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener {
            val typeFace = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
            val persianDatePickerDialog = PersianDatePickerDialog(context)
                    .setPositiveButtonString(getString(R.string.selection))
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز")
                    .setTodayButtonVisible(true)
                    .setPickerBackgroundColor(Color.WHITE)
                    .setMinYear(1300)
                    .setMaxYear(1450)
                    .setTypeFace(typeFace)
                    .setTitleColor(Color.WHITE)
                    .setTitleType(2)
                    .setListener(object : Listener {
                        override fun onDateSelected(persianCalendar: PersianCalendar?) {
                            val persianDate1 = PersianDate()
                            persianDate1.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)
                            date1temp = persianDate1.time!!
                            dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateTextShort(date1temp)
                        }

                        override fun onDismissed() {
                        }
                    })
            if (date1temp > 0) {
                val persianDate = PersianDate(date1temp)
                val persianCalendar = PersianCalendar()
                persianCalendar.setPersianDate(persianDate.shYear, persianDate.shMonth, persianDate.shDay)
                persianDatePickerDialog.setInitDate(persianCalendar)
            }
            persianDatePickerDialog.show()
        }
        // Commits the picked range and reloads with the loading view shown.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {
            date1 = date1temp
            date2 = date2temp

            getData(true)

            dialogFilter.dismiss()
        }
        // Zero means no bound on that side, so this clears the filter; the temp values are left as
        // they are, but the filter button overwrites them from date1 and date2 before the next
        // open.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {
            date1 = 0
            date2 = 0

            getData(true)

            dialogFilter.dismiss()
        }

        // Printing only shows an info toast here.
        view.findViewById<FloatingActionButton>(R.id.fab_print).setOnClickListener {
            MDToast.makeText(context, "چاپ کاردکس کالا در آپدیت بعدی ارائه می شود", MDToast.LENGTH_LONG, MDToast.TYPE_INFO).show()
        }

        view.findViewById<FloatingActionButton>(R.id.fab_filter).setOnClickListener {

            // Resets the pending values to the committed ones, so picks from a dialog closed
            // without Done are not carried over.
            date1temp = date1
            date2temp = date2

            // Each label shows the committed date, or a placeholder text when that bound is 0.
            if (date1 > 0)
                dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateTextShort(date1)
            else
                dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = "از تاریخ"

            if (date2 > 0)
                dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = baseActivity!!.getSolarDateTextShort(date2)
            else
                dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = "تا تاریخ"

            dialogFilter.show()

            // Closes the floating menu with animation once the dialog is shown.
            view.findViewById<FloatingActionMenu>(R.id.fab_more).close(true)

        }

        // Hide the menu while scrolling down, show it again while scrolling up
        view.findViewById<KmRecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Positive dy means the content is scrolling down; the hidden checks keep hideMenu
                // and showMenu from being called again while the menu is already in that state.
                if (dy > 0 && !view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden)
                    view.findViewById<FloatingActionMenu>(R.id.fab_more).hideMenu(true)
                else if (dy < 0 && view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden)
                    view.findViewById<FloatingActionMenu>(R.id.fab_more).showMenu(true)

            }
        })
        // Needs the view, since it looks up fab_more through requireView, so it runs at the end of
        // onViewCreated.
        createCustomAnimation()
    }

    /**
     * The filter dialog's view and dialog, set in onAttach.
     */
    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    /**
     * Pending dates picked in the dialog but not yet committed.
     */
    internal var date1temp: Long = 0
    internal var date2temp: Long = 0
    /**
     * Committed filter bounds used by getDataList; 0 means unbounded.
     */
    private var date1: Long = 0
    private var date2: Long = 0

    override fun onResume() {
        super.onResume()
        loadData
    }

    /**
     * Job of the latest load started by getData; getDataList reads it for each row.
     */
    private var mainJob: Job? = null

    override fun onPause() {
        super.onPause()
        // Stops the running load when the fragment pauses; the query loop then stops adding rows.
        mainJob?.cancel()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // Without a view there is nothing to show, so loading is skipped.
        if (view == null)return
        // If the product row no longer exists in tbl_Products, this ledger screen is removed from
        // the navigation stack instead of being loaded.
        if (baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Products` WHERE `product_Id` = " + parentFrag.proId + ";") == 0L) {
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        getData(progress)
    }

    /**
     * Runs on Dispatchers.Default and builds the adapter's rows. The first pass reads rows oldest
     * first and keeps a running remain; the second pass walks them newest first, applies the date
     * range and puts a header row before each new cart_Time value.
     */
    internal suspend fun getDataList() : MutableList<ProductCartMultiItems> {
        return withContext(Dispatchers.Default) {
            val temp = ArrayList<ProductCartItems>()

            // Only rows with no cart_CartsId belong to this view. Rows before date1 are read too, for
            // the running stock, and left out of the list below.
            var sql = "SELECT * FROM `tbl_Cart` WHERE `cart_ProductId` = " + parentFrag.proId + " AND `cart_CartsId` IS NULL"
            // Only the upper bound goes into the SQL; the lower bound is left out so rows before
            // date1 still count toward the running remain.
            if (date2 > 0)
                sql += " AND `cart_Time` <= $date2"
            // Ascending time, with cart_Id breaking ties, makes the running total follow the order
            // of entries; for example type 1 of 10, type 4 of 3, then type 2 of 5 give remains of
            // 10, 7 and 12.
            sql += " ORDER BY `cart_Time` ASC, `cart_Id` ASC;"
            // A null database gives a null cursor, and the result is then an empty list.
            val cursor = BaseActivity.db?.rawQuery(sql, null)
            var tempAmount = 0.0
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    if (mainJob != null && !mainJob!!.isCancelled) {
                        // Running stock: types 1-3 add to it, types 4-6 take from it
                        when (cursor.getInt(cursor.getColumnIndex("cart_Type"))) {
                            // Any other cart_Type leaves the running total unchanged, but its row
                            // is still added.
                            1, 2, 3 -> tempAmount += cursor.getDouble(cursor.getColumnIndex("cart_Amount"))
                            4, 5, 6 -> tempAmount -= cursor.getDouble(cursor.getColumnIndex("cart_Amount"))
                        }
                        // The last argument is the discount per unit, floor(cart_DiscountPrice /
                        // cart_Amount); for example 250 over an amount of 4 gives 62. An amount of
                        // 0 makes the quotient infinite or NaN, which toLong turns into
                        // Long.MAX_VALUE, Long.MIN_VALUE or 0.
                        temp.add(ProductCartItems(
                                cursor.getLong(cursor.getColumnIndex("cart_Time")),
                                cursor.getInt(cursor.getColumnIndex("cart_Type")),
                                cursor.getDouble(cursor.getColumnIndex("cart_Amount")),
                                tempAmount,
                                cursor.getLong(cursor.getColumnIndex("cart_UnitPrice")),
                                0,
                                0,
                                0,
                                cursor.getLong(cursor.getColumnIndex("cart_InvoiceId")),
                                Math.floor(cursor.getLong(cursor.getColumnIndex("cart_DiscountPrice")) / cursor.getDouble(cursor.getColumnIndex("cart_Amount"))).toLong()
                        ))
                    }

                    // The cursor advances even for skipped rows, so a cancelled load still reaches
                    // the end of the loop and closes the cursor.
                    cursor.moveToNext()
                }
            }
            cursor?.close()

            val data = ArrayList<ProductCartMultiItems>()
            // Starts at 0, so the first kept row gets a header unless its date is itself 0.
            var date2Status: Long = 0

            // Walking backward puts the newest entries at the top while each row keeps the remain
            // that was worked out oldest first.
            for (i in temp.size - 1 downTo 0) {
                // Check Date
                if (date1 <= 0 || temp[i].date >= date1)
                    if (date2 <= 0 || temp[i].date <= date2) {
                        // A header is added whenever the date differs from the last kept row's
                        // date; since rows are sorted by time, each distinct cart_Time value gets
                        // one header.
                        if (temp[i].date != date2Status) {
                            // Date header row
                            data.add(ProductCartMultiItems(2, temp[i].date, 0, 0.0, 0.0, 0, 0, 0, 0, 0))
                            date2Status = temp[i].date
                        }
                        // Create Data
                        data.add(ProductCartMultiItems(
                                1,
                                temp[i].date,
                                temp[i].type,
                                temp[i].amount,
                                temp[i].remain,
                                (temp[i].purchaseUnitPrice - temp[i].discountPrice),
                                Math.floor((temp[i].purchaseUnitPrice - temp[i].discountPrice) * temp[i].amount).toLong(),
                                0,
                                0,
                                temp[i].invoiceId
                        ))

                    }
            }
            data
        }
    }

    /**
     * Loads on the main scope and updates the list and the empty view; the progress flag only
     * controls whether the loading view is shown first.
     */
    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        // The launched job is kept in mainJob, so onPause can cancel this load.
        mainJob = MainScope().launch {
            val data = getDataList()
            // Check Fragment Attached or Detached
            if (view == null) return@launch
            mAdapter.setNewInstance(data)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // Shows either the list or the empty view depending on whether any rows, headers
            // included, were produced.
            if (mAdapter.itemCount > 0) {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            } else {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            }

            // Called only after the local rows have been shown, with the same progress flag.
            onLoadFromServer(progress)
        }

    }

    /**
     * Builds the icon toggle animation for fab_more: the icon shrinks to 0.2 scale in 50 ms, then
     * grows back in 150 ms with an overshoot. The image is swapped to close or more, depending on
     * isOpened, at the start of the grow phase, so the change happens while the icon is small.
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
                requireView().findViewById<FloatingActionMenu>(R.id.fab_more).menuIconView.setImageResource(if (requireView().findViewById<FloatingActionMenu>(R.id.fab_more).isOpened) R.drawable.ic_close_24dp else R.drawable.ic_more_24dp)
            }
        })

        set.play(scaleOutX).with(scaleOutY)
        // after(scaleOutX) starts the grow pair only once the shrink has ended; X and Y animations
        // in each pair run together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX)
        set.interpolator = OvershootInterpolator(2f)

        // The menu plays this set when it toggles open or closed.
        requireView().findViewById<FloatingActionMenu>(R.id.fab_more).iconToggleAnimatorSet = set
    }
}
