/*
 * Shows a searchable, filterable list of contacts read from the local database, with a horizontal
 * strip of contact groups above it. It sends contact changes (pin, unpin, hide, show, delete and
 * opening balances) to the server through apiService and communicateServer. The filter state lives
 * in the fields type, groupId, hide and search. Every control that changes one of them calls
 * getData, which cancels the previous load, runs getDataList on a background dispatcher and hands
 * the rows to the adapter. In balance mode, tapping a contact opens CalculatorFragment, and
 * onActivityResult posts the entered amount for the contact held in firstId; each successful
 * server call is followed by a reload.
 */
package com.finance.ino.contact.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.contact.adapter.ContactAdapter
import com.finance.ino.contact.adapter.GroupAdapter
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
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

import kotlin.math.abs

/**
 * The balance-mode flags come from the newInstance arguments and are read once in onViewCreated;
 * navigation to other screens goes through mFragmentNavigation or FragmentActivity intents.
 */
class ContactFragment : BaseFragment() {

    /**
     * Request codes handed to startForResult in setFirst and matched in onActivityResult to choose
     * between the debit and credit server calls.
     */
    private val requestDebitPrice = 1
    private val requestCreditPrice = 2

    /**
     * Set from the arguments in onViewCreated. When either is true, tapping a row edits that
     * contact's opening balance instead of opening ContactViewFragment, and getDataList switches
     * to the per-account balance queries. If both are true, getDataList and setFirst take the
     * debit branch.
     */
    var balanceDebit = false
    var balanceCredit = false

    /**
     * The filter dialog is built once in onAttach and reused; showDialogFilter checks the radio
     * button matching type before each show.
     */
    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    /**
     * Filter code picked in the dialog: 0 radio_all, 1 radio_client, 2 radio_seller, 3
     * radio_debit, 4 radio_credit. Codes 1 and 2 narrow the SQL through tbl_Cart, while 3 and 4
     * are applied row by row in getDataList by the sign of the balance.
     */
    private var type = 0
    /**
     * When false, getDataList leaves out contacts whose contact_Hide is 1. Both hide buttons
     * toggle it, and getData swaps the eye icon to match.
     */
    var hide = false

    /**
     * Contact picked in setFirst and kept until onActivityResult sends the calculator result for
     * it, so setFirst must run before the result arrives.
     */
    private var firstId: Long = 0

    /**
     * The latest load started by getData; it is cancelled by the next getData call and in onPause.
     */
    private var mainJob: Job? = null

    /**
     * Both adapters receive this fragment, and their click listeners are attached in
     * onViewCreated.
     */
    private lateinit var mAdapterGroup: GroupAdapter
    private lateinit var mAdapter: ContactAdapter
    /**
     * Group filter. 0 is the first entry that getCat adds, and it means no group condition,
     * because getDataList adds the clause only for values above 0.
     */
    var groupId: Long = 0

    /**
     * Options menu kept from onCreateOptionsMenu so that the toolbar and back handlers can swap
     * item 0 between search and groups.
     */
    private var menu: Menu? = null
    /**
     * Trimmed search text. getDataList binds it as "%search%" to the LIKE on contact_Alias, so
     * "ali" matches any alias containing ali, and an empty string matches every alias.
     */
    var search = ""

