/*
 * Lists products and services from the local SQLite database, with group, search, type, stock and
 * hidden filters, and offers a barcode scanner and a first-inventory dialog in balance mode. The
 * views feed shared fields such as search, groupId, type and hide. Each change calls getData,
 * which cancels the running load and starts a coroutine where getDataList builds and runs the
 * query off the main thread. The result then replaces the adapter contents. Filter and
 * first-inventory dialogs are built in onAttach and reused, so onAttach must run before
 * onViewCreated wires their views. The scanner view is created in onCreate and re-attached to each
 * new layout.
 */
package com.finance.ino.product.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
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

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.CatItems
import com.finance.ino.items.ProductItems
import com.finance.ino.product.adapter.GroupAdapter
import com.finance.ino.product.adapter.ProductAdapter
import com.finance.ino.utils.Constants
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.materialdesigntoast.MDToast
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.ArrayList

import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

/**
 * The fragment is also the scanner's result handler, so handleResult receives every decoded
 * barcode while the camera runs.
 */
class ProductFragment : BaseFragment(), ZBarScannerView.ResultHandler {
    /**
     * Trimmed search text, bound twice as a LIKE pattern in getDataList so it matches barcode or
     * name.
     */
    var search: String = ""
    /**
     * Selected product group; 0 is the "all" chip that getCat puts first and adds no group
     * condition to the query.
     */
    var groupId: Long = 0
    /**
     * When false, products with product_Hide = 1 are left out of the list; the two hide/show
     * buttons flip it and reload.
     */
    var hide: Boolean = false
    /**
     * Balance mode, set from the "balance" argument; it swaps the stock query and makes row clicks
     * open the first-inventory dialog.
     */
    var balance: Boolean = false
    /**
     * Filter code shared by the filter dialog and getDataList: 0 all, 1 product_Type 1, 2
     * product_Type 2, 3 product_Type 1 with stock above 0, 4 product_Type 1 with stock at or below
     * 0.
     */
    private var type: Int = 0
    /**
     * Request code passed to the calculator fragment and matched again in onActivityResult to set
     * the unit price.
     */
    private val requestPrice = 1
    /**
     * Kept from onCreateOptionsMenu so the search toggles can swap the icon and title of item 0.
     */
    private lateinit var menu: Menu
    private lateinit var mAdapterGroup: GroupAdapter
    private lateinit var mAdapter: ProductAdapter
    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    /**
     * Current list load; it is cancelled before every new load and on pause, and getDataList stops
     * adding rows once it is cancelled.
     */
    private var mainJob: Job? = null
    /**
     * Product whose first-inventory row the dialog is showing, set by showDialogFirst before the
     * row is loaded.
     */
    internal var firstId: Long = 0
    /**
     * True when getProductFirst found a type-1 cart row for firstId; false after it reset the
     * dialog to empty fields.
     */
    internal var hasFirst = false
    internal lateinit var dialogFirst: AlertDialog
    internal lateinit var dialogViewFirst: View
    /**
     * True while the camera preview is open; pause, resume, back and home all check it before
     * acting on the scanner.
     */
    internal var scanner: Boolean = false
    /**
     * Created once per fragment in onCreate, so it outlives the layout and has to be moved into
     * each new content_frame.
     */
    internal var mScannerView: ZBarScannerView? = null

    companion object {
        /**
         * The flag travels in the arguments bundle and is read in onViewCreated, where it also
         * forces type to 1.
         */
        fun newInstance(balance: Boolean): ProductFragment {
            val fragment = ProductFragment()
            val bundle = Bundle()
            bundle.putBoolean("balance", balance)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Builds both dialogs and both adapters here, before any layout exists, so onViewCreated can
     * wire dialog views and attach adapters that start with no data.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)

        val builderFilter = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_product, null)
        builderFilter.setView(dialogViewFilter)
        dialogFilter = builderFilter.create()

        val builderFirst = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFirst =
            View.inflate(context, R.layout.dialog_first_product_balance, null)
        builderFirst.setView(dialogViewFirst)
        dialogFirst = builderFirst.create()

