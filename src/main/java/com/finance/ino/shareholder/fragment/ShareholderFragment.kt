/*
 * Lets the user build a list of shareholders, each a contact id with a whole-number percentage,
 * and send it to the server once the percentages add up to exactly 100. onLoadData refills
 * shareList from the local tbl_Shareholders table, largest percentage first, and refreshes the
 * list, the empty view and the total label. One dialog, built in onAttach and reused, handles both
 * adding and editing. The fields itemContact, itemEdit and currentContact record the mode, and the
 * FAB or the row popup must set them before the dialog opens. The contact comes from
 * ContactChooseFragment through onActivityResult, and the Done menu action submits the list.
 */
package com.finance.ino.shareholder.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ShareItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.body.Shareholder
import com.finance.ino.shareholder.adapter.ShareholderAdapter
import com.finance.ino.utils.DividerItemDecoration
import com.finance.ino.utils.InputFilterMinMax
import com.finance.ino.utils.NumberTextWatcher
import com.finance.materialdesigntoast.MDToast
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText

import kotlinx.android.synthetic.main.dialog_add_shareholder.view.*
import kotlinx.android.synthetic.main.fragment_shareholder.view.*

class ShareholderFragment : BaseFragment() {
    // Contact chosen in the dialog; 0 means none yet, and the Done button refuses to save while it
    // is 0. It is set from the chooser result or from the row being edited.
    var itemContact: Long = 0
    // Index in shareList of the row being edited; -1 means the dialog's Done button appends a new
    // row instead of replacing one.
    var itemEdit: Int = -1
    // Contact the edited row held when the dialog opened, so keeping the same contact skips the
    // duplicate check; e.g. editing contact 7's row with 7 still selected is allowed.
    var currentContact: Long = 0
    // Request code given to startForResult and matched again in onActivityResult.
    private val requestContact = 1
    private var allPercent = 0
    // Built once in onAttach; the inflated view is kept so listeners set in onViewCreated and the
    // chooser result in onActivityResult all work on the same fields.
    private lateinit var dialogAdd: AlertDialog
    private lateinit var dialogViewAdd: View


    // Rows shown by the adapter, which receives this list in onAttach; after each change the code
    // calls notifyDataSetChanged and recomputes the total label.
    private val shareList: ArrayList<ShareItems>
    private lateinit var mAdapter: ShareholderAdapter

    init {
        shareList = arrayListOf()
    }

    // The dialog and adapter are created here, before onViewCreated binds to them; reading these
    // lateinit fields before attach would throw.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)

        dialogViewAdd = View.inflate(context, R.layout.dialog_add_shareholder, null)
        builder.setView(dialogViewAdd)
        dialogAdd = builder.create()

