/*
 * Shows a dialog screen for picking one contact from the local database and sends the chosen
 * contact's id back to the target fragment. The list can be filtered by group, type, search text
 * and hidden state, and a long press offers contact actions. UI callbacks change only the fields
 * groupId, search, type and hide, then call getData. getData cancels any running load, rebuilds
 * the SQL in getDataList from those fields and swaps the result into the contact adapter, while
 * getCat fills the group strip. Server actions reload the same way on success. onAttach must run
 * before onViewCreated, which wires listeners to the lateinit dialog and adapters built there.
 */
package com.finance.ino.choose.contact

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseDialogFragment
import com.finance.ino.items.CatItems
import com.finance.ino.items.ContactItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.materialdesigntoast.MDToast
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.clans.fab.FloatingActionButton
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Must be shown with a target fragment set. Tapping a contact reports back through targetFragment
 * and targetRequestCode, and the !! there throws if no target exists.
 */
class ContactChooseFragment : BaseDialogFragment() {

    companion object {
        /**
         * Stores the string under the "type" key. onViewCreated recognises only "shareholder",
         * which it maps to type 5. Any other value leaves type at 0, the unfiltered list.
         */
        fun newInstance(type: String): ContactChooseFragment {
            val args = Bundle()
            args.putString("type", type)
            val fragment = ContactChooseFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Group filter. 0 means no group restriction, because getDataList adds the group clause only
     * when groupId > 0. The first chip built by getCat carries id 0.
     */
    var groupId = 0L
    /**
     * Trimmed search text, bound into the query as the LIKE pattern %search%. An empty value
     * matches every alias.
     */
    var search = ""
    /**
     * List filter code. 0 is all contacts (radio_all). 1 (radio_client) and 2 (radio_seller) keep
     * contacts that have tbl_Cart rows with cart_Type 4 and 2 respectively. 3 (radio_debit) keeps
     * positive balances and 4 (radio_credit) negative ones. 5 keeps shareholders and is set only
     * from the "shareholder" argument.
     */
    var type = 0
    /**
     * While false, the query drops rows with contact_Hide = 1. Both hide/show buttons flip it.
     */
    var hide = false
    // Dialog
    private lateinit var dialogFilter: AlertDialog
    /**
     * Inflated once in onAttach and reused each time the filter dialog opens, so the radio state
     * carries over between openings.
     */
    private lateinit var dialogViewFilter: View
    private lateinit var mAdapterGroup: GroupChooseAdapter
    private lateinit var mAdapter: ContactChooseAdapter
    /**
     * Handle to the latest load coroutine. getData replaces it and onPause cancels it. getDataList
     * reads it so it can stop adding rows once the job is cancelled.
     */
    private var mainJob: Job? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        setHasOptionsMenu(true)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragment)
        // The filter dialog and both adapters are built here rather than in onViewCreated. They
        // are lateinit and onViewCreated attaches listeners to them, so this has to run first.
        val builderFilter = AlertDialog.Builder(context, R.style.MyDialogTheme)
        // View Filter
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_contact, null)
        builderFilter.setView(dialogViewFilter)
        // Alert Filter
        dialogFilter = builderFilter.create()
        // Adapter Group
        mAdapterGroup = GroupChooseAdapter(null, context, this)
        // Both adapters start with no data. getCat and getData fill them later through
        // setNewInstance.
        mAdapter = ContactChooseAdapter(null, context, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the toolbar below the status bar.
        // baseActivity must be non-null at this point or the !! throws.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.getStatusBarHeight(), 0, 0)
        // Create Toolbar
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        view.findViewById<TextView>(R.id.toolbar_title).text = "انتخاب شخص"
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_toolbar_arrow_back)
        // The back arrow first leaves search mode if the search box is showing, restoring the
        // group strip and the search icon. Only when search is already closed does it dismiss the
        // dialog.
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            if (view.findViewById<ClearableEditText>(R.id.txt_search).visibility == View.VISIBLE) {
                view.findViewById<RecyclerView>(R.id.recycler_view_cat).visibility = View.VISIBLE
                view.findViewById<ClearableEditText>(R.id.txt_search).visibility = View.GONE
                view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_search)
                view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).setTitle(R.string.search)
                hideSoftInput(view.findViewById(R.id.txt_search))
                // Clearing the text fires the TextWatcher, which resets search to empty and
                // reloads the full list. The blank check skips the clear when there is nothing to
                // remove.
                if (!view.findViewById<ClearableEditText>(R.id.txt_search).text.toString().isBlank()) view.findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
            } else {
                dismiss()
            }
        }
        view.findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_search)
        // Runs before any load is triggered, so a shareholder chooser's first list is already
        // restricted. Picking a radio later overwrites type and drops the shareholder restriction.
        if (requireArguments().getString("type", "") == "shareholder") {
            type = 5
        }
        view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_search -> {
                    // The one menu item toggles between two modes. Search mode hides the group
                    // strip, shows the search box, switches the icon to a groups icon and opens
                    // the keyboard. The else branch reverses each of those steps. Both branches
                    // return true so the click counts as handled.
                    if (view.findViewById<RecyclerView>(R.id.recycler_view_cat).visibility == View.VISIBLE) {
                        view.findViewById<RecyclerView>(R.id.recycler_view_cat).visibility = View.GONE
                        view.findViewById<ClearableEditText>(R.id.txt_search).visibility = View.VISIBLE
                        view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_category_outline_24dp)
                        view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).setTitle(R.string.groups)
                        showSoftInput(view.findViewById(R.id.txt_search))
                    } else {
                        view.findViewById<RecyclerView>(R.id.recycler_view_cat).visibility = View.VISIBLE
                        view.findViewById<ClearableEditText>(R.id.txt_search).visibility = View.GONE
                        view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_search)
                        view.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).setTitle(R.string.search)
                        hideSoftInput(view.findViewById(R.id.txt_search))
                        if (!view.findViewById<ClearableEditText>(R.id.txt_search).text.toString().isBlank()) view.findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
                    }
                    true
                }
                else -> true
            }
        }
        // Scrolling down (dy > 0) hides the keyboard and the add button, and scrolling up shows
        // the button again. A dy of 0 changes nothing.
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                when {
                    dy > 0 -> {
                        hideSoftInput(view.findViewById(R.id.txt_search))
                        if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown) {
                            view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                        }
                    }
                    dy < 0 -> if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden) {
                        view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                    }
                }
            }
        })
        // Each radio sets its type code, reloads with the loading view and closes the dialog.
        // showDialogFilter checks the radio for the current type before showing it.
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).setOnClickListener {
            type = 0
            getData(true)
            dialogFilter.dismiss()
        }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_client).setOnClickListener {
            type = 1
            getData(true)
            dialogFilter.dismiss()
        }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_seller).setOnClickListener {
            type = 2
            getData(true)
            dialogFilter.dismiss()
        }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_debit).setOnClickListener {
            type = 3
            getData(true)
            dialogFilter.dismiss()
        }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_credit).setOnClickListener {
            type = 4
            getData(true)
            dialogFilter.dismiss()
        }
        view.findViewById<ClearableEditText>(R.id.txt_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {

            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            // Every text change reloads. Because getData cancels the previous job, fast typing
            // leaves only the result of the last query on screen. The !! assumes the callback
            // never passes a null sequence.
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                search = charSequence!!.toString().trim()
                getData(true)
            }
        })
        // Opens the contact editor for a new contact, with edit_id 0 and the choose flag set.
        // Nothing in this fragment waits for a result from it.
        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            val intent = Intent(context, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "OperationContactFragment")
            intent.putExtra("edit_id", 0)
            intent.putExtra("choose", true)
            requireActivity().startActivity(intent)
        }
        view.findViewById<ImageButton>(R.id.btn_filters).setOnClickListener { showDialogFilter() }
        // Flips hide and reloads. getData then swaps this button's icon to match the new state
        // after the load finishes.
        view.findViewById<ImageButton>(R.id.btn_hide_shows).setOnClickListener {
            hide = !hide
            getData(true)
        }
        view.findViewById<RecyclerView>(R.id.recycler_view_cat).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_view_cat).adapter = mAdapterGroup
        // Selecting a chip stores its id as groupId (0 for the first chip) and reloads.
        // notifyDataSetChanged rebinds every chip after the change.
        mAdapterGroup.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, _: View?, i: Int ->
            val items: CatItems = adapter.getItem(i) as CatItems
            groupId = items.id
            getData(true)
            adapter.notifyDataSetChanged()
        }
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        val decorator = ItemDecorations.vertical(context).type(1, R.drawable.item_decorator_start_60dp).create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(decorator)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // View type 1 is a contact row and type 2 is the header row that getDataList puts first.
        // Tapping a contact puts its id under contact_id and passes it to the target fragment's
        // onActivityResult with RESULT_OK, then closes. Tapping the header does nothing.
        mAdapter.setOnItemClickListener { adapter, _, i ->
            val items: ContactItems = adapter!!.getItem(i) as ContactItems
            when (adapter.getItemViewType(i)) {
                1 -> {
                    val bundle = Bundle()
                    bundle.putLong("contact_id", items.id)
                    val intent = Intent().putExtras(bundle)
                    targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                    dismiss()
                }
                2 -> {
                }
            }
        }
        // The long-press menu depends on the row's flags, checked in this order. Hidden rows get
        // long_menu_hide (show, edit, delete). Otherwise pinned rows get long_menu_pin (unpin,
        // hide, edit, delete). All other rows get long_menu_show (pin, hide, edit, delete). A row
        // that is both hidden and pinned therefore gets the hidden menu.
        mAdapter.setOnItemLongClickListener { adapter, _, i ->
            val items: ContactItems = adapter.getItem(i) as ContactItems
            when (adapter.getItemViewType(i)) {
                1 -> if (items.hide == 1) {
                    val bottomSheetDialog = BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                            .setMode(BottomSheetBuilder.MODE_LIST)
                            .setMenu(R.menu.long_menu_hide)
                            .setItemTextColorResource(R.color.main_color)
                            .setIconTintColorResource(R.color.grey_60)
                            .setItemClickListener(object : BottomSheetItemClickListener {
                                override fun onBottomSheetItemClick(item: MenuItem) {
                                    when (item.itemId) {
                                        R.id.action_show -> {
                                            // A server change shows up only through a reload from
                                            // the local database after a successful response. A
                                            // failed call leaves the list as it was and shows
                                            // nothing here.
                                            val callShow = getApiService().showContact(apiToken, 5, lastTaskId, items.id)
                                            getCommunicateServer()!!.sendData(callShow, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_edit -> edit(items.id)
                                        R.id.action_delete -> delete(items.id)
                                    }
                                }
                            }).createDialog()
                    bottomSheetDialog.show()
                } else if (items.pin == 1) {
                    val bottomSheetDialog = BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                            .setMode(BottomSheetBuilder.MODE_LIST)
                            .setMenu(R.menu.long_menu_pin)
                            .setItemTextColorResource(R.color.main_color)
                            .setIconTintColorResource(R.color.grey_60)
                            .setItemClickListener(object : BottomSheetItemClickListener {
                                override fun onBottomSheetItemClick(item: MenuItem) {
                                    when (item.itemId) {
                                        R.id.action_unpin -> {
                                            val callUnpin = getApiService().unpinContact(apiToken, 5, lastTaskId, items.id)
                                            getCommunicateServer()!!.sendData(callUnpin, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_hide -> {
                                            val callHide = getApiService().hideContact(apiToken, 5, lastTaskId, items.id)
                                            getCommunicateServer()!!.sendData(callHide, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_edit -> edit(items.id)
                                        R.id.action_delete -> delete(items.id)
                                    }
                                }
                            }).createDialog()
                    bottomSheetDialog.show()
                } else {
                    val bottomSheetDialog = BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                            .setMode(BottomSheetBuilder.MODE_LIST)
                            .setMenu(R.menu.long_menu_show)
                            .setItemTextColorResource(R.color.main_color)
                            .setIconTintColorResource(R.color.grey_60)
                            .setItemClickListener(object : BottomSheetItemClickListener {
                                override fun onBottomSheetItemClick(item: MenuItem) {
                                    when (item.itemId) {
                                        R.id.action_pin -> {
                                            val callPin = getApiService().pinContact(apiToken, 5, lastTaskId, items.id)
                                            getCommunicateServer()!!.sendData(callPin, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_hide -> {
                                            val callHide = getApiService().hideContact(apiToken, 5, lastTaskId, items.id)
                                            getCommunicateServer()!!.sendData(callHide, object : CustomCallListener {
                                                override fun onResult(success: Boolean, error: String, message: String) {
                                                    if (success) {
                                                        getData(true)
                                                    }
                                                }
                                            })
                                        }
                                        R.id.action_edit -> edit(items.id)
                                        R.id.action_delete -> delete(items.id)
                                    }
                                }
                            }).createDialog()
                    bottomSheetDialog.show()
                }
                2 -> {
                }
            }
            // Returns true so the long press counts as handled, on the header row as well.
            true
        }
        // The header row's own buttons repeat btn_filters and btn_hide_shows, so filtering and
        // hide toggling work from either place.
        mAdapter.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, views: View, i: Int ->
            when (adapter.getItemViewType(i)) {
                2 -> when (views.id) {
                    R.id.btn_filter -> showDialogFilter()
                    R.id.btn_hide_show -> {
                        hide = !hide
                        getData(true)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        getLoadData()
    }

    /**
     * Loads the groups before the contacts. It returns early when there is no view, because
     * getData calls requireView and would throw.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        if (view == null) return
        // Get Cat
        this.getCat()
        // Get Data
        this.getData(progress)
    }

    override fun onPause() {
        super.onPause()

        // Stops a load still in flight so it cannot update the view after the fragment pauses.
        mainJob?.cancel()
    }

    /**
     * Type 5 has no radio and no branch here. For a shareholder chooser the radios keep whatever
     * state they last had.
     */
    private fun showDialogFilter() {
        when (type) {
            0 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked = true
            1 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_client).isChecked = true
            2 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_seller).isChecked = true
            3 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_debit).isChecked = true
            4 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_credit).isChecked = true
        }
        dialogFilter.show()
    }

    /**
     * Every call cancels the previous job and launches a fresh MainScope, so only the latest
     * load sets the list.
     */
    fun getData(progress: Boolean) {
        // The progress flag only decides whether the loading view is shown at the start. Every
        // completed load hides it again.
        if (progress) requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        mainJob?.cancel()
        mainJob = MainScope().launch {
            val listData = getDataList()
            // The view can be destroyed while the query runs. Returning here keeps the requireView
            // calls below from throwing.
            if (view == null) return@launch
            mAdapter.setNewInstance(listData)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            if (hide) requireView().findViewById<ImageButton>(R.id.btn_hide_shows).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_visibility_off_24dp)) else requireView().findViewById<ImageButton>(R.id.btn_hide_shows).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_visibility_24dp))

            // The list always starts with the header row, so a count of 1 means no contacts
            // matched and the empty view replaces the list.
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            // Passes the same progress flag on to onLoadFromServer once the local list is on
            // screen.
            onLoadFromServer(progress)
        }
    }

    /**
     * Builds one SQL statement from the current filter fields and reads it on Dispatchers.Default.
     * The fields are read when this runs, so a change made during a load takes effect only on the
     * next call. Example: type 1, groupId 7, hide false and search "ab" give the base select, an
     * inner join to tbl_Cart rows with cart_Type 4, and the balance join. The WHERE clause is then
     * alias LIKE '%ab%' AND contact_GroupId = 7 AND contact_Hide <> 1, ordered pinned first, then
     * by alias.
     */
    suspend fun getDataList(): MutableList<ContactItems> = withContext(Dispatchers.Default) {
        val list = mutableListOf<ContactItems>()
        var string: String? = "SELECT `contact`.`contact_Id`, `contact`.`contact_Alias`, `trans`.`all`, `contact`.`contact_Pin`, `contact`.`contact_Hide` FROM `tbl_Contacts` `contact`"
        // Types 1 and 2 replace the base select with one that keeps only contacts having at least
        // one tbl_Cart row of the mapped cart_Type. GROUP BY yields one row per contact, so the
        // join cannot repeat a contact.
        if (type == 1 || type == 2) {
            string = "SELECT `contact`.`contact_Id`, `contact`.`contact_Alias`, `trans`.`all`, `contact`.`contact_Pin`, `contact`.`contact_Hide` FROM `tbl_Contacts` `contact`" +
                    " INNER JOIN (SELECT `cart_ContactId` FROM `tbl_Cart` WHERE `cart_Type` = ${if (type == 1) 4 else 2} GROUP BY `cart_ContactId`) `cart` on `cart`.`cart_ContactId` = `contact`.`contact_Id`"
        }
        // Appended straight after the FROM part. It never meets the cart join, because type holds
        // a single value.
        if (type == 5) {
            string += " INNER JOIN (SELECT `share_ContactId` FROM `tbl_Shareholders`) `shareholder` ON `shareholder`.`share_ContactId` = `contact`.`contact_Id`"
        }
        // Each contact's balance is the debit sum minus the credit sum over its transactions in
        // accounts 94 and 110, with a missing sum counted as 0. For example, debits of 500 and
        // credits of 200 give 300. LEFT JOIN keeps contacts that have no such transactions.
        val join = " LEFT JOIN (SELECT `trans_DetailId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) AS `all` FROM `tbl_Transactions` WHERE `trans_AccountId` IN (94, 110) GROUP BY `trans_DetailId`) `trans` ON `trans`.`trans_DetailId` = `contact`.`contact_Id`"
        string += join
        // Search is passed as a bound argument, while groupId, a Long, is written straight into
        // the text.
        string += " WHERE `contact`.`contact_Alias` LIKE ?"
        if (groupId > 0) string += " AND `contact`.`contact_GroupId` = $groupId"
        if (!hide) string += " AND `contact`.`contact_Hide` <> 1"
        // Pinned contacts come first, then the rest in alphabetical order by alias.
        string += " ORDER BY `contact`.`contact_Pin` DESC, `contact`.`contact_Alias` ASC;"
        // With no open database the cursor is null, and only the header row is returned.
        val cursor = BaseActivity.db?.rawQuery(string, arrayOf("%$search%"))
        // Header row holding the filter buttons
        list.add(ContactItems(2, 0, "", 0, 0, 0))
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Once the job is cancelled, no more rows are added, but the cursor still steps to
                // the end before it is closed.
                if (mainJob != null && !mainJob!!.isCancelled) {
                    when (type) {
                        // Types 3 and 4 filter on the computed balance in code rather than in SQL.
                        // Type 3 keeps balances above 0 and type 4 keeps balances below 0, so a
                        // balance of exactly 0 appears in neither. For example, 300 is kept for
                        // type 3 and -150 for type 4.
                        3 -> if (cursor.getLong(2) > 0) {
                            list.add(ContactItems(1
                                    , cursor.getLong(0)
                                    , cursor.getString(1)
                                    , cursor.getLong(2)
                                    , cursor.getInt(3)
                                    , cursor.getInt(4)))
                        }
                        4 -> if (cursor.getLong(2) < 0) {
                            list.add(ContactItems(1
                                    , cursor.getLong(0)
                                    , cursor.getString(1)
                                    , cursor.getLong(2)
                                    , cursor.getInt(3)
                                    , cursor.getInt(4)))
                        }
                        else -> {
                            // Column order follows the SELECT: id, alias, balance, pin, hide.
                            list.add(ContactItems(1
                                    , cursor.getLong(0)
                                    , cursor.getString(1)
                                    , cursor.getLong(2)
                                    , cursor.getInt(3)
                                    , cursor.getInt(4)))
                        }
                    }
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return@withContext list
    }

    /**
     * Opens the contact editor for an existing contact. Unlike the add button, it does not set the
     * choose flag.
     */
    fun edit(id: Long) {
        val intent = Intent(context, FragmentActivity::class.java)
        intent.putExtra("FragmentName", "OperationContactFragment")
        intent.putExtra("edit_id", id)
        requireActivity().startActivity(intent)
    }

    /**
     * Asks for confirmation first, and cancelling just closes the dialog. After confirming, the
     * dialog closes before the server call. Only a successful response reloads the list and shows
     * the success toast.
     */
    fun delete(id: Long) {
        val dialog = CustomErrorDialog(requireContext(), "آیا از حذف این شخص مطمئن هستید؟", "حذف", "انصراف", object : CustomErrorDialog.OnDialogClickListener {
            override fun onDialogDoneClick(dialog: Dialog) {
                dialog.dismiss()
                val callDelete = getApiService().deleteContact(apiToken, 5, lastTaskId, id)
                getCommunicateServer()!!.sendData(callDelete, object : CustomCallListener {
                    override fun onResult(success: Boolean, error: String, message: String) {
                        if (success) {
                            getData(true)
                            MDToast.makeText(context, "شخص با موفقیت حذف شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        }
                    }
                })
            }

            override fun onDialogCancelClick(dialog: Dialog) {
                dialog.dismiss()
            }

        })
        dialog.show()
    }

    /**
     * Builds the group chip list. A fixed first chip has id 0, the value groupId uses for no
     * filter. Every tbl_Groups row with group_Type 2 follows, highest id first. This runs on the
     * calling thread, unlike getDataList.
     */
    private fun getCat() {
        val list = mutableListOf<CatItems>()
        list.add(CatItems(0, "همه"))
        val cursor = BaseActivity.db?.rawQuery("SELECT * FROM `tbl_Groups` WHERE `group_Type` = 2 ORDER BY `group_Id` DESC;", null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                list.add(
                        CatItems(cursor.getLong(cursor.getColumnIndex("group_Id")),
                                cursor.getString(cursor.getColumnIndex("group_Name")))
                )
                cursor.moveToNext()
            }
        }
        cursor?.close()
        // Set Adapter Cat
        mAdapterGroup.setNewInstance(list)
    }
}