        // Both adapters get this fragment, so they can call back into it; the list data comes
        // later through setNewInstance.
        mAdapterGroup = GroupAdapter(null, context, this)
        mAdapter = ProductAdapter(null, context, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here rather than in onViewCreated, so a recreated layout reuses the same scanner
        // view.
        mScannerView = ZBarScannerView(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product, container, false)
    }

    /**
     * Sets up the toolbar, lists, listeners and dialog views; it does not load data, which is left
     * to onResume and onLoadData.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the app bar below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(
            0,
            baseActivity!!.statusBarHeight,
            0,
            0
        )

        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "کالا ها و خدمات"

        // A view can have only one parent, and addView throws if the scanner view still sits in an
        // earlier layout, so it is detached first.
        if (mScannerView?.parent != null) {
            val parent = mScannerView?.parent as ViewGroup
            parent.removeView(mScannerView)
        }
        if (mScannerView != null) {
            view.findViewById<FrameLayout>(R.id.content_frame).addView(mScannerView)
        }

        // Scrolling down (dy > 0) hides the keyboard and the add button; scrolling up (dy < 0)
        // shows the button again, and dy of 0 changes nothing.
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    hideSoftInput()
                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown) {
                        view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                    }
                } else if (dy < 0) {
                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden) {
                        view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                    }
                }
            }
        })

        view.findViewById<ImageButton>(R.id.btn_filters).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                showDialogFilter()
            }
        })

        // Toolbar copy of the hide/show button that the header row also has; both flip hide and
        // reload with the spinner.
        view.findViewById<ImageButton>(R.id.btn_hide_shows).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                hide = !hide
                getData(true)
            }
        })

        // In balance mode the title changes, the scanner button is hidden and the filter starts at
        // type 1, so services are left out from the first load.
        if (requireArguments().getBoolean("balance", false)) {
            balance = true
            view.findViewById<TextView>(R.id.toolbar_title).text = "موجودی کالاها"
            view.findViewById<ImageButton>(R.id.btn_scanner).visibility = View.GONE
            type = 1
        }

        view.findViewById<ClearableEditText>(R.id.txt_search).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Each keystroke reloads the list; getData cancels the load started by the previous
            // keystroke, so only the last text reaches the adapter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                search = s!!.toString().trim()
                getData(true)
            }
        })

        view.findViewById<ImageButton>(R.id.btn_scanner)
            .setOnClickListener(
                ScannerClick(
                    this,
                    view
                )
            )

        view.findViewById<RecyclerView>(R.id.recycler_view_cat).setLayoutManager(
            LinearLayoutManager(
                context,
                RecyclerView.HORIZONTAL,
                false
            )
        )
        view.findViewById<RecyclerView>(R.id.recycler_view_cat).adapter = mAdapterGroup
        // A chip tap sets groupId from the clicked CatItems and reloads; the "all" chip has id 0
        // and clears the group condition.
        mAdapterGroup.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, _, position: Int ->
            val items = adapter.getItem(position) as CatItems
            groupId = items.id
            getData(true)
            adapter.notifyDataSetChanged()
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(
            LinearLayoutManager(
                context
            )
        )

        // Vertical decoration that uses the start-inset drawable for rows of view type 1, the
        // product rows.
        val mMarginDecoration =
            ItemDecorations.vertical(context)
                .type(
                    1,
                    R.drawable.item_decorator_start_70dp
                )
                .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(mMarginDecoration)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Only product rows (view type 1) react; the header row of view type 2 is ignored here.
        mAdapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, _, position: Int ->
            val items = adapter.getItem(position) as ProductItems
            if (adapter.getItemViewType(position) == 1) {
                // Balance mode edits the product's first inventory in the dialog; otherwise the
                // product details screen is pushed.
                if (balance) {
                    showDialogFirst(items.id)
                } else {
                    mFragmentNavigation!!.pushFragment(
                        ProductViewFragment.newInstance(
                            items.id
                        )
                    )
                }
            }
        }

        // Long clicks go to ProductFragmentLongClickListener, which can reach edit and delete
        // through this fragment.
        mAdapter.setOnItemLongClickListener(ProductFragmentLongClickListener(this))

        // Child clicks only count on the header row (view type 2), whose filter and hide buttons
        // mirror the toolbar buttons.
        mAdapter.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            if (adapter.getItemViewType(position) == 2) {
                when (view.id) {
                    R.id.btn_filter -> {
                        showDialogFilter()
                    }

                    R.id.btn_hide_show -> {
                        hide = !hide
                        getData(true)
                    }
                }
            }
        }

        // Opens the product form in FragmentActivity with edit_id 0; edit passes the real id
        // through the same extras.
        view.findViewById<FloatingActionButton>(R.id.fab_add)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(context, FragmentActivity::class.java)
                    intent.putExtra("FragmentName", "OperationProductFragment")
                    intent.putExtra("edit_id", 0)
                    requireActivity().startActivity(intent)
                }
            })

        // Each radio button sets its type code, reloads with the spinner and closes the dialog;
        // showDialogFilter checks the button that matches type before showing.
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_all)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    type = 0
                    getData(true)
                    dialogFilter.dismiss()
                }
            })

        dialogViewFilter.findViewById<RadioButton>(R.id.radio_product)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    type = 1
                    getData(true)
                    dialogFilter.dismiss()
                }
            })

        dialogViewFilter.findViewById<RadioButton>(R.id.radio_serve)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    type = 2
                    getData(true)
                    dialogFilter.dismiss()
                }
            })

        dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_available)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    type = 3
                    getData(true)
                    dialogFilter.dismiss()
                }
            })

        dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_unavailable)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    type = 4
                    getData(true)
                    dialogFilter.dismiss()
                }
            })

        dialogViewFirst.findViewById<LinearLayout>(R.id.linear_price)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Only the digits of the shown price go to the calculator; for "1,500" it
                    // receives "1500". The result comes back to onActivityResult under
                    // requestPrice.
                    startForResult(
                        CalculatorFragment.newInstance(
                            dialogViewFirst.findViewById<TextView>(R.id.tv_price).text.toString()
                                .replace(
                                    "\\D+".toRegex(),
                                    ""
                                ).trim(), "مبلغ واحد"
                        ), requestPrice
                    )
                }
            })

        // Delete and done are handled by separate listener classes that work on this fragment's
        // firstId and dialog fields.
        dialogViewFirst.findViewById<DrawMeButton>(R.id.btn_delete_inventory)
            .setOnClickListener(FirstInventoryDeleteClick(this))

        dialogViewFirst.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener(
            FirstInventorySetClick(
                this
            )
        )

        dialogViewFirst.findViewById<DrawMeButton>(R.id.btn_cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialogFirst.dismiss()
                }
            })

        // Recomputes the dialog total on each edit of the amount, using the unit price shown in
        // tv_price.
        dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // A blank amount counts as 0. Text that is not a number also counts as 0 here.
                    val amount: Double =
                        if (s!!.toString().isBlank()) 0.0 else s.toString().trim().toDoubleOrNull() ?: 0.0

                    // The placeholder string R.string.set means no price yet and counts as 0;
                    // otherwise every non-digit is stripped, so a shown "2,000" gives "2000".
                    val unitPrice: String =
                        if (dialogViewFirst.findViewById<TextView>(R.id.tv_price).text.toString()
                                .trim() == getString(
                                R.string.set
                            )
                        ) "0" else dialogViewFirst.findViewById<TextView>(R.id.tv_price).text.toString()
                            .replace(
                                "\\D+".toRegex(),
                                ""
                            ).trim()

                    // The total is rounded down to a whole amount: 2.5 units at 1999 give 4997.5,
                    // stored as 4997.
                    val sum = floor(amount * unitPrice.toLong()).toLong()

                    dialogViewFirst.findViewById<DrawMeTextView>(R.id.tv_total).text =
                        "قیمت کل : ${baseActivity!!.currency!!.getMoneyText(sum, true, false, false)}"

                }
            })
    }

    /**
     * Cancelling mainJob makes a load still in progress drop its rows, and the camera is released
     * while the screen is not visible.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
        if (scanner)
            mScannerView?.stopCamera()
    }

    /**
     * Restarts the camera only if the scanner was open at pause, then asks the base fragment to
     * load data.
     */
    override fun onResume() {
        super.onResume()
        if (scanner) {
            mScannerView?.setResultHandler(this)
            mScannerView?.startCamera()
        }
        getLoadData()
    }

