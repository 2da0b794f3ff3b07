/*
 * Lists every product of product_Type 1 with its on-hand amount and a value for the stock that is
 * left, read from the local SQLite database through raw queries. Category chips, a search box, a
 * barcode scanner, a hide toggle and a four-way amount filter each set shared fields (`groupId`,
 * `search`, `hide`, `type`) and then call getData. getData cancels any running load and rebuilds
 * the list away from the main thread. onAttach must run before onViewCreated, because it creates
 * the filter dialog and both adapters that the view setup wires up. The scanner view outlives the
 * fragment's view and is attached again each time the view is built.
 */
package com.finance.ino.report.inventory

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.CatItems
import com.finance.ino.items.InventoryItems
import com.finance.ino.product.fragment.ProductViewFragment
import com.finance.ino.utils.PermissionHandler
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.materialdesigntoast.MDToast
import com.finance.recycleritemdecoration.ItemDecorations
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

/**
 * Also the scanner's result handler, so each decoded barcode arrives in handleResult.
 */
class InventoryFragment : BaseFragment(), ZBarScannerView.ResultHandler {
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Without this, onCreateOptionsMenu is never called and `menu` stays uninitialised for the
        // search and back handling.
        setHasOptionsMenu(true)

        // The filter dialog and its view are built once per attach and reused; showDialogFilter
        // only checks the matching radio button and shows the dialog.
        val dialogBuilderFilter: AlertDialog.Builder =
            AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter =
            View.inflate(context, R.layout.dialog_filter_inventory, null)
        dialogBuilderFilter.setView(dialogViewFilter)
        dialogFilter = dialogBuilderFilter.create()
        // Both adapters receive this fragment and start with no data; getCat and getData fill them
        // later.
        mAdapterCat = CatAdapter(null, context, this)
        mAdapter = InventoryAdapter(null, context, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment instance, not once per view, so it survives view destruction
        // and must be re-parented in onViewCreated.
        mScannerView = ZBarScannerView(context)
    }

    private lateinit var dialogFilter: AlertDialog
    private lateinit var dialogViewFilter: View
    private lateinit var mAdapterCat: CatAdapter
    /**
     * Selected category id; 0 is the leading "all" chip from getCat and adds no group condition in
     * getDataList.
     */
    var groupId: Long = 0
    /**
     * While false, products with product_Hide = 1 are left out of the list; each toggle flips it
     * and reloads.
     */
    var hide: Boolean = false
    private lateinit var mAdapter: InventoryAdapter
    private lateinit var menu: Menu
    /**
     * Holds only the most recent load; getData overwrites it on each call.
     */
    private var mainJob: Job? = null
    var mScannerView: ZBarScannerView? = null
    /**
     * True while the camera preview is showing; onPause stops the camera without clearing it, so
     * onResume can restart it.
     */
    var scanner: Boolean = false
    /**
     * Substring matched with LIKE against barcode and name; set by the search box and by a
     * successful scan.
     */
    var search: String = ""
    /**
     * Amount filter applied row by row in getDataList: 0 keeps every product, 1 keeps only amounts
     * above zero, 2 only amounts below zero, 3 only amounts exactly zero.
     */
    private var type: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_inventory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pads the app bar by the status bar height so the toolbar is drawn below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
            .setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        baseActivity!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        @SuppressLint("SetTextI18n") val title = view.findViewById<TextView>(R.id.toolbar_title)
        title.text = "موجودی کالا"

        // A view can have only one parent, so the scanner view is removed from the old view tree
        // before it is added to the new content frame; addView would throw otherwise.
        if (mScannerView?.parent != null)
            (mScannerView?.parent as ViewGroup).removeView(mScannerView)

        if (mScannerView != null) view.findViewById<FrameLayout>(R.id.content_frame)
            .addView(mScannerView)

        view.findViewById<ImageButton>(R.id.btn_filters)
            .setOnClickListener { showDialogFilter() }

        // This toolbar button and a button in the list's leading row both flip `hide`; getData
        // then reloads and swaps this button's icon to match.
        view.findViewById<ImageButton>(R.id.btn_hide_shows).setOnClickListener {
            hide = !hide
            getData(true)
        }

        view.findViewById<ClearableEditText>(R.id.txt_search)
            .addTextChangedListener(object : TextWatcher {
                // Fires on every edit, including programmatic clears, so closing the search bar
                // also resets `search` and reloads.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    search = s!!.toString().trim()

                    getData(true)
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {}
            })