        mAdapter = ShareholderAdapter(shareList, context)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
                R.layout.fragment_shareholder, container,
                false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appBarLayout: AppBarLayout = view.findViewById(R.id.appbar_toolbar)
        // Pads the app bar by the status bar height so its content sits below the status bar.
        appBarLayout.setPadding(
                0,
                baseActivity!!.statusBarHeight, 0, 0
        )

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = ""

        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))

        val toolbarTitle: TextView = view.findViewById(R.id.toolbar_title)
        toolbarTitle.text = "سهامداران"
        // A true "start" argument hides the up arrow and the options menu, so the Done action
        // cannot be reached in that mode; newInstance passes an empty bundle, so it reads false
        // there.
        val isStart = requireArguments().getBoolean("start", false)

        if (isStart) {
            baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            setHasOptionsMenu(false)
        } else {
            baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            setHasOptionsMenu(true)
        }

        // The percent field gets a range filter built with the bounds 0 and 100, plus a text
        // watcher bound to the same field.
        dialogViewAdd.txt_percent.filters = arrayOf(InputFilterMinMax(0, 100))
        dialogViewAdd.txt_percent.addTextChangedListener(NumberTextWatcher(dialogViewAdd.txt_percent))

        // Opening the chooser for requestContact; the picked id comes back in onActivityResult,
        // not here.
        dialogViewAdd.linear_contact_name.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val sample = ContactChooseFragment.newInstance("")
                this@ShareholderFragment.startForResult(sample, requestContact)
            }
        })

        view.scroll_main.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                    v: NestedScrollView?, scrollX: Int, scrollY: Int,
                    oldScrollX: Int, oldScrollY: Int
            ) {

                // Scrolling down hides the add button and scrolling up shows it; equal old and new
                // offsets change nothing.
                if (scrollY > oldScrollY) {

                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown) {
                        view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                    }
                }

                if (scrollY < oldScrollY) {

                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden) {
                        view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                    }
                }
            }
        })

        // FloatingActionButton add
        view.fab_add.setOnClickListener(object : View.OnClickListener {
            // Puts the dialog in add mode: no contact, itemEdit -1 and currentContact 0, so Done
            // appends and always runs the duplicate check.
            override fun onClick(v: View?) {
                dialogViewAdd.tv_contact_name.text = getString(R.string.selection)
                dialogViewAdd.txt_percent.text?.clear()
                dialogViewAdd.input_percent.isErrorEnabled = false

                itemContact = 0
                itemEdit = -1
                currentContact = 0
                allPercent = 0

                dialogAdd.show()
            }
        })

        // btn Done dialogAdd
        dialogViewAdd.btn_done.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A blank field counts as "0", which validatePercent then rejects with an error.
                val percentSTR = if (dialogViewAdd.txt_percent.text.toString().isBlank()) {
                    "0"
                } else {
                    dialogViewAdd.txt_percent.text.toString()
                }

                val percentINT = percentSTR.toInt()

                // The checks run in order: contact chosen, then not a duplicate, then a nonzero
                // percent; the first failure shows its message and keeps the dialog open.
                if (itemContact == 0.toLong()) {
                    MDToast.makeText(
                            context, "سهامدار را مشخص کنید",
                            MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
                    ).show()
                    return
                }

                // In add mode currentContact is 0 and itemContact is nonzero here, so the check
                // always runs; when editing, it runs only if the user picked a different contact.
                if (itemContact != currentContact) {
                    if (hasContact(itemContact)) {
                        MDToast.makeText(
                                context, "این سهامدار قبلا ثبت شده است",
                                MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
                        ).show()
                        return
                    }
                }

                if (!validatePercent()) {
                    return
                }

                // -1 appends a new row, any other value replaces the row at that index.
                when (itemEdit) {

                    -1 -> {
                        // Add item List
                        val itemList = ShareItems(
                                itemContact, percentINT
                        )
                        shareList.add(itemList)
                        mAdapter.notifyDataSetChanged()
                        // The list may have been empty before this add, so the list is shown and
                        // the empty view hidden.
                        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        // Empty View
                        view.findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
                        view.findViewById<DrawMeTextView>(R.id.tv_all_percent).text = totalPercent().toString() + "%"

                        dialogAdd.dismiss()
                    }

                    else -> {
                        // edit item List
                        val itemList = ShareItems(
                                itemContact, percentINT
                        )
                        shareList[itemEdit] = itemList
                        mAdapter.notifyDataSetChanged()

                        dialogAdd.dismiss()
                        // The label shows the raw sum, which may exceed 100; only done() insists
                        // on exactly 100.
                        view.findViewById<DrawMeTextView>(R.id.tv_all_percent).text = totalPercent().toString() + "%"
                    }
                }
            }
        })

        dialogViewAdd.btn_cancel.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                dialogAdd.dismiss()
            }
        })

        // RecyclerView
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(context, RecyclerView.VERTICAL, false)
        val horizontalDivider = ContextCompat.getDrawable(requireContext(), R.drawable.item_decorator)
        dividerItemDecoration.setDrawable(horizontalDivider!!)
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerItemDecoration)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Taps on a row's img_remove open an edit/delete popup; position and item are captured at
        // tap time and used when a menu entry is chosen.
        mAdapter.setOnItemChildClickListener { adapter, views, position ->
            val item = adapter.getItem(position) as ShareItems

            when (views.id) {

                R.id.img_remove -> {
                    val popupMenu = PopupMenu(requireContext(), views)

                    // Inflating popup menu from popup_menu_edit_delete.xml file
                    popupMenu.menuInflater.inflate(R.menu.popup_menu_edit_delete, popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                            when (menuItem.itemId) {

                                R.id.popup_menu_delete -> {
                                    // After removal, emptyManager switches to the empty view if no
                                    // rows remain, and the total is recomputed from shareList.
                                    adapter.data.removeAt(position)
                                    adapter.notifyDataSetChanged()

                                    emptyManager()
                                    view.findViewById<DrawMeTextView>(R.id.tv_all_percent).text = totalPercent().toString() + "%"
                                }

                                R.id.popup_menu_edit -> {
                                    // Both itemContact and currentContact take the row's contact,
                                    // so saving without changing the contact passes the duplicate
                                    // check; the name and percent are prefilled.
                                    itemEdit = position
                                    itemContact = item.contactId

                                    dialogViewAdd.findViewById<TextView>(R.id.tv_contact_name).text = baseActivity!!.helper!!.getContactName(item.contactId)
                                    dialogViewAdd.findViewById<TextInputEditText>(R.id.txt_percent).setText(item.percent.toString())

                                    currentContact = item.contactId

                                    dialogAdd.show()
                                }
                            }

                            return false
                        }
                    })

                    popupMenu.show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        loadData
    }

    // Returns early without a view because fillShareData writes to views; the local table is read
    // first, then onLoadFromServer runs with the same flag.
    override fun onLoadData(mustReLoadFromServer: Boolean) {
        super.onLoadData(mustReLoadFromServer)

        if (view == null) return
        fillShareData()
        onLoadFromServer(mustReLoadFromServer)
    }

    // Requires at least one row and a sum of exactly 100: 60 + 40 is sent, 60 + 30 shows an error.
    // On success it shows a toast and pops the fragment; on failure this callback does nothing.
    fun done() {
        if (shareList.size == 0) {
            MDToast.makeText(
                    context, "هیچ سهامداری یافت نشد",
                    MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
            ).show()
            return
        }

        if (totalPercentList() != 100) {
            MDToast.makeText(
                    context, "جمع درصد سهامداران باید 100 باشد",
                    MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
            ).show()
            return
        }

        // The list is wrapped in a Shareholder body and sent with apiToken, lastTaskId and the
        // constant 5.
        val call = apiService.setShareholder(apiToken, 5, lastTaskId, Shareholder(shareList))
        communicateServer!!.sendData(call, object : CustomCallListener {
            override fun onResult(result: Boolean, error: String, message: String) {
                if (result) {
                    MDToast.makeText(
                            context, "تغییرات سهامداران با موفقیت ذخیره شد",
                            MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS
                    ).show()

                    mFragmentNavigation!!.popFragment()
                }
            }
        })
    }

    // Chooses between the empty view and the list from the adapter's item count.
    internal fun emptyManager() {
        if (mAdapter.itemCount == 0) {
            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    // Reads the field again, trimmed; only a value of 0, including a blank field, fails. On
    // success it clears any earlier error.
    private fun validatePercent(): Boolean {
        val percentSTR = if (dialogViewAdd.txt_percent.text.toString().isBlank()) {
            "0"
        } else {
            dialogViewAdd.txt_percent.text.toString().trim()
        }

        val percentINT = percentSTR.toInt()

        if (percentINT == 0) {
            dialogViewAdd.input_percent.error = baseActivity!!.errorSpan("درصد سهم (شراکت) را وارد کنید")
            dialogViewAdd.txt_percent.requestFocus()
            return false
        } else {
            dialogViewAdd.input_percent.isErrorEnabled = false
        }

        return true
    }

    // Clears the list first so repeated loads do not duplicate rows. If the database is null or
    // the table is empty, the list stays empty and the empty view is shown.
    private fun fillShareData() {
        shareList.clear()
        var cursor: Cursor? = null
        if (BaseActivity.db != null) {
            cursor = BaseActivity.db!!.rawQuery(
                    "SELECT * FROM `tbl_Shareholders` ORDER BY " +
                            "`share_Percent` DESC;", null
            )
        }

        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                // Walks the cursor from the first row until it passes the last, reading the
                // contact id and percent columns by name.
                while (!cursor.isAfterLast) {
                    shareList.add(
                            ShareItems(
                                    cursor.getLong(cursor.getColumnIndex("share_ContactId")),
                                    cursor.getInt(cursor.getColumnIndex("share_Percent"))
                            )
                    )
                    cursor.moveToNext()
                }
            }

            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
        }

        // Closed once reading is done; a null cursor is skipped.
        cursor?.close()

        mAdapter.notifyDataSetChanged()
        requireView().findViewById<DrawMeTextView>(R.id.tv_all_percent).text = totalPercent().toString() + "%"
    }

    // Sum of all percentages, used by done(); totalPercent computes the same sum for the label.
    private fun totalPercentList(): Int {
        var allTotal = 0
        for (i in shareList.indices) {
            allTotal += shareList[i].percent
        }

        return allTotal
    }

    internal fun totalPercent(): Int {
        var allTotal = 0
        for (i in shareList.indices) {
            allTotal += shareList[i].percent
        }

        return allTotal
    }

    // Scans every row and returns true if any row has the given contact id.
    private fun hasContact(contactId: Long): Boolean {
        var result = false
        for (i in shareList.indices) {
            if (contactId == shareList[i].contactId) {
                result = true
            }
        }

        return result
    }

    // Acts only on RESULT_OK with data; a missing contact_id reads as 0, which the Done button
    // treats as no contact chosen.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                requestContact -> {
                    itemContact = data.getLongExtra("contact_id", 0)
                    dialogViewAdd.findViewById<TextView>(R.id.tv_contact_name).text = baseActivity!!.helper!!.getContactName(itemContact)
                }
            }
        }
    }

    // Called only when setHasOptionsMenu(true) was set, i.e. when "start" is false.
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_done, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    // Home leaves without saving; action_done runs done() and then falls through to the
    // superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }

            R.id.action_done -> {
                done()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The arguments bundle is empty, so "start" defaults to false and the up arrow and Done
         * menu are shown.
         */
        fun newInstance(): ShareholderFragment {
            val args = Bundle()
            val fragment = ShareholderFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