    /**
     * The dialog and both adapters are created here, before onViewCreated, so the listeners set
     * there and the first getCat/getData find them ready; the adapters start with no data.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)

        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_contact, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()

        // Passing this lets the adapters reach the fragment, and both are filled later through
        // setNewInstance.
        mAdapterGroup = GroupAdapter(null, context, this)
        mAdapter = ContactAdapter(null, context, this)
    }

    companion object {
        /**
         * Packs the two balance-mode flags into the arguments bundle that onViewCreated reads;
         * pass false for both to get the plain contact list.
         */
        fun newInstance(balanceDebit: Boolean, balanceCredit: Boolean): ContactFragment {
            val bundle = Bundle()
            bundle.putBoolean("balanceDebit", balanceDebit)
            bundle.putBoolean("balanceCredit", balanceCredit)
            val contactFragment = ContactFragment()
            contactFragment.arguments = bundle
            return contactFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appbarToolbar = view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
        // Pads the app bar by baseActivity.statusBarHeight so that the toolbar content starts
        // below the status bar.
        appbarToolbar.setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        // Makes this fragment's toolbar the activity's action bar, so the options menu and the
        // home button reach onCreateOptionsMenu and onOptionsItemSelected here.
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val toolbarTitle = view.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = "اشخاص"

        // Get Arguments
        val debit = requireArguments().getBoolean("balanceDebit", false)
        // The balance-mode flags also replace the toolbar title. The credit check runs second, so
        // its title wins if both flags are set.
        if (debit) {
            balanceDebit = true
            val title = view.findViewById<TextView>(R.id.toolbar_title)
            title.text = "بدهکاری اشخاص"
        }
        val credit = requireArguments().getBoolean("balanceCredit", false)
        if (credit) {
            balanceCredit = true
            val title = view.findViewById<TextView>(R.id.toolbar_title)
            title.text = "بستانکاری اشخاص"
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolling down (dy > 0) hides the keyboard and the add button, and scrolling up shows
        // the button again. Each call is guarded so that hide or show runs only when the button is
        // in the other state; dy of 0 changes nothing.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                when {
                    dy > 0 -> {
                        val editText = view.findViewById<ClearableEditText>(R.id.txt_search)
                        hideSoftInput(editText)
                        val fab = view.findViewById<FloatingActionButton>(R.id.fab_add)
                        if (fab.isShown)
                            view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                    }

                    dy < 0 -> {
                        val fab = view.findViewById<FloatingActionButton>(R.id.fab_add)
                        if (fab.isHidden)
                            view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                    }
                }
            }
        })

        // Each radio button stores its filter code in type, reloads with the progress view and
        // closes the dialog, so one tap applies the filter.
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

        // The search field stays hidden until the search menu item reveals it, but its watcher is
        // attached once here.
        view.findViewById<ClearableEditText>(R.id.txt_search)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {}

                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                // Every keystroke updates search and reloads. getData cancels the load started by
                // the previous keystroke, so only the last text fills the list.
                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                    search = charSequence!!.toString().trim()
                    getData(true)
                }
            })

        // Opens the contact editing screen in FragmentActivity with edit_id 0, the same route that
        // edit() uses with a real contact id.
        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            val intent = Intent(context, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "OperationContactFragment")
            intent.putExtra("edit_id", 0)
            requireActivity().startActivity(intent)
        }

        // Same dialog as the header's btn_filter button handled in the child-click listener below.
        view.findViewById<ImageButton>(R.id.btn_filters).setOnClickListener {
            showDialogFilter()
        }
        // Toggles whether hidden contacts are included; the list header has the same toggle
        // (btn_hide_show), handled further down.
        view.findViewById<ImageButton>(R.id.btn_hide_shows).setOnClickListener {
            hide = !hide
            getData(true)
        }

        // The group strip scrolls horizontally and is filled by getCat.
        view.findViewById<RecyclerView>(R.id.recycler_view_cat).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_view_cat).adapter = mAdapterGroup
        // Picking a group sets groupId and reloads the contacts, then redraws the whole strip with
        // notifyDataSetChanged. The first entry has id 0, so picking it drops the group filter.
        mAdapterGroup.setOnItemClickListener { adapter, _, position ->
            val group = adapter.getItem(position) as CatItems
            groupId = group.id
            getData(true)
            adapter.notifyDataSetChanged()
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(context)
        // Only view type 1, the contact rows, gets the divider drawable; the header row (type 2)
        // gets none.
        val divider = ItemDecorations.vertical(context)
            .type(1, R.drawable.item_decorator_start_60dp) // DATA
            .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(divider)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Only contact rows react to taps. Outside balance mode the tap pushes ContactViewFragment
        // for that id, and in balance mode it goes to setFirst with the row's balance.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as ContactItems
            when (adapter.getItemViewType(position)) {
                1 -> { // DATA
                    if (!balanceDebit && !balanceCredit) {
                        mFragmentNavigation!!.pushFragment(ContactViewFragment.newInstance(item.id))
                    } else {
                        setFirst(item.id, item.name, item.amount)
                    }
                }
            }
        }
        // The long-press menu depends on the row's state, checked in this order. Hidden rows get
        // the menu handling show, edit and delete; pinned rows get unpin, hide, edit and delete;
        // all others get pin, hide, edit and delete. A row that is both hidden and pinned gets the
        // hidden menu.
        mAdapter.setOnItemLongClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as ContactItems
            val type = adapter.getItemViewType(position)
            when (type) {
                1 -> { // DATA
                    when {
                        item.hide == 1 -> {
                            BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                                .setMode(BottomSheetBuilder.MODE_LIST)
                                .setMenu(R.menu.long_menu_hide)
                                .setItemTextColorResource(R.color.main_color)
                                .setIconTintColorResource(R.color.grey_60)
                                .setItemClickListener(object : BottomSheetItemClickListener {
                                    override fun onBottomSheetItemClick(item2: MenuItem?) {
                                        when (item2!!.itemId) {
                                            R.id.action_show -> {
                                                // Each server action passes apiToken, the fixed
                                                // value 5, lastTaskId and the contact id. The list
                                                // reloads only when the call reports success;
                                                // otherwise it is left as is.
                                                val call = apiService.showContact(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                                )
                                                communicateServer!!.sendData(call,
                                                    object : CustomCallListener {
                                                        override fun onResult(
                                                            success: Boolean,
                                                            error: String,
                                                            message: String
                                                        ) {
                                                            if (success)
                                                                getData(true)
                                                        }
                                                    })
                                            }

                                            // Edit and delete behave the same in all three menus
                                            // and go through edit() and delete().
                                            R.id.action_edit -> {
                                                edit(item.id)
                                            }

                                            R.id.action_delete -> {
                                                delete(item.id)
                                            }
                                        }
                                    }
                                }).createDialog().show()
                        }

                        item.pin == 1 -> {
                            BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                                .setMode(BottomSheetBuilder.MODE_LIST)
                                .setMenu(R.menu.long_menu_pin)
                                .setItemTextColorResource(R.color.main_color)
                                .setIconTintColorResource(R.color.grey_60)
                                .setItemClickListener(object : BottomSheetItemClickListener {
                                    override fun onBottomSheetItemClick(item2: MenuItem?) {
                                        when (item2!!.itemId) {
                                            R.id.action_unpin -> {
                                                val call = apiService.unpinContact(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                                )
                                                communicateServer!!.sendData(call,
                                                    object : CustomCallListener {
                                                        override fun onResult(
                                                            success: Boolean,
                                                            error: String,
                                                            message: String
                                                        ) {
                                                            if (success)
                                                                getData(true)
                                                        }
                                                    })
                                            }

                                            R.id.action_hide -> {
                                                val call = apiService.hideContact(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                                )
                                                communicateServer!!.sendData(call,
                                                    object : CustomCallListener {
                                                        override fun onResult(
                                                            success: Boolean,
                                                            error: String,
                                                            message: String
                                                        ) {
                                                            if (success)
                                                                getData(true)
                                                        }
                                                    })
                                            }

                                            R.id.action_edit -> {
                                                edit(item.id)
                                            }

                                            R.id.action_delete -> {
                                                delete(item.id)
                                            }
                                        }
                                    }
                                }).createDialog().show()
                        }

                        else -> {
                            BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                                .setMode(BottomSheetBuilder.MODE_LIST)
                                .setMenu(R.menu.long_menu_show)
                                .setItemTextColorResource(R.color.main_color)
                                .setIconTintColorResource(R.color.grey_60)
                                .setItemClickListener(object : BottomSheetItemClickListener {
                                    override fun onBottomSheetItemClick(item2: MenuItem?) {
                                        when (item2!!.itemId) {
                                            R.id.action_pin -> {
                                                val call = apiService.pinContact(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                                )
                                                communicateServer!!.sendData(call,
                                                    object : CustomCallListener {
                                                        override fun onResult(
                                                            success: Boolean,
                                                            error: String,
                                                            message: String
                                                        ) {
                                                            if (success)
                                                                getData(true)
                                                        }
                                                    })
                                            }

                                            R.id.action_hide -> {
                                                val call = apiService.hideContact(
                                                    apiToken,
                                                    5,
                                                    lastTaskId,
                                                    item.id
                                                )
                                                communicateServer!!.sendData(call,
                                                    object : CustomCallListener {
                                                        override fun onResult(
                                                            success: Boolean,
                                                            error: String,
                                                            message: String
                                                        ) {
                                                            if (success)
                                                                getData(true)
                                                        }
                                                    })
                                            }

                                            R.id.action_edit -> {
                                                edit(item.id)
                                            }

                                            R.id.action_delete -> {
                                                delete(item.id)
                                            }
                                        }
                                    }
                                }).createDialog().show()
                        }
                    }
                }
            }
            // Returning true marks the long press as consumed, so no normal click follows it.
            true
        }
        // Child clicks are handled only on the header row (type 2), whose filter and hide buttons
        // mirror btn_filters and btn_hide_shows in the layout.
        mAdapter.setOnItemChildClickListener { adapter, view2, position ->
            val type = adapter.getItemViewType(position)
            when (type) {
                2 -> { // header
                    when (view2.id) {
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
        }
    }

    /**
     * Remembers the contact in firstId and opens CalculatorFragment, preset with the current
     * balance and a title containing the contact name. Debit mode passes the amount as it is.
     * Credit mode passes its absolute value, so a balance of -5000 opens the calculator at 5000.
     * Nothing opens when neither flag is set.
     */
    private fun setFirst(id: Long, nameinital: String, amount: Long) {
        firstId = id
        if (balanceDebit) {
            startForResult(
                CalculatorFragment.newInstance(amount.toString(), "بدهی اولیه $nameinital"),
                requestDebitPrice
            )
        } else if (balanceCredit) {
            startForResult(
                CalculatorFragment.newInstance(abs(amount).toString(), "طلب اولیه $nameinital"),
                requestCreditPrice
            )
        }
    }

    /**
     * Handles the calculator result started by setFirst, and only when it is RESULT_OK with data.
     * The amount comes from the "result" extra (0 if it is absent) and is posted for firstId to
     * the debit or credit endpoint according to the request code. On success the list reloads and
     * a toast confirms.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                requestDebitPrice -> {
                    val result = data.getLongExtra("result", 0)
                    val call =
                        apiService.setFirstContactDebit(apiToken, 5, lastTaskId, firstId, result)
                    communicateServer!!.sendData(call, object : CustomCallListener {
                        override fun onResult(success: Boolean, error: String, message: String) {
                            if (success) {
                                getData(true)
                                MDToast.makeText(
                                    context,
                                    "بدهی اولیه با موفقیت ثبت شد",
                                    MDToast.LENGTH_SHORT,
                                    MDToast.TYPE_SUCCESS
                                ).show()
                            }
                        }
                    })
                }
                requestCreditPrice -> {
                    val result = data.getLongExtra("result", 0)
                    val call =
                        apiService.setFirstContactCredit(apiToken, 5, lastTaskId, firstId, result)
                    communicateServer!!.sendData(call, object : CustomCallListener {
                        override fun onResult(success: Boolean, error: String, message: String) {
                            if (success) {
                                getData(true)
                                MDToast.makeText(
                                    context,
                                    "طلب اولیه با موفقیت ثبت شد",
                                    MDToast.LENGTH_SHORT,
                                    MDToast.TYPE_SUCCESS
                                ).show()
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Each resume starts loading through getLoadData from BaseFragment, and onPause cancels any
     * load still running.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    /**
     * Skips loading when the fragment has no view, because getData calls requireView. Otherwise it
     * refills the group strip first and then the contacts, passing the progress flag through.
     */
    override fun onLoadData(loading: Boolean) {
        super.onLoadData(loading)

        if (view == null)
            return

        getCat()
        getData(loading)
    }

    /**
     * Cancelling here stops a background query from continuing to add rows while the fragment is
     * paused.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }

    /**
     * Syncs the radio group with the current type before showing the dialog, so reopening it marks
     * the active filter.
     */
    private fun showDialogFilter() {
        when (type) {
            0 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked =
                    true
            }

            1 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_client).isChecked =
                    true
            }

            2 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_seller).isChecked =
                    true
            }

            3 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_debit).isChecked =
                    true
            }

            4 -> {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_credit).isChecked =
                    true
            }
        }
        dialogFilter.show()
    }

    /**
     * A progress value of true shows loading_view, which is hidden again once the rows are set.
     * The coroutine runs on MainScope's main dispatcher, so the adapter and view updates after
     * getDataList happen on the main thread.
     */
    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility =
                View.VISIBLE

        // Each call cancels the previous load before launching a new coroutine, so only the
        // latest search, filter or group selection sets the adapter contents.
        mainJob?.cancel()
        mainJob = MainScope().launch {
            val dataList = getDataList()

            // The view can be gone by the time the background query finishes, for example after
            // the fragment's view is destroyed; the results are then dropped.
            if (view == null)
                return@launch

            mAdapter.setNewInstance(dataList)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

            // The icon shows the current hide state after every load, whichever button changed it.
            if (hide) {
                requireView().findViewById<ImageButton>(R.id.btn_hide_shows).setImageDrawable(
                    AppCompatResources.getDrawable(requireContext(), R.drawable.ic_visibility_off_24dp)
                )
            } else {
                requireView().findViewById<ImageButton>(R.id.btn_hide_shows).setImageDrawable(
                    AppCompatResources.getDrawable(requireContext(), R.drawable.ic_visibility_24dp)
                )
            }

            // getDataList always puts the header row first, so a count of 1 means no contact
            // matched and the empty view replaces the list.
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            // onLoadFromServer from BaseFragment receives the same progress flag after the local
            // rows are shown.
            onLoadFromServer(progress)
        }
    }

    /**
     * Builds one SQL statement from the filter fields, runs it on Dispatchers.Default and returns
     * a header row followed by one row per contact. In balance mode the balance is debit minus
     * credit, summed over the transactions of the document whose doc_First is 1, for account 94 in
     * debit mode or 110 in credit mode. Otherwise it sums both accounts over all documents. The
     * LEFT JOIN keeps contacts that have no transactions.
     */
    internal suspend fun getDataList(): MutableList<ContactItems> {
        return withContext(Dispatchers.Default) {
            val list: MutableList<ContactItems> = arrayListOf()

            var string: String
            if (balanceDebit) {
                string =
                    "SELECT `contact`.`contact_Id`, `contact`.`contact_Alias`, `trans`.`all`, `contact`.`contact_Pin`, `contact`.`contact_Hide` FROM `tbl_Contacts` `contact` LEFT JOIN (SELECT `trans_DetailId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) AS `all` FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) AND `trans_AccountId` = 94 GROUP BY `trans_DetailId`) `trans` ON `trans`.`trans_DetailId` = `contact`.`contact_Id` WHERE `contact`.`contact_Alias` LIKE ?"
            } else if (balanceCredit) {
                string =
                    "SELECT `contact`.`contact_Id`, `contact`.`contact_Alias`, `trans`.`all`, `contact`.`contact_Pin`, `contact`.`contact_Hide` FROM `tbl_Contacts` `contact` LEFT JOIN (SELECT `trans_DetailId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) AS `all` FROM `tbl_Transactions` WHERE `trans_DocId` = (SELECT `doc_Id` FROM `tbl_Documents` WHERE `doc_First` = 1) AND `trans_AccountId` = 110 GROUP BY `trans_DetailId`) `trans` ON `trans`.`trans_DetailId` = `contact`.`contact_Id` WHERE `contact`.`contact_Alias` LIKE ?"
            } else {
                string =
                    "SELECT `contact`.`contact_Id`, `contact`.`contact_Alias`, `trans`.`all`, `contact`.`contact_Pin`, `contact`.`contact_Hide` FROM `tbl_Contacts` `contact`"
                // Type 1 joins on cart_Type 4 and type 2 on cart_Type 2. The GROUP BY on
                // cart_ContactId keeps one cart row per contact, so the INNER JOIN lists each
                // contact once.
                if (type == 1 || type == 2) {
                    string += " INNER JOIN (SELECT `cart_ContactId` FROM `tbl_Cart` WHERE `cart_Type` = ${if (type == 1) 4 else 2} GROUP BY `cart_ContactId`) `cart` on `cart`.`cart_ContactId` = `contact`.`contact_Id`"
                }
                string += " LEFT JOIN (SELECT `trans_DetailId`, (ifnull(sum(`trans_Debit`), 0) - ifnull(sum(`trans_Credit`), 0)) AS `all` FROM `tbl_Transactions` WHERE `trans_AccountId` IN (94, 110) GROUP BY `trans_DetailId`) `trans` ON `trans`.`trans_DetailId` = `contact`.`contact_Id` WHERE `contact`.`contact_Alias` LIKE ?"
            }

            // The group and hide conditions are appended with AND, which relies on each branch
            // above ending with the WHERE on contact_Alias. The ORDER BY that follows puts pinned
            // contacts first, then sorts by alias.
            if (groupId > 0)
                string += " AND `contact`.`contact_GroupId` = $groupId"

            if (!hide) {
                string += " AND `contact`.`contact_Hide` <> 1"
            }
            // sort order
            string += " ORDER BY `contact`.`contact_Pin` DESC, `contact`.`contact_Alias` ASC;"

            // The search text is passed as a bound argument for the single placeholder. If
            // BaseActivity.db is null, c is null and the list holds only the header row.
            val c = BaseActivity.db?.rawQuery(string, arrayOf("%$search%"))
            // header row
            list.add(ContactItems(2, 0, "", 0, 0, 0))
            if (c != null && c.count > 0 && c.moveToFirst()) {
                while (!c.isAfterLast) {
                    val job = mainJob
                    // rows are no longer added once the loading job is cancelled
                    if (job != null && !job.isCancelled) {
                        // Types 3 and 4 filter on the sign of the balance in column 2: 3 keeps
                        // balances above 0 and 4 keeps balances below 0, so a zero balance is
                        // dropped by both. For example, 1200 appears only under type 3 and -1200
                        // only under type 4; other types keep every row. Columns 0 to 4 follow the
                        // SELECT order: id, alias, balance, pin, hide.
                        when (type) {
                            3 -> {
                                // پرداختنی(بدهکار)
                                // مثبت
                                if (c.getLong(2) > 0) {
                                    list.add(
                                        ContactItems(
                                            1, // DATA
                                            c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3),
                                            c.getInt(4)
                                        )
                                    )
                                }
                            }
                            4 -> {
                                // دریافتنی(بستانکار)
                                // منفی
                                if (c.getLong(2) < 0) {
                                    list.add(
                                        ContactItems(
                                            1, // DATA
                                            c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3),
                                            c.getInt(4)
                                        )
                                    )
                                }
                            }
                            else -> {
                                list.add(
                                    ContactItems(
                                        1, // DATA
                                        c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3),
                                        c.getInt(4)
                                    )
                                )
                            }
                        }
                    }
                    c.moveToNext()
                }
            }
            // Closes the cursor once the loop is done, whether or not any rows were read.
            c?.close()

            return@withContext list
        }
    }

    /**
     * Opens the same editing screen as the add button, but with this contact's id as edit_id.
     */
    internal fun edit(id: Long) {
        val intent = Intent(context, FragmentActivity::class.java)
        intent.putExtra("FragmentName", "OperationContactFragment")
        intent.putExtra("edit_id", id)
        requireActivity().startActivity(intent)
    }

    /**
     * Asks for confirmation first. Only the done button sends deleteContact, and a successful
     * result reloads the list and shows a toast; cancel just closes the dialog.
     */
    internal fun delete(id: Long) {

        CustomErrorDialog(
            requireContext(),
            "آیا از حذف این شخص مطمئن هستید؟",
            "حذف",
            "انصراف",
            object : CustomErrorDialog.OnDialogClickListener {
                override fun onDialogDoneClick(dialog: Dialog) {
                    dialog.dismiss()

                    val call = apiService.deleteContact(apiToken, 5, lastTaskId, id)
                    communicateServer!!.sendData(call, object : CustomCallListener {
                        override fun onResult(success: Boolean, error: String, message: String) {
                            if (success) {
                                getData(true)
                                MDToast.makeText(
                                    context,
                                    "شخص با موفقیت حذف شد",
                                    MDToast.LENGTH_SHORT,
                                    MDToast.TYPE_SUCCESS
                                ).show()
                            }
                        }
                    })
                }

                override fun onDialogCancelClick(dialog: Dialog) {
                    dialog.dismiss()
                }
            }).show()
    }

    /**
     * Refills the group strip from the tbl_Groups rows whose group_Type is 2, newest id first,
     * after a fixed first entry with id 0 that clears groupId when picked. Unlike getDataList, it
     * queries on the calling thread.
     */
    private fun getCat() {
        val list: ArrayList<CatItems> = ArrayList()
        list.add(CatItems(0, "همه"))

        val c = BaseActivity.db?.rawQuery(
            "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 2 ORDER BY `group_Id` DESC;",
            null
        )

        // Columns are looked up by name here, so this query does not depend on column order.
        if (c != null && c.count > 0 && c.moveToFirst()) {
            while (!c.isAfterLast) {
                list.add(
                    CatItems(
                        c.getLong(c.getColumnIndex("group_Id")),
                        c.getString(c.getColumnIndex("group_Name"))
                    )
                )
                c.moveToNext()
            }
        }
        c?.close()

        mAdapterGroup.setNewInstance(list)
    }

    /*****TOOLBAR*****/

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Menu item 0 is the search/groups toggle; the handlers below swap its icon and title.
        inflater.inflate(R.menu.menu_search, menu)
        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home first closes the search field if it is open, restoring the group strip and the
            // search icon and title. Only when search is already closed does home pop the
            // fragment.
            android.R.id.home -> {
                if (requireView().findViewById<ClearableEditText>(R.id.txt_search).visibility == View.VISIBLE) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                        View.VISIBLE
                    requireView().findViewById<ClearableEditText>(R.id.txt_search).visibility =
                        View.GONE
                    menu!!.getItem(0).icon = AppCompatResources.getDrawable(requireContext(),
                        R.drawable.ic_toolbar_search
                    )
                    menu!!.getItem(0).setTitle(R.string.search)
                    hideSoftInput(requireView().findViewById(R.id.txt_search))
                    // Clearing the text fires the TextWatcher, which empties search and reloads
                    // the full list; blank text is left alone.
                    if (!requireView().findViewById<ClearableEditText>(R.id.txt_search).text.toString()
                            .isBlank())
                        requireView().findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
                    return true
                }
                mFragmentNavigation!!.popFragment()
                return true
            }
            // Switches between the group strip and the search field, and the menu item then shows
            // the icon and title of the other mode. Opening search shows the keyboard; closing it
            // hides the keyboard and clears any text.
            R.id.action_search -> {
                if (requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility == View.VISIBLE) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                        View.GONE
                    requireView().findViewById<ClearableEditText>(R.id.txt_search).visibility =
                        View.VISIBLE
                    menu!!.getItem(0).icon =
                        AppCompatResources.getDrawable(requireContext(), R.drawable.ic_category_outline_24dp)
                    menu!!.getItem(0).setTitle(R.string.groups)
                    showSoftInput(requireView().findViewById(R.id.txt_search))
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                        View.VISIBLE
                    requireView().findViewById<ClearableEditText>(R.id.txt_search).visibility =
                        View.GONE
                    menu!!.getItem(0).icon = AppCompatResources.getDrawable(requireContext(),
                        R.drawable.ic_toolbar_search
                    )
                    menu!!.getItem(0).setTitle(R.string.search)
                    hideSoftInput(requireView().findViewById(R.id.txt_search))
                    if (!requireView().findViewById<ClearableEditText>(R.id.txt_search).text.toString()
                            .isBlank())
                        requireView().findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back closes an open search field the same way home does and returns false; otherwise the
     * result comes from BaseFragment.
     */
    override fun onBackPressed(): Boolean {
        if (requireView().findViewById<ClearableEditText>(R.id.txt_search).visibility == View.VISIBLE) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_cat).visibility =
                View.VISIBLE
            requireView().findViewById<ClearableEditText>(R.id.txt_search).visibility =
                View.GONE
            menu!!.getItem(0).icon =
                AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_search)
            menu!!.getItem(0).setTitle(R.string.search)
            hideSoftInput(requireView().findViewById(R.id.txt_search))
            if (!requireView().findViewById<ClearableEditText>(R.id.txt_search).text.toString()
                    .isBlank())
                requireView().findViewById<ClearableEditText>(R.id.txt_search).text?.clear()
            return false
        }

        return super.onBackPressed()
    }
}