        view.findViewById<ImageButton>(R.id.btn_scanner).setOnClickListener {
            val permissionHandler = PermissionHandler()
            // The scanner toggles only after camera permission is granted; a denial shows an error
            // toast and leaves `scanner` unchanged.
            permissionHandler.checkPermission(
                requireActivity(),
                arrayOf(Manifest.permission.CAMERA),
                object : PermissionHandler.OnPermissionResponse {
                    override fun onPermissionGranted() {
                        // A second tap closes the scanner: stop the camera, hide the frame, clear
                        // the flag. A first tap registers this fragment as the result handler
                        // before starting the camera, then shows the frame and hides the keyboard.
                        if (scanner) {
                            mScannerView?.stopCamera()
                            val content =
                                view.findViewById<FrameLayout>(R.id.content_frame)
                            content.visibility = View.GONE
                            scanner = false
                        } else {
                            mScannerView?.setResultHandler(this@InventoryFragment)
                            mScannerView?.startCamera()
                            scanner = true
                            val content =
                                view.findViewById<FrameLayout>(R.id.content_frame)
                            content.visibility = View.VISIBLE
                            hideSoftInput()
                        }
                    }

                    override fun onPermissionDenied() {
                        MDToast.makeText(
                            context,
                            "برای استفاده از بارکدخوان باید به برنامه دسترسی دوربین داده شود",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_ERROR
                        ).show()
                    }
                })
        }

