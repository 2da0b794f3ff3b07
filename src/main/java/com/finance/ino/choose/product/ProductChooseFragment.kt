/*
 * Lets the user pick a product or service from the app's local SQLite database and hands the
 * chosen id back to the target fragment. It also offers long-press actions (pin, unpin, hide,
 * show, delete, edit) that go through the server. onAttach builds the filter dialog and both
 * adapters, and onViewCreated wires the toolbar, search box, filter radios, group strip and list.
 * onLoadData fills the group strip with getCat and the list with getData. The shared fields
 * search, type, groupId and hide feed the query in getDataList, and every change to one of them
 * calls getData(true). getData runs the query off the main thread in the coroutine held by mainJob
 * and then updates the views.
 */
package com.finance.ino.choose.product

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseDialogFragment
import com.finance.ino.items.CatItems
import com.finance.ino.items.ProductItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.materialdesigntoast.MDToast
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.clans.fab.FloatingActionButton
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductChooseFragment : BaseDialogFragment() {
    private lateinit var mAdapter: ProductChooseAdapter
    private lateinit var mAdapterGroup: GroupChooseAdapter
    /**
     * Trimmed search-box text. getDataList wraps it in % and binds it to both LIKE placeholders,
     * so an empty string matches any row whose barcode or name is non-null.
     */
    private var search: String = ""
    /**
     * Filter mode: 0 all, 1 products (product_Type 1), 2 services (product_Type 2), 3 products
     * whose computed quantity is above zero, 4 products whose quantity is zero or below. It starts
     * from the "type" argument and is then changed by the filter radios.
     */
    private var type: Int = 0
    /**
     * Selected group. 0 means no group clause, and it matches the id of the first "all" entry that
     * getCat always adds. Any value above 0 restricts rows to product_GroupId.
     */
    var groupId: Long = 0
    /**
     * When false, getDataList excludes rows with product_Hide = 1. When true, hidden rows are
     * listed too. Two buttons flip it, and getData picks the matching eye icon from it.
     */
    var hide: Boolean = false
    /**
     * Handle of the latest load coroutine. getData cancels it before starting another, onPause
     * cancels it, and getDataList reads it while iterating rows.
     */
    private var mainJob: Job? = null

    /**
     * Created once in onAttach and reused for every show, so the radio state must be re-synced
     * before each show.
     */
    private lateinit var dialogFilter: AlertDialog
    private lateinit var dialogViewFilter: View

    companion object {
        /**
         * The "type" argument is read in onViewCreated. "product" selects mode 1, "service" mode
         * 2, and any other string leaves mode 0 (all).
         */
        fun newInstance(type: String) =
                ProductChooseFragment().apply {
                    arguments = Bundle().apply {
                        putString("type", type)
                    }
                }
    }

    /**
     * The dialog view outlives each show, so the radio matching the current type is checked first.
     * For example, type 3 checks radio_product_available.
     */
    private fun showDialogFilter() {
        when (type) {
            0 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked = true
            1 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_product).isChecked = true
            2 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_serve).isChecked = true
            3 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_available).isChecked = true
            4 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_unavailable).isChecked = true
        }
        dialogFilter.show()
    }

    /**
     * Runs before onCreateView, so the lateinit dialog fields and adapters exist by the time
     * onViewCreated attaches listeners to them. The adapters start with null data and receive
     * lists only through setNewInstance.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        // DialogFragment applies setStyle only if it is called before the dialog is created, which
        // onAttach precedes.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragment)
        // Initialize Dialog Filter Product
        val dialogBuilderFilter = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_product, null)
        dialogBuilderFilter.setView(dialogViewFilter)
        dialogFilter = dialogBuilderFilter.create()
        // Initialize Adapter
        mAdapterGroup = GroupChooseAdapter(data = null, context = context, fragment = this)
        mAdapter = ProductChooseAdapter(data = null, context = context, fragment = this)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View =
            inflater.inflate(R.layout.fragment_product, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads the app bar's top by the height returned from the activity's getStatusBarHeight.
        // baseActivity must be non-null here or the !! throws.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(
                0,
                baseActivity!!.getStatusBarHeight(),
                0,
                0
        )
        // Initialize Toolbar
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        view.findViewById<TextView>(R.id.toolbar_title).text = "انتخاب آیتم"
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_toolbar_arrow_back)
        // Back arrow: in search mode it returns to group-strip mode instead of closing, restoring
        // the search icon and title and hiding the keyboard. Clearing non-empty text fires the
        // TextWatcher, which resets search and reloads. Outside search mode it dismisses the
        // fragment.
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            val searchLayout = view.findViewById<LinearLayout>(R.id.linear_search)
            if (searchLayout.visibility == View.VISIBLE) {
                view.findViewById<RecyclerView>(R.id.recycler_view_cat).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.linear_search).visibility = View.GONE
                view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_search)
                view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).title = resources.getString(R.string.search)
                hideSoftInput(view.findViewById<ClearableEditText>(R.id.txt_search))
                if (view.findViewById<ClearableEditText>(R.id.txt_search).getText().toString().isNotEmpty()) {
                    view.findViewById<ClearableEditText>(R.id.txt_search).getText()?.clear()
                }
            } else {
                dismiss()
            }
        }
        // Get type argument
        when (requireArguments().getString("type", "")) {
            "product" -> type = 1
            "service" -> type = 2
        }
        // menu_search supplies the item that getItem(0) refers to below, so the listeners depend
        // on it being the first menu item.
        view.findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_search)
        // Initialize Toolbar Listener
        view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_search -> {
                    if (view.findViewById<RecyclerView>(R.id.recycler_view_cat).visibility == View.VISIBLE) {
                        view.findViewById<RecyclerView>(R.id.recycler_view_cat).visibility = View.GONE
                        view.findViewById<LinearLayout>(R.id.linear_search).visibility = View.VISIBLE
                        view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_category_outline_24dp)
                        view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).title = resources.getString(R.string.groups)
                        showSoftInput(view.findViewById<ClearableEditText>(R.id.txt_search))
                    } else {
                        view.findViewById<RecyclerView>(R.id.recycler_view_cat).visibility = View.VISIBLE
                        view.findViewById<LinearLayout>(R.id.linear_search).visibility = View.GONE
                        view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_search)
                        view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).title = resources.getString(R.string.search)
                        hideSoftInput(view.findViewById<ClearableEditText>(R.id.txt_search))
                        if (view.findViewById<ClearableEditText>(R.id.txt_search).getText().toString().isNotEmpty()) {
                            view.findViewById<ClearableEditText>(R.id.txt_search).getText()?.clear()
                        }
                    }
                    true
                }
                else -> {
                    true
                }
            }
        }
        // Initialize Scanner Button
        view.findViewById<ImageButton>(R.id.btn_scanner).visibility = View.GONE
        // Scrolling down (dy > 0) hides the keyboard and the add button, and scrolling up shows
        // the button again. The isShown and isHidden checks keep an already-visible or
        // already-hidden button from being animated again.
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // if dy > 0 means scrolled to downward, else scrolled to upward
                when {
                    dy > 0 -> {
                        hideSoftInput(view.findViewById<ClearableEditText>(R.id.txt_search))
                        if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown) {
                            view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                        }
                    }
                    dy < 0 -> {
                        if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden) {
                            view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                        }

                    }
                }
            }
        })
        // Initialize Filter Button
        view.findViewById<ImageButton>(R.id.btn_filters).setOnClickListener {
            showDialogFilter()
        }
        // Initialize Hide/Show Button
        view.findViewById<ImageButton>(R.id.btn_hide_shows).setOnClickListener {
            hide = !hide
            getData(true)
        }
        // Initialize Dialog Filter Action
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).setOnClickListener {
            type = 0
            getData(true)
            dialogFilter.dismiss()
        }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_product).setOnClickListener {
            type = 1
            getData(true)
            dialogFilter.dismiss()
        }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_serve).setOnClickListener {
            type = 2
            getData(true)
            dialogFilter.dismiss()
        }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_available).setOnClickListener {
            type = 3
            getData(true)
            dialogFilter.dismiss()
        }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_product_unavailable).setOnClickListener {
            type = 4
            getData(true)
            dialogFilter.dismiss()
        }
        view.findViewById<ClearableEditText>(R.id.txt_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Runs on every keystroke. Each getData call cancels the previous job, so results only
            // land for the text present when the last launched load finishes.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                search = s!!.toString().trim()
                getData(true)
            }
        })
        // Initialize Adapter cat
        view.findViewById<RecyclerView>(R.id.recycler_view_cat).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_view_cat).adapter = mAdapterGroup
        // Selecting a group stores its id and reloads. The "all" entry yields id 0, which drops
        // the group clause. notifyDataSetChanged then redraws every group cell after groupId
        // changes.
        mAdapterGroup.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as CatItems
            groupId = item.id
            getData(true)
            adapter.notifyDataSetChanged()
        }
        // Initialize Recycler Main
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        // Registers item_decorator_start_70dp for view type 1, the product rows that getDataList
        // creates, rather than for the header row.
        val mVerticalItemDecoration = ItemDecorations.vertical(context)
                .type(1, R.drawable.item_decorator_start_70dp)
                .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(mVerticalItemDecoration)
        // Initialize Adapter Main
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Only product rows (view type 1) are selectable, so taps on the type-2 header row fall
        // through. The chosen id travels as "product_id" through the target fragment's
        // onActivityResult with RESULT_OK. The caller must have set a target fragment, or the !!
        // throws.
        mAdapter.setOnItemClickListener(OnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as ProductItems
            when {
                adapter.getItemViewType(position) == 1 -> {
                    val bundle: Bundle? = Bundle()
                    bundle!!.putLong("product_id", item.id)
                    val intent: Intent? = Intent().putExtras(bundle)!!
                    targetFragment!!.onActivityResult(
                            targetRequestCode,
                            Activity.RESULT_OK, intent
                    )
                    dismiss()
                }
            }
        })
        // The long-press menu depends on the row's state, checked in order: hidden rows get
        // long_menu_hide, pinned rows get long_menu_pin, and all others get long_menu_show. A row
        // that is both hidden and pinned therefore gets the hide menu. Returning true consumes the
        // event.
        mAdapter.setOnItemLongClickListener(OnItemLongClickListener { baseQuickAdapter, _, i ->
            val item = baseQuickAdapter.getItem(i) as ProductItems
            if (baseQuickAdapter.getItemViewType(i) == 1) {
                when {
                    item.hide == 1 -> BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                            .setMode(BottomSheetBuilder.MODE_LIST)
                            .setMenu(R.menu.long_menu_hide)
                            .setItemTextColorResource(R.color.main_color)
                            .setIconTintColorResource(R.color.grey_60)
                            .setItemClickListener(object : BottomSheetItemClickListener {
                                override fun onBottomSheetItemClick(menuItem: MenuItem?) {
                                    when (menuItem!!.itemId) {
                                        R.id.action_show -> {
                                            // The list is reloaded only when the server reports
                                            // success. A failed call leaves the list unchanged,
                                            // and its error and message are not used here.
                                            val call = apiService.showProduct(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                            )
                                            communicateServer!!.sendData(call, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_delete -> {
                                            delete(item.id, item.image)
                                        }
                                        R.id.action_edit -> {
                                            edit(item.id)
                                        }
                                    }
                                }
                            }).createDialog().show()
                    item.pin == 1 -> BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                            .setMode(BottomSheetBuilder.MODE_LIST)
                            .setMenu(R.menu.long_menu_pin)
                            .setItemTextColorResource(R.color.main_color)
                            .setIconTintColorResource(R.color.grey_60)
                            .setItemClickListener(object : BottomSheetItemClickListener {
                                override fun onBottomSheetItemClick(menuItem: MenuItem?) {
                                    when (menuItem!!.itemId) {
                                        R.id.action_unpin -> {
                                            // Unpinning moves the row out of the pinned block at
                                            // the top, because getDataList sorts by product_Pin
                                            // first.
                                            val call = apiService.unpinProduct(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                            )
                                            communicateServer!!.sendData(call, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_hide -> {
                                            // Hiding removes the row on the next reload unless
                                            // hide is true, because of the product_Hide clause in
                                            // getDataList.
                                            val call = apiService.hideProduct(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                            )
                                            communicateServer!!.sendData(call, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_delete -> {
                                            delete(item.id, item.image)
                                        }
                                        R.id.action_edit -> {
                                            edit(item.id)
                                        }
                                    }
                                }
                            }).createDialog().show()
                    else -> BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                            .setMode(BottomSheetBuilder.MODE_LIST)
                            .setMenu(R.menu.long_menu_show)
                            .setItemTextColorResource(R.color.main_color)
                            .setIconTintColorResource(R.color.grey_60)
                            .setItemClickListener(object : BottomSheetItemClickListener {
                                override fun onBottomSheetItemClick(menuItem: MenuItem?) {
                                    when (menuItem!!.itemId) {
                                        R.id.action_pin -> {
                                            // Pinning lifts the row into the top block after the
                                            // reload, since results are ordered by product_Pin
                                            // DESC.
                                            val call = apiService.pinProduct(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                            )
                                            communicateServer!!.sendData(call, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_hide -> {
                                            val call = apiService.hideProduct(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                            )
                                            communicateServer!!.sendData(call, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_delete -> {
                                            delete(item.id, item.image)
                                        }
                                        R.id.action_edit -> {
                                            edit(item.id)
                                        }
                                    }
                                }
                            }).createDialog().show()
                }
            }
            true
        })
        // Child clicks are handled only on the type-2 header row, whose filter and hide buttons
        // repeat the actions of btn_filters and btn_hide_shows.
        mAdapter.setOnItemChildClickListener(OnItemChildClickListener { baseQuickAdapter, view, i ->
            if (baseQuickAdapter!!.getItemViewType(i) == 2) {
                when (view!!.id) {
                    R.id.btn_filter -> {
                        showDialogFilter()
                    }
                    R.id.btn_hide_show -> {
                        hide = !hide
                        getData(true)
                    }
                }
            }
        })
        // Initialize FAB add
        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            // Only modes 1 and 2 map to a type name. Modes 0, 3 and 4 send an empty string, even
            // though 3 and 4 list only product_Type 1.
            val fragmentName = when (type) {
                1 -> {
                    "product"
                }
                2 -> {
                    "service"
                }
                else -> {
                    ""
                }
            }
            // Opens the add screen with edit_id 0 and choose set to true. The new item shows up
            // once a later load runs.
            val intent = Intent(context, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "OperationProductFragment")
            intent.putExtra("edit_id", 0)
            intent.putExtra("type", fragmentName)
            intent.putExtra("choose", true)
            requireActivity().startActivity(intent)
        }
    }

    /**
     * getCat and getData touch views, so nothing loads while the fragment has no view. Groups are
     * filled before the product list is requested.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if (view == null) {
            return
        }
        getCat()
        getData(progress)
    }

    override fun onResume() {
        super.onResume()
        // Calls the base class's getLoadData on every resume, including the return from the add or
        // edit screen started in FragmentActivity.
        getLoadData()
    }

    override fun onPause() {
        super.onPause()
        // Stops an in-flight load while paused. getData also checks the view before touching it in
        // case the job had already finished querying.
        mainJob?.cancel()
    }

    /**
     * Rebuilds the group strip from scratch. The fixed "all" entry with id 0 always comes first,
     * followed by tbl_Groups rows with group_Type 1 in descending group_Id. If db is null or the
     * query returns no rows, only the "all" entry is shown.
     */
    private fun getCat() {
        val cats = ArrayList<CatItems>()
        // Add all item
        cats.add(CatItems(0, "همه"))
        // Get all cats data
        var c: Cursor? =
                BaseActivity.db?.rawQuery(
                        "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 1 ORDER BY `group_Id` DESC",
                        null
                )
        // count > 0 together with moveToFirst skips the loop for an empty cursor, and close still
        // runs for any non-null cursor.
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c!!.isAfterLast) {
                cats.add(
                        CatItems(
                                c.getLong(c.getColumnIndex("group_Id")),
                                c.getString(c.getColumnIndex("group_Name"))
                        )!!
                )

                c.moveToNext()
            }
        }
        c?.close()
        mAdapterGroup.setNewInstance(cats)
    }

    /**
     * Runs on Dispatchers.Default and builds one SQL statement from search, type, groupId and
     * hide. Stock is the sum of cart_Amount for cart_Type 1 to 3 minus the sum for cart_Type 4 to
     * 6, counting only cart rows with null cart_CartsId. For example, in-amounts 10 and 5 with an
     * out-amount of 3 give 12, and a product with no such cart rows gives 0.
     */
    internal suspend fun getDataList(): MutableList<ProductItems> =
            withContext(Dispatchers.Default) {
                val list: MutableList<ProductItems> = ArrayList()

                // Column positions are fixed: 0 id, 1 name, 2 main unit, 3 image, 4 type, 5
                // computed quantity, 6 pin, 7 hide. The loop reads them by index, and ProductItems
                // receives image (3) before unit (2).
                var query = "SELECT `product`.`product_Id`, `product`.`product_Name`, `product`.`product_MainUnit`, `product`.`product_Image`, `product`.`product_Type`,  ifnull(`input`.`in`, 0) - ifnull(`output`.`out`, 0), `product`.`product_Pin`, `product`.`product_Hide` FROM `tbl_Products` `product`"
                // Each subquery is grouped per product, so each LEFT JOIN adds at most one row per
                // product and never multiplies product rows. Products with no matching cart rows
                // get NULL, which ifnull turns into 0.
                query += " LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `in` FROM `tbl_Cart` WHERE `cart_Type` IN (1, 2, 3) AND `cart_CartsId` IS NULL GROUP BY `cart_ProductId`) `input` "
                query += " ON `input`.`cart_ProductId` = `product`.`product_Id`"
                query += " LEFT JOIN (SELECT `cart_ProductId`, ifnull(sum(`cart_Amount`), 0) `out` FROM `tbl_Cart` WHERE `cart_Type` IN (4, 5, 6) AND `cart_CartsId` IS NULL GROUP BY `cart_ProductId`) `output` "
                query += " ON `output`.`cart_ProductId` = `product`.`product_Id`"

                // Search text is bound as a parameter
                query += " WHERE (`product`.`product_Barcode` LIKE ? OR `product`.`product_Name` LIKE ?)"
                // Modes 3 and 4 limit SQL to products only. Their stock test happens later in
                // Kotlin, on the formatted quantity.
                when (type) {
                    1, 3, 4 -> {
                        query += " AND `product`.`product_Type` = 1"
                    }
                    2 -> {
                        query += " AND `product`.`product_Type` = 2"
                    }
                }
                // groupId 0, the "all" entry, adds no group clause.
                if (groupId > 0) {
                    query += " AND `product`.`product_GroupId` = $groupId"
                }
                if (!hide) {
                    query += " AND `product`.`product_Hide` <> 1"
                }
                // Pinned rows (product_Pin DESC) come first, and within each block the newest
                // product_Id comes first.
                query += " ORDER BY `product`.`product_Pin` DESC, `product`.`product_Id` DESC;"
                // Both placeholders get the same pattern. For example, search "ab" binds "%ab%" to
                // both the barcode and the name test.
                var c = BaseActivity.db?.rawQuery(query, arrayOf("%$search%", "%$search%"))

                // The header row (view type 2) is always first. With no matching products the list
                // size is 1, which getData treats as empty.
                list.add(ProductItems(2, 0, "", "", 0, "", "", 0, 0)!!)

                if (c != null && c.count > 0 && c.moveToFirst()) {
                    while (!c!!.isAfterLast) {
                        // A row is added only while mainJob is non-null and not cancelled. The
                        // cursor is still walked to the end either way.
                        if (mainJob != null && !mainJob!!.isCancelled) {
                            val productQuantity = baseActivity!!.currency!!.getDecimalNum(c.getDouble(5))
                            when (type) {
                                3 -> {
                                    if (productQuantity.toDouble() > 0) {
                                        list.add(ProductItems(
                                                1,
                                                c.getLong(0),
                                                c.getString(1),
                                                c.getString(3),
                                                c.getInt(4),
                                                c.getString(2),
                                                productQuantity,
                                                c.getInt(6),
                                                c.getInt(7)
                                        )!!)
                                    }
                                }
                                4 -> {
                                    if (productQuantity.toDouble() <= 0) {
                                        list.add(ProductItems(
                                                1,
                                                c.getLong(0),
                                                c.getString(1),
                                                c.getString(3),
                                                c.getInt(4),
                                                c.getString(2),
                                                productQuantity,
                                                c.getInt(6),
                                                c.getInt(7)
                                        )!!)
                                    }
                                }
                                else -> {
                                    list.add(ProductItems(
                                            1,
                                            c.getLong(0),
                                            c.getString(1),
                                            c.getString(3),
                                            c.getInt(4),
                                            c.getString(2),
                                            productQuantity,
                                            c.getInt(6),
                                            c.getInt(7)
                                    )!!)
                                }
                            }
                        }
                        c.moveToNext()
                    }
                }
                c?.close()

                list
            }

    /**
     * Every call cancels the previous coroutine before starting a new one in mainJob, so only
     * the latest call reaches setNewInstance. Only the last assigned job is
     * cancelled in onPause. The progress flag only controls whether the loading view is shown at
     * the start, and it is passed on to onLoadFromServer.
     */
    fun getData(progress: Boolean) {
        if (progress) {
            // The loading view is shown only when progress is true. It is hidden again after the
            // adapter is filled.
            this@ProductChooseFragment.requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }
        mainJob?.cancel()
        mainJob = MainScope().launch {
            val data = getDataList()
            // The fragment's view can be destroyed while the query runs, and every step below uses
            // requireView.
            if (view == null) {
                return@launch
            }
            // Replaces the adapter's whole list, header row included.
            mAdapter.setNewInstance(data)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // The icon reflects hide: the visibility_off drawable while hidden rows are included,
            // and the visibility drawable while they are filtered out.
            if (hide) {
                requireView().findViewById<ImageButton>(R.id.btn_hide_shows).setImageDrawable(
                        AppCompatResources.getDrawable(
                                requireContext(),
                                R.drawable.ic_visibility_off_24dp
                        )
                )
            } else {
                requireView().findViewById<ImageButton>(R.id.btn_hide_shows).setImageDrawable(
                        AppCompatResources.getDrawable(
                                requireContext(),
                                R.drawable.ic_visibility_24dp
                        )
                )
            }
            // An item count of 1 means only the header row is present, so the empty view is shown
            // instead of the list.
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            onLoadFromServer(progress)
        }
    }

    /**
     * Opens OperationProductFragment with the product's id as edit_id. Unlike the add button, it
     * sends no type or choose extras.
     */
    internal fun edit(id: Long) {
        val intent = Intent(context, FragmentActivity::class.java)
        intent.putExtra("FragmentName", "OperationProductFragment")
        intent.putExtra("edit_id", id)
        requireActivity().startActivity(intent)
    }

    /**
     * Asks for confirmation first. Cancel only closes the dialog. After confirmation, the server
     * delete runs, and only on success is the local image file under the external photo/product
     * directory removed. A blank img skips the file step, and a failed file removal is logged
     * without stopping the reload and the success toast.
     */
    internal fun delete(id: Long, img: String) {
        CustomErrorDialog(
                requireContext(),
                "آیا از حذف این آیتم مطمئن هستید؟",
                "حذف",
                "انصراف",
                object : CustomErrorDialog.OnDialogClickListener {
                    override fun onDialogDoneClick(dialog: Dialog) {
                        dialog.dismiss()
                        val call = apiService.deleteProduct(
                                apiToken,
                                5,
                                lastTaskId,
                                id
                        )
                        communicateServer!!.sendData(call, object : CustomCallListener {
                            override fun onResult(success: Boolean, error: String, message: String) {
                                if (success) {
                                    if (img.isNotBlank()) {
                                        // Delete from local
                                        val path = File(
                                                requireContext().getExternalFilesDir("photo/product")!!.path + File.separator + img
                                        )
                                        try {
                                            if (path.exists()) {
                                                path.delete()
                                            }
                                        } catch (e: Exception) {
                                            Log.e("ino", "", e)
                                        }
                                    }
                                    getData(true)
                                    MDToast.makeText(context, "آیتم با موفقیت حذف شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                }
                            }
                        })
                    }

                    override fun onDialogCancelClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                }
        ).show()
    }
}