    /**
     * Returns early when no layout exists, because getCat and getData both touch views; otherwise
     * groups and then products are reloaded.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if (view == null) return
        getCat()
        getData(progress)
    }


    /**
     * Reads the dialog amount by the same rules as the amount watcher; blank, non-numeric or 0
     * input shows an error on input_amount, moves focus there and returns false.
     */
    internal fun validateAmount(): Boolean {
        val amount: Double =
            if (dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).text.toString()
                    .isBlank()
            ) 0.0 else dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).text.toString()
                .trim().toDoubleOrNull() ?: 0.0
        if (amount == 0.0) {
            dialogViewFirst.findViewById<TextInputLayout>(R.id.input_amount).error =
                baseActivity!!.errorSpan("تعداد را وارد کنید")
            dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).requestFocus()
            return false
        } else {
            dialogViewFirst.findViewById<TextInputLayout>(R.id.input_amount).isErrorEnabled =
                false
            return true
        }
    }

    /**
     * Checks the radio button for the current type before showing; types outside 0 to 4 leave
     * every button as it was.
     */
    private fun showDialogFilter() {
        when (type) {
            0 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked = true
            }
            1 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_product).isChecked = true
            }
            2 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_serve).isChecked = true
            }
            3 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_available).isChecked =
                    true
            }
            4 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_unavailable).isChecked =
                    true
            }
        }
        dialogFilter.show()
    }

    /**
     * Stores the product, clears an old amount error, then fills the dialog from the database
     * before showing it.
     */
    private fun showDialogFirst(productId: Long) {
        firstId = productId
        dialogViewFirst.findViewById<TextInputLayout>(R.id.input_amount).isErrorEnabled = false
        getProductFirst()
        dialogFirst.show()
    }

    /**
     * Fills the dialog from the product's type-1 cart row: amount, formatted unit price and total,
     * and sets hasFirst to say whether such a row exists.
     */
    private fun getProductFirst() {
        dialogViewFirst.findViewById<TextView>(R.id.tv_title).text =
            baseActivity!!.helper!!.getProductName(firstId)
        val sql = "SELECT * FROM `tbl_Cart` WHERE `cart_type` = 1 AND `cart_ProductId` = $firstId"
        var cursor: Cursor? = null
        if (BaseActivity.db != null)
            cursor = BaseActivity.db!!.rawQuery(sql, null)
        // The loop writes every matching row into the same fields, so with more than one row the
        // last row's values remain.
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).setText(
                        baseActivity!!.currency!!.getDecimalNum(
                            cursor.getDouble(
                                cursor.getColumnIndex("cart_Amount")
                            )
                        )
                    )
                    dialogViewFirst.findViewById<TextView>(R.id.tv_price).text =
                        baseActivity!!.currency!!.getMoneyText(
                            cursor.getLong(cursor.getColumnIndex("cart_UnitPrice")),
                            true,
                            false,
                            false
                        )
                    // Same rounding as the amount watcher: amount 3 at unit price 1200 gives a
                    // total of 3600.
                    val sum = floor(
                        cursor.getDouble(cursor.getColumnIndex("cart_Amount")) *
                                cursor.getLong(cursor.getColumnIndex("cart_UnitPrice"))
                    ).toLong()
                    dialogViewFirst.findViewById<DrawMeTextView>(R.id.tv_total).text =
                        "قیمت کل : ${baseActivity!!.currency!!.getMoneyText(sum, true, false, false)}"
                    cursor.moveToNext()
                }
            }
            hasFirst = true
        } else {
            // With no row, the dialog resets to an empty amount, the placeholder price and a total
            // of 0, which the watcher and onActivityResult treat as no price.
            dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).text?.clear()
            dialogViewFirst.findViewById<TextView>(R.id.tv_price).text =
                getString(R.string.set)
            dialogViewFirst.findViewById<DrawMeTextView>(R.id.tv_total).text =
                "قیمت کل : ${baseActivity!!.currency!!.getMoneyText(0, true, false, false)}"
            hasFirst = false
        }
        cursor?.close()
    }

    /**
     * Rebuilds the group chips each load; the first chip always has id 0 and stands for all
     * groups.
     */
    private fun getCat() {
        val items = ArrayList<CatItems>()
        items.add(CatItems(0, "همه"))
        // Only groups of type 1 are listed, newest id first, after the "all" chip.
        val sql = "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 1 ORDER BY `group_Id` DESC"
        var cursorGroup: Cursor? = null
        if (BaseActivity.db != null)
            cursorGroup = BaseActivity.db!!.rawQuery(sql, null)
        if (cursorGroup != null) {
            if (cursorGroup.count > 0) {
                if (cursorGroup.moveToFirst()) {
                    while (!cursorGroup.isAfterLast) {
                        items.add(
                            CatItems(
                                cursorGroup.getLong(cursorGroup.getColumnIndex("group_Id")),
                                cursorGroup.getString(cursorGroup.getColumnIndex("group_Name"))
                            )
                        )
                        cursorGroup.moveToNext()
                    }
                }
            }
            cursorGroup.close()
        }
        mAdapterGroup.setNewInstance(items)
    }

    /**
     * Runs the product query on Dispatchers.Default and returns a list whose first element is
     * always the header row.
     */
    internal suspend fun getDataList(): MutableList<ProductItems> {
        return withContext(Dispatchers.Default) {
            val items = ArrayList<ProductItems>()
            // Balance mode shows each product's first-inventory amount, or 0 without a type-1 row.
            // Otherwise stock is the sum of cart types 1, 2 and 3 minus the sum of types 4, 5 and
            // 6, so 10 in and 3 out gives 7. Only rows with a null cart_CartsId are counted.
            var sql = if (balance) {
                "SELECT `product`.`product_Id`, `product`.`product_Name`, `product`.`product_MainUnit`, " +
                        "`product`.`product_Image`, `product`.`product_Type`,  " +
                        "ifnull(`input`.`cart_Amount`, 0), `product`.`product_Pin`, " +
                        "`product`.`product_Hide` " +
                        "FROM `tbl_Products` `product` LEFT JOIN " +
                        "(SELECT `cart_ProductId`, `cart_Amount` FROM `tbl_Cart` " +
                        "WHERE `cart_Type` = 1 AND `cart_CartsId` IS NULL " +
                        "GROUP BY `cart_ProductId`) `input`  " +
                        "ON `input`.`cart_ProductId` = `product`.`product_Id`"
            } else {
                "SELECT `product`.`product_Id`, `product`.`product_Name`, `product`.`product_MainUnit`," +
                        " `product`.`product_Image`, `product`.`product_Type`, " +
                        " ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0), `product`.`product_Pin`," +
                        " `product`.`product_Hide` " +
                        "FROM `tbl_Products` `product` LEFT JOIN " +
                        "(SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in` " +
                        "FROM `tbl_Cart`" +
                        " WHERE `cart_Type` IN (1, 2, 3) AND `cart_CartsId` IS NULL GROUP BY `cart_ProductId`) `input` " +
                        " ON `input`.`cart_ProductId` = `product`.`product_Id`" +
                        " LEFT JOIN " +
                        "(SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out` " +
                        "FROM `tbl_Cart` " +
                        "WHERE `cart_Type` IN (4, 5, 6) AND `cart_CartsId` IS NULL GROUP BY `cart_ProductId`) `output`  " +
                        "ON `output`.`cart_ProductId` = `product`.`product_Id`"
            }

            // the search text is bound as a query argument
            sql += " WHERE (`product`.`product_Barcode` LIKE ? OR " +
                    "`product`.`product_Name` LIKE ?)"

            // Types 3 and 4 narrow to product_Type 1 here; their stock test runs later on each row
            // in Kotlin.
            sql += when (type) {
                1, 3, 4 -> " AND `product`.`product_Type` = 1"
                2 -> " AND `product`.`product_Type` = 2"
                else -> ""
            }
            // A groupId of 0 or below adds no group condition.
            if (groupId > 0) sql += " AND `product`.`product_GroupId` = $groupId"

            if (!hide) sql += " AND `product`.`product_Hide` <> 1"

            // Pinned products come first, then the newest by id within each pin value.
            sql += " ORDER BY `product`.`product_Pin` DESC, `product`.`product_Id` DESC;"

            var cursorProduct: Cursor? = null
            if (BaseActivity.db != null)
                // With empty search text both patterns become "%%", which matches any non-null
                // barcode or name.
                cursorProduct = BaseActivity.db!!.rawQuery(sql, arrayOf("%$search%", "%$search%"))
            // header row holding the filter and hide buttons
            items.add(ProductItems(2, 0, "", "", 0, "", "", 0, 0))
            if (cursorProduct != null) {
                if (cursorProduct.count > 0) {
                    if (cursorProduct.moveToFirst()) {
                        while (!cursorProduct.isAfterLast) {
                            // Rows are added only while this load's job is live; after a cancel
                            // the cursor is still walked to the end but adds nothing.
                            if (!(mainJob == null || mainJob!!.isCancelled)) {
                                // Column 5 is the stock or balance value from the query; it is
                                // formatted once and then compared as a number for types 3 and 4.
                                val stock = baseActivity!!.currency!!.getDecimalNum(
                                    cursorProduct.getDouble(5)
                                )
                                // Type 3 keeps stock above 0 and type 4 keeps stock at or below 0,
                                // so a product with 0 appears only under type 4; every other type
                                // keeps all rows.
                                when (type) {
                                    3 -> {
                                        if (stock.toDouble() > 0)
                                            items.add(
                                                ProductItems(
                                                    1,
                                                    cursorProduct.getLong(0),
                                                    cursorProduct.getString(1),
                                                    cursorProduct.getString(3),
                                                    cursorProduct.getInt(4),
                                                    cursorProduct.getString(2),
                                                    stock,
                                                    cursorProduct.getInt(6),
                                                    cursorProduct.getInt(7)
                                                )
                                            )
                                    }
                                    4 -> {
                                        if (stock.toDouble() <= 0)
                                            items.add(
                                                ProductItems(
                                                    1,
                                                    cursorProduct.getLong(0),
                                                    cursorProduct.getString(1),
                                                    cursorProduct.getString(3),
                                                    cursorProduct.getInt(4),
                                                    cursorProduct.getString(2),
                                                    stock,
                                                    cursorProduct.getInt(6),
                                                    cursorProduct.getInt(7)
                                                )
                                            )
                                    }
                                    else -> {
                                        items.add(
                                            ProductItems(
                                                1,
                                                cursorProduct.getLong(0),
                                                cursorProduct.getString(1),
                                                cursorProduct.getString(3),
                                                cursorProduct.getInt(4),
                                                cursorProduct.getString(2),
                                                stock,
                                                cursorProduct.getInt(6),
                                                cursorProduct.getInt(7)
                                            )
                                        )
                                    }
                                }

                            }
                            cursorProduct.moveToNext()
                        }
                    }
                }
                cursorProduct.close()
            }
            items
        }
    }

    /**
     * Shows the spinner when asked, cancels any running load and starts a new one; results are
     * applied on the main thread.
     */
    fun getData(progress: Boolean) {
        if (progress) requireView().findViewById<LinearLayout>(R.id.loading_view).setVisibility(View.VISIBLE)
        mainJob?.cancel()
        // MainScope runs the body on the main thread, and getDataList moves only the query to a
        // background thread.
        mainJob = MainScope().launch {
            val data = getDataList()
            // The layout may be gone by the time the query ends, and the view updates below need
            // it.
            if (view == null) return@launch

            mAdapter.setNewInstance(data)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // The hide/show icon follows hide after each load, so both buttons and the icon stay
            // in step.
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
            // A count of 1 means only the header row came back, so the empty view replaces the
            // list.
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            // Passes the progress flag on to the base fragment once the local list is shown.
            onLoadFromServer(progress)
        }
    }

    /**
     * Opens the same product form as the add button, with the product id as edit_id.
     */
    internal fun edit(id: Long) {
        val intent = Intent(context, FragmentActivity::class.java)
        intent.putExtra("FragmentName", "OperationProductFragment")
        intent.putExtra("edit_id", id)
        requireActivity().startActivity(intent)
    }

    /**
     * Asks for confirmation first; DeleteDialogListener receives the id and image name to act on.
     */
    internal fun delete(id: Long, img: String) {
        CustomErrorDialog(
            requireContext(),
            "آیا از حذف این آیتم مطمئن هستید؟",
            "حذف",
            "انصراف",
            DeleteDialogListener(this, id, img)).show()
    }

    /**
     * Finds the product id for the barcode, taking the last matching row and staying 0 if none
     * match, then opens its details.
     */
    private fun showProductByBarcode(barcode: String) {
        var id: Long = 0
        val c: Cursor? = BaseActivity.db?.rawQuery(
            "SELECT * FROM `tbl_Products` WHERE `product_Barcode` = ?", arrayOf(barcode)
        )

        if (c != null) {
            if (c.count > 0) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast) {
                        id = c.getLong(c.getColumnIndex("product_Id"))
                        c.moveToNext()
                    }
                }
            }
        }
        c?.close()

        // Switches the header to the search bar before pushing, so it is in that state when the
        // user returns.
        requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.linear_search).visibility = View.VISIBLE
        mFragmentNavigation!!.pushFragment(
            ProductViewFragment.newInstance(
                id
            )
        )
    }

    /**
     * Beeps, then opens the product when the barcode exists, or shows the search bar and an error
     * toast when it does not.
     */
    override fun handleResult(rawResult: Result?) {
        val mp = MediaPlayer.create(context, R.raw.beep)
        mp.start()

        val barcode: String = rawResult!!.contents
        if (getExistBarcode(barcode))
            showProductByBarcode(barcode)
        else {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.linear_search).visibility = View.VISIBLE
            MDToast.makeText(
                context, "کالایی با بارکد وارد شده یافت نشد",
                MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
            ).show()
        }
        // After any scan, the camera stops and the scanner frame is hidden. A new scan needs the
        // scanner button again. A found product has already replaced this screen, whose view is
        // then gone.
        mScannerView?.stopCamera()
        view?.findViewById<FrameLayout>(R.id.content_frame)?.visibility = View.GONE
        scanner = false
    }

    /**
     * True when at least one product has exactly this barcode; no match or no database gives
     * false.
     */
    private fun getExistBarcode(barcode: String): Boolean {
        var result = false
        val c: Cursor? = BaseActivity.db?.rawQuery(
            "SELECT * FROM `tbl_Products` WHERE `product_Barcode` = ?", arrayOf(barcode)
        )

        if (c != null)
            if (c.count > 0)
                result = true
        c?.close()
        return result
    }

    /**
     * Handles only the calculator result for requestPrice; a cancelled result or missing data
     * leaves the dialog unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestPrice) {
                val price = data.getLongExtra("result", 0)
                // A returned price of 0 shows the placeholder again, which the amount watcher then
                // reads as a price of 0.
                if (price == 0L)
                    dialogViewFirst.findViewById<TextView>(R.id.tv_price).text =
                        getString(R.string.set)
                else dialogViewFirst.findViewById<TextView>(R.id.tv_price).text =
                    baseActivity!!.currency!!.getMoneyText(price, true, false, false)

                val amount: Double =
                    if (dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).text.toString()
                            .isBlank()
                    ) 0.0 else dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).text.toString()
                        .trim().toDoubleOrNull() ?: 0.0

                // Uses the new price directly rather than the formatted text: amount 1.5 at 3000
                // gives 4500.
                val sum = floor(amount * price).toLong()

                dialogViewFirst.findViewById<DrawMeTextView>(R.id.tv_total).text =
                    "قیمت کل : ${baseActivity!!.currency!!.getMoneyText(sum, true, false, false)}"
            }
        }
    }

    /**
     * The inflated menu is kept so the search toggles can later change item 0.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)
        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                // The action toggles between the group chips and the search bar, updating the
                // icon, title and keyboard to match.
                if (requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility == View.VISIBLE) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.linear_search).visibility =
                        View.VISIBLE
                    menu.getItem(0).icon = AppCompatResources.getDrawable(
                        requireContext(), R.drawable.ic_category_outline_24dp
                    )
                    menu.getItem(0).setTitle(R.string.groups)
                    showSoftInput(requireView().findViewById(R.id.txt_search))
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.linear_search).visibility =
                        View.GONE
                    menu.getItem(0).icon = AppCompatResources.getDrawable(
                        requireContext(), R.drawable.ic_toolbar_search
                    )
                    menu.getItem(0).setTitle(R.string.search)
                    hideSoftInput(requireView().findViewById(R.id.txt_search))
                    // Clearing the text fires the search watcher, which resets search and reloads
                    // the list without the text filter.
                    if (requireView().findViewById<ClearableEditText>(R.id.txt_search).text.toString()
                            .isNotEmpty()
                    )
                        requireView().findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
                }
            }

            // Home first closes an open scanner, then an open search bar, and only then pops this
            // fragment.
            android.R.id.home -> {
                if (scanner) {
                    mScannerView?.stopCamera()
                    requireView().findViewById<FrameLayout>(R.id.content_frame).setVisibility(View.GONE)
                    scanner = false
                } else if (requireView().findViewById<LinearLayout>(R.id.linear_search).visibility == View.VISIBLE) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.linear_search).visibility =
                        View.GONE
                    menu.getItem(0).icon = AppCompatResources.getDrawable(
                        requireContext(), R.drawable.ic_toolbar_search
                    )
                    menu.getItem(0).setTitle(R.string.search)
                    hideSoftInput(requireView().findViewById(R.id.txt_search))
                    if (requireView().findViewById<ClearableEditText>(R.id.txt_search).text.toString()
                            .isNotEmpty()
                    )
                        requireView().findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
                } else mFragmentNavigation!!.popFragment()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Same order as home: scanner first, then search bar, and only then the base fragment handles
     * back.
     */
    override fun onBackPressed(): Boolean {
        if (scanner) {
            mScannerView?.stopCamera()
            requireView().findViewById<FrameLayout>(R.id.content_frame).visibility = View.GONE
            scanner = false
        } else if (requireView().findViewById<LinearLayout>(R.id.linear_search).visibility == View.VISIBLE) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.linear_search).visibility =
                View.GONE
            menu.getItem(0).icon = AppCompatResources.getDrawable(
                requireContext(), R.drawable.ic_toolbar_search
            )
            menu.getItem(0).setTitle(R.string.search)
            hideSoftInput(requireView().findViewById(R.id.txt_search))
            if (requireView().findViewById<ClearableEditText>(R.id.txt_search).text.toString()
                    .isNotEmpty()
            )
                requireView().findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
        } else {
            return super.onBackPressed()
        }
        // Reached only after closing the scanner or the search bar here.
        return false
    }
}