        // Each radio button stores its code in `type`, reloads and closes the dialog;
        // showDialogFilter checks the same button when the dialog is opened again.
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).setOnClickListener {
            type = 0;
            getData(true)
            dialogFilter.dismiss()
        }

        dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_positive)
            .setOnClickListener {
                type = 1;
                getData(true)
                dialogFilter.dismiss()
            }

        dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_negative)
            .setOnClickListener {
                type = 2;
                getData(true)
                dialogFilter.dismiss()
            }

        dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_zero)
            .setOnClickListener {
                type = 3;
                getData(true)
                dialogFilter.dismiss()
            }

        // Only children of rows with view type 2 react here; getDataList always puts such a row
        // first, built with 2 as its first argument.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (adapter.getItemViewType(position) == 2) when (view.id) {
                R.id.btn_hide_show -> {
                    hide = !hide
                    getData(true)
                }
                R.id.btn_filter -> showDialogFilter()
            }
        }

        view.findViewById<RecyclerView>(R.id.recycler_view_cat).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_view_cat).adapter = mAdapterCat
        // A chip tap stores the chip's id, reloads the products and redraws the whole chip strip.
        mAdapterCat.setOnItemClickListener { adapter, _, position ->
            groupId = (adapter.getItem(position) as CatItems).id
            getData(true)
            adapter.notifyDataSetChanged()
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(context)
        // The divider is registered for view type 1, the product rows.
        val decoration = ItemDecorations.vertical(context)
            .type(1, R.drawable.item_decorator)
            .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(decoration)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Only view type 1 rows open a product view; a tap on the leading row does nothing here.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val items: InventoryItems = adapter.getItem(position) as InventoryItems
            if (adapter.getItemViewType(position) == 1)
                mFragmentNavigation!!.pushFragment(
                    ProductViewFragment.newInstance(
                        items.id
                    )
                )
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels the running load and releases the camera; `scanner` keeps its value for
        // onResume.
        mainJob?.cancel()
        if (scanner) mScannerView?.stopCamera()
    }

    override fun onResume() {
        super.onResume()

        if (scanner) {
            // The handler is set again before startCamera, the same order the scanner button uses.
            mScannerView?.setResultHandler(this)
            mScannerView?.startCamera()
        }
        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // Both loaders touch views through the adapters and requireView, so no load runs while the
        // view is absent.
        if (view == null) return

        // Categories load synchronously on the calling thread; products load asynchronously
        // through getData.
        getCat()
        getData(progress)
    }

    private fun getCat() {
        // Builds the chip list with an id-0 "all" entry first, then groups of group_Type 1 in
        // descending group_Id order. With a null or empty cursor, only the "all" entry remains.
        val items: MutableList<CatItems> = ArrayList()
        val cat = CatItems(0, "همه")
        items.add(cat)

        val cursor = BaseActivity.db?.rawQuery(
            "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 1 ORDER BY `group_Id` DESC",
            null
        )
        if (cursor != null && cursor.count > 0) if (cursor.moveToFirst()) do {
            val products = CatItems(
                cursor.getLong(cursor.getColumnIndex("group_Id")),
                cursor.getString(cursor.getColumnIndex("group_Name"))
            )
            items.add(products)
        } while (cursor.moveToNext())
        cursor?.close()

        mAdapterCat.setNewInstance(items)
    }

    private fun showDialogFilter() {
        // A value outside 0..3 checks no button, so the dialog keeps whatever was checked before.
        when (type) {
            0 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked = true
            }
            1 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_positive)
                    .isChecked = true
            }
            2 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_negative)
                    .isChecked = true
            }
            3 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_zero)
                    .isChecked = true

            }
        }
        dialogFilter.show()
    }

    @SuppressLint("Range")
    private suspend fun getDataList(): MutableList<InventoryItems> = withContext(Dispatchers.Default) {
        val preferences = baseActivity!!.helper!!.getPreferences("FinancialWarehouseEvaluationMethod")
        val items: MutableList<InventoryItems> = ArrayList()

        var query: String

        // Preference "1" or "2" uses the running-total query below; any other value uses an
        // average: total incoming net value minus the average net unit price times the outgoing
        // amount, or 0 when nothing came in. Example: 2 units at 100 and 2 at 200 in, 1 out: 600 −
        // 150 × 1 = 450. The net unit price is cart_UnitPrice minus cart_DiscountPrice /
        // cart_Amount, truncated to an integer.
        if (preferences == "1" || preferences == "2") {
            // OrderedIn numbers each product's incoming rows by time, oldest first for "1" and
            // newest first for "2". RunningTotals walks them recursively, keeping the cumulative
            // Total and the PrevTotal before each row. Remain treats outgoing stock as used from
            // the first rows and values what is left. Example: rows of 5, 3 and 4 units with 6
            // out: row one (Total 5) is used up; row two keeps 8 − 6 = 2; row three (PrevTotal 8 >
            // 6) keeps all 4; value = 2 × price2 + 4 × price3.
            query = StringBuilder()
                .append("WITH `OrderedIn` AS (SELECT `cart_ProductId`,\n")
                .append("`cart_Amount`,\n")
                .append("`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER) AS `cart_UnitPrice`,\n")
                .append("row_number()\n")
                .append("OVER (PARTITION BY `cart_ProductId` ORDER BY `cart_Time` ")
                .append(if (preferences == "1") "ASC" else "DESC").append(", `cart_Id` ")
                .append(if (preferences == "1") "ASC" else "DESC").append(") AS `row_num`\n")
                .append("FROM `tbl_Cart`\n")
                .append("WHERE `cart_Type` IN (1, 2, 3)\n")
                .append("AND `cart_CartsId` IS NULL\n")
                .append(")\n")
                .append(", `RunningTotals` AS (SELECT `cart_ProductId`,\n")
                .append("`cart_Amount`,\n")
                .append("`cart_UnitPrice`,\n")
                .append("`cart_Amount` AS `Total`,\n")
                .append("0 AS `PrevTotal`,\n")
                .append("`row_num`\n")
                .append("FROM `OrderedIn`\n")
                .append("WHERE `row_num` = 1\n")
                .append("UNION ALL\n")
                .append("SELECT `rt`.`cart_ProductId`,\n")
                .append("`oi`.`cart_Amount`,\n")
                .append("`oi`.`cart_UnitPrice`,\n")
                .append("`rt`.`Total` + `oi`.`cart_Amount`,\n")
                .append("`rt`.`Total`,\n")
                .append("`oi`.`row_num`\n")
                .append("FROM `RunningTotals` `rt`\n")
                .append("INNER JOIN `OrderedIn` `oi` ON `rt`.`cart_ProductId` = `oi`.`cart_ProductId` AND\n")
                .append("`rt`.`row_num` = `oi`.`row_num` - 1)\n")
                .append(", `TotalOut` AS (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) AS `cart_Amount`\n")
                .append("FROM `tbl_Cart`\n")
                .append("WHERE `cart_Type` IN (4, 5, 6)\n")
                .append("AND `cart_CartsId` IS NULL\n")
                .append("GROUP BY `cart_ProductId`\n")
                .append("ORDER BY `cart_Time`, `cart_Id`\n")
                .append(")\n")
                .append(", `Remain` AS (SELECT `rt`.`cart_ProductId` AS `id`,\n")
                .append("SUM(CASE\n")
                .append("WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`\n")
                .append("ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END) AS `amount`,\n")
                .append("SUM(CASE\n")
                .append("WHEN `PrevTotal` > coalesce(`out`.`cart_Amount`, 0) THEN `rt`.`cart_Amount`\n")
                .append("ELSE `rt`.`Total` - coalesce(`out`.`cart_Amount`, 0) END * `cart_UnitPrice`) AS `price`\n")
                .append("FROM `RunningTotals` `rt`\n")
                .append("LEFT JOIN `TotalOut` `out` ON `rt`.`cart_ProductId` = `out`.`cart_ProductId`\n")
                .append("WHERE `rt`.`Total` > coalesce(`out`.`cart_Amount`, 0)\n")
                .append("GROUP BY `rt`.`cart_ProductId`)")
                .append(", `Amount` AS (SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0) AS `amount`\n")
                .append("FROM `tbl_Products` `product`\n")
                .append("LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`\n")
                .append("FROM `tbl_Cart`\n")
                .append("WHERE `cart_Type` IN (1, 2, 3)\n")
                .append("AND `cart_CartsId` IS NULL\n")
                .append("GROUP BY `cart_ProductId`) `input`\n")
                .append("ON `input`.`cart_ProductId` = `product`.`product_Id`\n")
                .append("LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`\n")
                .append("FROM `tbl_Cart`\n")
                .append("WHERE `cart_Type` IN (4, 5, 6)\n")
                .append("AND `cart_CartsId` IS NULL\n")
                .append("GROUP BY `cart_ProductId`) `output`\n")
                .append("ON `output`.`cart_ProductId` = `product`.`product_Id`\n")
                .append(")\n")
                .append("SELECT `product`.`product_Id`, `product`.`product_Name`,\n")
                .append("`product`.`product_MainUnit`,\n")
                .append("`Amount`.`amount`,\n")
                .append("ifnull(`Remain`.`price`, 0)\n")
                .append("FROM `tbl_Products` `product`\n")
                .append("LEFT JOIN `Remain` ON `Remain`.`id` = `product`.`product_Id`\n")
                .append("LEFT JOIN `Amount` ON `Amount`.`id` = `product`.`product_Id`\n")
                .append("WHERE `product`.`product_Type` = 1")
                .toString()
        } else query =
            "SELECT `product`.`product_Id`,\n`product`.`product_Name`,\n`product`.`product_MainUnit`,\n`total_amount`.`amount` ,CASE WHEN `input`.`sum_amount` > 0 THEN ifnull(`input_price`.`total_price`, 0) - (ifnull(`input_avg`.`total_avg`, 0) * ifnull(`output`.`sum_amount`, 0)) ELSE 0 END\n" +
                    "FROM `tbl_Products` `product`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *\n" +
                    "`cart_Amount` as INTEGER)), 0) / ifnull(sum(`cart_Amount`), 0) `total_avg`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `input_avg`\n" +
                    "ON `input_avg`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(cast((`cart_UnitPrice` - cast(`cart_DiscountPrice` / `cart_Amount` as INTEGER)) *\n" +
                    "`cart_Amount` as INTEGER)), 0) `total_price`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `input_price`\n" +
                    "ON `input_price`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(`cart_Amount`), 0) `sum_amount`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (4, 5, 6)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `output`\n" +
                    "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`,\n" +
                    "ifnull(sum(`cart_Amount`), 0) `sum_amount`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (1,2,3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `input`\n" +
                    "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN(SELECT `product`.`product_Id` `id`, ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0) AS `amount`\n" +
                    "FROM `tbl_Products` `product`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (1, 2, 3)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `input`\n" +
                    "ON `input`.`cart_ProductId` = `product`.`product_Id`\n" +
                    "LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out`\n" +
                    "FROM `tbl_Cart`\n" +
                    "WHERE `cart_Type` IN (4, 5, 6)\n" +
                    "AND `cart_CartsId` IS NULL\n" +
                    "GROUP BY `cart_ProductId`) `output`\n" +
                    "ON `output`.`cart_ProductId` = `product`.`product_Id`\n" +
                    ") `total_amount` ON `total_amount`.`id` = `product`.`product_Id`\n" +
                    "WHere `product`.`product_Type` = 1\n"
        // Both base queries end in the product_Type = 1 WHERE clause, so these filters join with
        // AND; a change to either query must keep that ending. Both placeholders get `search`
        // wrapped in %, which matches it anywhere in the barcode or the name.
        query += " AND (`product`.`product_Barcode` LIKE ? OR `product`.`product_Name` LIKE ?)"

        // groupId is a Long, so it is written into the SQL instead of being bound.
        if (groupId > 0) query += " AND `product`.`product_GroupId` = $groupId"
        // With hide false, rows with product_Hide = 1 are dropped; with hide true, no condition is
        // added.
        if (!hide) query += " AND `product`.`product_Hide` <> 1"

        // Pinned products come first, then higher product ids.
        query += " ORDER BY `product`.`product_Pin` DESC, `product`.`product_Id` DESC;"

        val cursor = BaseActivity.db?.rawQuery(query, arrayOf("%$search%", "%$search%"))
        // Added before any product row, so the list always has at least one row; getData treats a
        // count of 1 as no results.
        items.add(InventoryItems(2, 0, "", 0.0, "", 0))
        if (cursor != null && cursor.count > 0) if (cursor.moveToFirst()) do {
            // Once this run's job is cancelled, the loop keeps moving the cursor but adds
            // nothing. A stale run therefore ends quickly with only the header.
            if (!isActive) continue

            // A negative stock value is shown as 0; the amount in column 3 is kept as it is, so
            // the negative-amount filter still finds those products.
            var sum = cursor.getLong(4)
            if (sum < 0) sum = 0
            // The amount filter runs here, not in SQL, so every row that matches the query is read
            // and only rows fitting `type` are kept.
            when (type) {
                0 -> items.add(
                    InventoryItems(
                        1,
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getDouble(3),
                        cursor.getString(2),
                        sum
                    )
                )
                1 -> if (cursor.getDouble(3) > 0) items.add(
                    InventoryItems(
                        1,
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getDouble(3),
                        cursor.getString(2),
                        sum
                    )
                )
                2 -> if (cursor.getDouble(3) < 0) items.add(
                    InventoryItems(
                        1,
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getDouble(3),
                        cursor.getString(2),
                        sum
                    )
                )
                3 -> if (cursor.getDouble(3) == 0.0) items.add(
                    InventoryItems(
                        1,
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getDouble(3),
                        cursor.getString(2),
                        sum
                    )
                )
            }
        } while (cursor.moveToNext())
        cursor?.close()

        items
    }

    fun getData(progress: Boolean) {
        // The loading view is shown only when the caller asks for it, but it is hidden after every
        // bind.
        if (progress) requireView().findViewById<LinearLayout>(R.id.loading_view).visibility =
            View.VISIBLE

        // Each call cancels the previous job, starts a new one and overwrites `mainJob`, so onPause
        // cancels only the latest one. The query runs on Dispatchers.Default through getDataList,
        // while the UI updates run on the main thread.
        mainJob?.cancel()
        mainJob = MainScope().launch {
            // getDataList reads `type`, `search`, `groupId` and `hide` when it runs, so those
            // values decide the rows.
            val items: MutableList<InventoryItems> = getDataList()

            // The view may have been destroyed while the query ran; binding is skipped then.
            if (view == null) return@launch

            mAdapter.setNewInstance(items)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

            if (hide)
                requireView().findViewById<ImageButton>(R.id.btn_hide_shows)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_visibility_off_24dp
                        )
                    )
            else
                requireView().findViewById<ImageButton>(R.id.btn_hide_shows)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_visibility_24dp
                        )
                    )

            // A count of 1 means only the leading row is present, so no product matched.
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility =
                    View.GONE
            }

            // Called last, after the list and empty state are set, with the same progress flag.
            onLoadFromServer(progress)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)

        // Kept for the search and back handling, which change item 0's icon and title; those paths
        // need this method to have run first.
        this.menu = menu

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Plays a beep, then checks for an exact barcode match. On a hit, the barcode goes straight
     * into `search` and the list reloads, while the search box text stays unchanged. On a miss,
     * the search bar opens and an error toast is shown. In both cases the camera stops, the frame
     * is hidden and scanner mode ends.
     */
    override fun handleResult(rawResult: Result?) {
        MediaPlayer.create(context, R.raw.beep).start()
        val contents = rawResult!!.contents
        if (getExistBarcode(contents)) {
            search = contents
            getData(true)
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.linear_search).visibility =
                View.VISIBLE
            MDToast.makeText(
                context,
                "کالایی با بارکد وارد شده یافت نشد",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_ERROR
            ).show()
        }
        mScannerView?.stopCamera()
        val content =
            requireView().findViewById<FrameLayout>(R.id.content_frame)
        content.visibility = View.GONE
        scanner = false
    }

    @SuppressLint("Recycle")
    private fun getExistBarcode(barcode: String): Boolean {
        var exist = false
        val sql = "SELECT * FROM `tbl_Products` WHERE `product_Barcode` = ?"

        val cursor = BaseActivity.db?.rawQuery(sql, arrayOf(barcode))
        if (cursor != null && cursor.count > 0) exist = true
        cursor?.close()

        return exist
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Switches between the chip strip and the search bar and swaps item 0's icon and title
            // to match. Opening the bar shows the keyboard; closing it hides the keyboard and
            // clears the box.
            R.id.action_search -> {
                val linear: RecyclerView =
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_cat)
                if (linear.visibility == View.VISIBLE) {
                    linear.visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.linear_search).visibility =
                        View.VISIBLE
                    menu.getItem(0).setIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_category_outline_24dp
                        )
                    )
                    menu.getItem(0).setTitle(R.string.groups)
                    showSoftInput(requireView().findViewById(R.id.txt_search))
                } else {
                    linear.visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.linear_search).visibility =
                        View.GONE
                    menu.getItem(0).setIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_toolbar_search
                        )
                    )
                    menu.getItem(0).setTitle(R.string.search)
                    hideSoftInput()
                    val editText =
                        requireView().findViewById<ClearableEditText>(R.id.txt_search)
                    // Clearing a non-empty box fires the text watcher, which resets `search` and
                    // reloads; an empty box is left alone.
                    if (editText.text.toString().isNotEmpty()) editText.text?.clear()
                }
            }
            // Closes layers in order: the scanner if it is open, otherwise the search bar if it is
            // visible, otherwise this fragment is popped.
            android.R.id.home -> {
                if (scanner) {
                    mScannerView?.stopCamera()
                    val content =
                        requireView().findViewById<FrameLayout>(R.id.content_frame)
                    content.visibility = View.GONE
                    scanner = false
                    return true
                }

                val linear: LinearLayout =
                    requireView().findViewById<LinearLayout>(R.id.linear_search)
                if (linear.visibility == View.VISIBLE) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                        View.VISIBLE
                    linear.visibility = View.GONE
                    menu.getItem(0).setIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_toolbar_search
                        )
                    )
                    menu.getItem(0).setTitle(R.string.search)
                    hideSoftInput()
                    val editText =
                        requireView().findViewById<ClearableEditText>(R.id.txt_search)
                    if (editText.text.toString().isNotEmpty()) editText.text?.clear()
                    return true
                }
                mFragmentNavigation!!.popFragment()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Same order as the toolbar home button: scanner first, then the search bar; either one
     * returns false, and otherwise the call goes to BaseFragment.
     */
    override fun onBackPressed(): Boolean {
        if (scanner) {
            mScannerView?.stopCamera()
            val content =
                requireView().findViewById<FrameLayout>(R.id.content_frame)
            content.visibility = View.GONE
            scanner = false
            return false
        }

        val linear: LinearLayout =
            requireView().findViewById<LinearLayout>(R.id.linear_search)
        if (linear.visibility == View.VISIBLE) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                View.VISIBLE
            linear.visibility = View.GONE
            menu.getItem(0)
                .setIcon(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_toolbar_search
                    )
                )
            menu.getItem(0).setTitle(R.string.search)
            hideSoftInput()
            val editText =
                requireView().findViewById<ClearableEditText>(R.id.txt_search)
            if (editText.text.toString().isNotEmpty()) editText.text?.clear()
            return false
        }
        return super.onBackPressed()
    }

    companion object {
        /**
         * Sets an empty arguments bundle; this fragment reads no arguments.
         */
        fun newInstance(): InventoryFragment {
            val args = Bundle()
            val fragment = InventoryFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
