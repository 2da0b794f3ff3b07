/*
 * Shows the cart movements of one product as a list grouped under date header rows, with an
 * optional date-range filter chosen in a dialog. onAttach builds the adapter and the filter
 * dialog, onViewCreated wires the list, floating menu and dialog buttons, and onResume triggers a
 * load. onLoadData checks that the product still exists, then getData runs getDataList off the
 * main thread and hands the rows to the adapter, switching between the list and the empty view.
 * The filter keeps pending bounds (date1temp, date2temp) that the dialog edits and committed
 * bounds (date1, date2) that the query reads, copied across only when the user confirms or clears.
 */
package com.finance.ino.product.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.database.Cursor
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
import com.finance.ino.items.ProductCartMultiItems
import com.finance.ino.product.adapter.ProductCartServiceAdapter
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

class ProductCartServiceFragment : BaseFragment() {
    /**
     * Inflated once in onAttach and reused by every opening of dialogFilter, so its date texts
     * must be reset before each show, as the fab_filter listener does.
     */
    lateinit var dialogViewFilter: View
    /**
     * Pending lower bound edited in the dialog; it becomes date1 only when btn_done is tapped, so
     * closing the dialog any other way discards the edit.
     */
    var date1temp: Long = 0
    var date2temp: Long = 0
    /**
     * Supplies proId and the fragment navigation; assigned by casting parentFragment in onAttach,
     * so this fragment only works as a child of ProductViewFragment.
     */
    private lateinit var parentFrag: ProductViewFragment
    private lateinit var dialogFilter: AlertDialog
    private lateinit var mAdapter: ProductCartServiceAdapter
    /**
     * Job of the latest load; onPause cancels it, and getDataList checks it per row so a cancelled
     * load stops adding rows.
     */
    private var mainJob: Job? = null
    /**
     * Committed filter bounds read by getDataList; zero means that side of the range is open.
     */
    private var date1: Long = 0
    private var date2: Long = 0
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_cart_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Relies on mAdapter, dialogViewFilter and dialogFilter already existing, which holds
        // because onAttach runs before onViewCreated.
        val recycler = view.findViewById<KmRecyclerView>(R.id.recycler_view)
        recycler.layoutManager = LinearLayoutManager(context)
        val itemDecoration = ItemDecorations.vertical(context)
            .type(1, R.drawable.item_decorator)
            .create()
        view.findViewById<KmRecyclerView>(R.id.recycler_view).addItemDecoration(itemDecoration)
        recycler.adapter = mAdapter
        view.findViewById<FloatingActionMenu>(R.id.fab_more).setClosedOnTouchOutside(true)
        // Opens a picker for the upper bound; the lower-bound listener below is the same apart
        // from the field and TextView it writes.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener {
            val typeface =
                Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
            val datePickerDialog =
                PersianDatePickerDialog(context)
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
                            // Turns the picked calendar day into a timestamp so it can be compared
                            // directly with cart_Time in the query.
                            persianDate.initJalaliDate(
                                persianCalendar!!.persianYear,
                                persianCalendar.persianMonth,
                                persianCalendar.persianDay
                            )
                            date2temp = persianDate.time!!
                            dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text =
                                baseActivity!!.getSolarDateTextShort(date2temp)
                        }

                        override fun onDismissed() {}
                    })
            // A pending value above zero reopens the picker on that day; otherwise the picker
            // keeps its own initial date.
            if (date2temp > 0) {
                val currentPersianDate =
                    PersianDate(date2temp)
                val currentPersianCalendar = PersianCalendar()
                currentPersianCalendar.setPersianDate(
                    currentPersianDate.shYear,
                    currentPersianDate.shMonth,
                    currentPersianDate.shDay
                )
                datePickerDialog.setInitDate(currentPersianCalendar)
            }
            datePickerDialog.show()
        }
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date).setOnClickListener {
            val typeface =
                Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
            val datePickerDialog =
                PersianDatePickerDialog(context)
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

                        override fun onDismissed() {}
                    })
            if (date1temp > 0) {
                val currentPersianDate =
                    PersianDate(date1temp)
                val currentPersianCalendar = PersianCalendar()
                currentPersianCalendar.setPersianDate(
                    currentPersianDate.shYear,
                    currentPersianDate.shMonth,
                    currentPersianDate.shDay
                )
                datePickerDialog.setInitDate(currentPersianCalendar)
            }
            datePickerDialog.show()
        }
        // Commits both pending bounds and reloads with the loading view shown, so the query sees
        // the new range.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {
            date1 = date1temp
            date2 = date2temp
            getData(true)
            dialogFilter.dismiss()
        }
        // Clears both committed bounds, which drops both conditions from the query. Pending values
        // are not touched here, but fab_filter overwrites them from the committed ones on the next
        // opening.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {
            date1 = 0
            date2 = 0
            getData(true)
            dialogFilter.dismiss()
        }
        view.findViewById<FloatingActionButton>(R.id.fab_print).setOnClickListener {
            MDToast.makeText(
                context,
                "چاپ کاردکس کالا در آپدیت بعدی ارائه می شود",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_INFO
            ).show()
        }
        // Seeds the pending bounds from the committed ones so the dialog starts from the active
        // filter. A bound of zero shows a placeholder text instead of a date.
        view.findViewById<FloatingActionButton>(R.id.fab_filter).setOnClickListener {
            date1temp = date1
            date2temp = date2
            if (date1 > 0) {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date).text =
                    baseActivity!!.getSolarDateTextShort(date1)
            } else {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date).text = "از تاریخ"
            }
            if (date2 > 0) {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text =
                    baseActivity!!.getSolarDateTextShort(date2)
            } else {
                dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = "تا تاریخ"
            }
            dialogFilter.show()
            view.findViewById<FloatingActionMenu>(R.id.fab_more).close(true)
        }
        // Hides the floating menu while scrolling down (dy > 0) and brings it back on scroll up;
        // dy of zero changes nothing.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    if (!view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden) view.findViewById<FloatingActionMenu>(
                        R.id.fab_more
                    ).hideMenu(true)
                } else if (dy < 0) {
                    if (view.findViewById<FloatingActionMenu>(R.id.fab_more).isMenuHidden) view.findViewById<FloatingActionMenu>(
                        R.id.fab_more
                    ).showMenu(true)
                }
            }
        })
        // Runs last because it looks the menu up through requireView, which needs the created
        // view.
        createCustomAnimation()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails with a cast exception if the parent is not ProductViewFragment.
        parentFrag = parentFragment as ProductViewFragment
        // Starts with a null list; rows arrive later through setNewInstance in getData.
        mAdapter = ProductCartServiceAdapter(null, context)
        val dialogBuilder = AlertDialog.Builder(
            context,
            R.style.MyDialogTheme
        )
        // Inflated with no parent, since the dialog, not the fragment layout, will host it.
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_date, null)
        dialogBuilder.setView(dialogViewFilter)
        dialogFilter = dialogBuilder.create()
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    override fun onPause() {
        super.onPause()
        // Stops a load that is still running so it does not touch a view that may be going away.
        if (mainJob != null) mainJob!!.cancel()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // Loads can be requested when no view exists; nothing can be shown then, so it returns
        // early.
        if (view == null) {
            return
        }

        // If the product row is gone, for example deleted elsewhere, the screen is closed through
        // the parent's navigation instead of listing its carts.
        val count = baseActivity!!.longForQuery(
            "SELECT COUNT(*) AS `count` FROM `tbl_Products` WHERE `product_Id` = " + parentFrag.proId + ";"
        )
        if (count == 0L) {
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        getData(progress)
    }

    /**
     * Builds the cart query for parentFrag.proId with the committed date range and maps each row
     * to list items on Dispatchers.Default. Only rows whose cart_CartsId is null are read. Rows
     * come newest first and then by cart_Id, and the returned list mixes date headers (type 2)
     * with cart rows (type 1).
     */
    suspend fun getDataList(): MutableList<ProductCartMultiItems> {
        return withContext(Dispatchers.Default) {
            var query = "SELECT * FROM `tbl_Cart` WHERE `cart_ProductId` = " +
                    parentFrag.proId + " AND `cart_CartsId` IS NULL"

            // Both bounds are inclusive; for example date1 > 0 with date2 = 0 keeps every row from
            // date1 onward.
            if (date1 > 0) {
                query += " AND `cart_Time` >= $date1"
            }

            if (date2 > 0) {
                query += " AND `cart_Time` <= $date2"
            }

            // Sorting by cart_Time puts rows with equal times next to each other, which the header
            // grouping below depends on.
            query += " ORDER BY `cart_Time` DESC, `cart_Id` DESC;"


            var cursor: Cursor? = null
            val list = ArrayList<ProductCartMultiItems>()

            cursor = BaseActivity.db?.rawQuery(query, null)

            // Starts at zero, so the first row gets a header unless its cart_Time is itself zero.
            var lastDate: Long = 0
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {

                while (!cursor.isAfterLast) {
                    // Rows are added only while mainJob is set and not cancelled; after a cancel
                    // the loop still walks to the end of the cursor but adds nothing.
                    if (mainJob != null && !mainJob!!.isCancelled) {
                        // a date header row precedes each new cart_Time group
                        if (cursor.getLong(cursor.getColumnIndex("cart_Time")) != lastDate) {
                            list.add(
                                ProductCartMultiItems(
                                    2,
                                    cursor.getLong(cursor.getColumnIndex("cart_Time")),
                                    0,
                                    0.0,
                                    0.0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0
                                )
                            )
                            lastDate = cursor.getLong(cursor.getColumnIndex("cart_Time"))
                        }
                        // The net unit price subtracts the per-unit discount, rounded down, from
                        // cart_UnitPrice, and the line total is that net price times cart_Amount,
                        // also rounded down. Example: unit 1000, discount 250, amount 3 gives
                        // 250/3 = 83.33, floored to 83, so the net unit is 917 and the total is
                        // floor(917 × 3) = 2751.
                        list.add(
                            ProductCartMultiItems(
                                1,
                                cursor.getLong(cursor.getColumnIndex("cart_Time")),
                                cursor.getInt(cursor.getColumnIndex("cart_Type")),
                                cursor.getDouble(cursor.getColumnIndex("cart_Amount")),
                                0.0,
                                cursor.getLong(cursor.getColumnIndex("cart_UnitPrice")) - Math.floor(
                                    cursor.getLong(
                                        cursor.getColumnIndex(
                                            "cart_DiscountPrice"
                                        )
                                    ) / cursor.getDouble(cursor.getColumnIndex("cart_Amount"))
                                ).toLong(),
                                Math.floor((cursor.getLong(cursor.getColumnIndex("cart_UnitPrice")) - Math.floor(
                                    cursor.getLong(
                                        cursor.getColumnIndex(
                                            "cart_DiscountPrice"
                                        )
                                    ) / cursor.getDouble(
                                        cursor.getColumnIndex(
                                            "cart_Amount"
                                        )
                                    )
                                ).toLong()) * cursor.getDouble(cursor.getColumnIndex("cart_Amount")))
                                    .toLong(),
                                0,
                                0,
                                cursor.getLong(cursor.getColumnIndex("cart_InvoiceId"))
                            )
                        )
                    }
                    cursor.moveToNext()
                }
            }
            // Closed after the loop whether or not any rows were read.
            cursor?.close()
            list
        }
    }

    /**
     * When progress is true, the loading view is shown first and hidden again once the adapter has
     * the new list.
     */
    fun getData(progress: Boolean) {
        if (progress) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }

        // Runs on the main dispatcher, so the adapter and views are updated on the UI thread while
        // getDataList does the cursor work on Default.
        mainJob = MainScope().launch {
            val list = getDataList()

            // The view may have been destroyed while the query ran; in that case the result is
            // dropped.
            if (view == null) {
                return@launch
            }

            mAdapter.setNewInstance(list)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // The count includes header rows, so any matching cart row means the list is shown.
            if (mAdapter.itemCount > 0) {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            } else {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            }

            onLoadFromServer(progress)
        }
    }

    /**
     * Replaces the menu's icon toggle with a two-step scale. The icon shrinks to 0.2 over 50 ms,
     * then grows back to full size over 150 ms with overshoot.
     */
    private fun createCustomAnimation() {
        val set = AnimatorSet()
        val menu = requireView().findViewById<FloatingActionMenu>(R.id.fab_more)
        val scaleOutX: ObjectAnimator =
            ObjectAnimator.ofFloat(menu.menuIconView, "scaleX", 1.0f, 0.2f)
        val scaleOutY: ObjectAnimator =
            ObjectAnimator.ofFloat(menu.menuIconView, "scaleY", 1.0f, 0.2f)
        val scaleInX: ObjectAnimator =
            ObjectAnimator.ofFloat(menu.menuIconView, "scaleX", 0.2f, 1.0f)
        val scaleInY: ObjectAnimator =
            ObjectAnimator.ofFloat(menu.menuIconView, "scaleY", 0.2f, 1.0f)
        scaleOutX.duration = 50
        scaleOutY.duration = 50
        scaleInX.duration = 150
        scaleInY.duration = 150
        scaleInX.addListener(object : AnimatorListenerAdapter() {

            // Swaps the icon at the smallest scale, just as it starts growing, choosing close or
            // more from the menu's current open state.
            override fun onAnimationStart(animation: Animator) {
                val menu = requireView().findViewById<FloatingActionMenu>(R.id.fab_more)
                menu.menuIconView.setImageResource(if (menu.isOpened) R.drawable.ic_close_24dp else R.drawable.ic_more_24dp)
            }
        })
        set.play(scaleOutX).with(scaleOutY)
        // Plays the grow pair only after the shrink pair has finished.
        set.play(scaleInX).with(scaleInY).after(scaleOutX)
        set.interpolator = OvershootInterpolator(2f)
        menu.iconToggleAnimatorSet = set
    }
}
